/*
 * Exercises FamilyMemberManager and the push binding against the BackendStandIn server, which
 * StandInTestSupport starts before each test after resetting the singletons. Each test first saves
 * the tokens from an SMS login. It then creates, syncs, edits or deletes members, clears the
 * manager's cache and reloads from the server before asserting. The last test checks that loading
 * the user info leaves the push service bound to the user id and tagged with the family.
 */
package top.valvarex.timemachine.app.util

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyAndPushTest {
    private val support = StandInTestSupport()

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    @Test
    fun membersAreSavedToAndLoadedFromServer() = runBlocking {
        TokenManager.getInstance(support.context).saveAuthResponse(support.login())
        val manager = FamilyMemberManager.getInstance(support.context)
        manager.createLocalPendingMember("妈妈")
        manager.createLocalPendingMember(role = "儿子", nickname = "小明", birthday = "2018-05-01")

        // Both locally created pending members are expected to sync as Pair(true, 0). The mother
        // is created first and the son second, which is the order the role list below expects.
        assertEquals(Pair(true, 0), manager.syncLocalMembersToServer())
        manager.clearCache()
        manager.loadFamilyMembersFromServer()

        val members = manager.membersFlow.value
        assertEquals(listOf("妈妈", "儿子"), members.map { it.role })
        // Every reloaded member must carry a server id above zero and the family id the manager
        // now holds.
        assertTrue(members.all { it.id > 0 && it.familyId == manager.getCurrentFamilyId() })
        assertEquals("小明", members[1].nickname)
    }

    @Test
    fun memberUpdateAndDeleteReachServer() = runBlocking {
        TokenManager.getInstance(support.context).saveAuthResponse(support.login())
        val manager = FamilyMemberManager.getInstance(support.context)
        // The result is forced with !!, so a create that returns null fails the test here rather
        // than at a later call.
        val mother = manager.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)!!
        val son = manager.createNewFamilyMemberWithExtras("小明", null, null, "儿子", "画画", null, null, null, null)!!

        // The son is renamed to 明明 and the update must succeed. The mother is then deleted, which
        // leaves one member, so the reloaded nickname list must be exactly [明明].
        assertTrue(manager.updateFamilyMemberToServer("儿子", "明明", null, null, "画画", null, null, null, null, null, son).isSuccess)
        manager.deleteMember(mother)
        manager.clearCache()
        manager.loadFamilyMembersFromServer()

        assertEquals(listOf("明明"), manager.membersFlow.value.map { it.nickname })
    }

    @Test
    fun userInfoLoadBindsPushAccountAndFamilyTag() = runBlocking {
        val tokens = TokenManager.getInstance(support.context)
        tokens.saveAuthResponse(support.login())
        val manager = FamilyMemberManager.getInstance(support.context)
        manager.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)
        // The push service is initialised before loadUserInfo, so the binding checked below can
        // happen during that call.
        PushServiceFactory.init(support.context)

        val user = tokens.loadUserInfo()

        assertNotNull(user)
        val service = PushServiceFactory.getCloudPushService() as PushServiceFactory.LocalCloudPushService
        assertEquals(user!!.id.toString(), service.account)
        var tags = ""
        // The stub calls back on the calling thread, so tags is filled before the assertion.
        // Target 1 is DEVICE_TARGET, and the answer is comma-joined, which is why it is split
        // before the family tag is looked for.
        service.listTags(1, object : CommonCallback {
            override fun onSuccess(response: String?) { tags = response ?: "" }
            override fun onFailed(errorCode: String?, errorMessage: String?) {}
        })
        assertTrue(tags.split(",").contains("family_${manager.getCurrentFamilyId()}"))
    }
}
