/*
 * Checks TokenManager's launch check and refresh using tokens from an SMS login on the
 * BackendStandIn server. A token with its full lifetime is kept on launch and the user is loaded.
 * A token saved with 60 s left is replaced on demand by a new valid one. A token whose refresh
 * token the server never issued leaves the app logged out after the launch check.
 */
package top.valvarex.timemachine.app.util

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    private val support = StandInTestSupport()

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    @Test
    fun unexpiredTokenIsKeptOnLaunchAndUserLoaded() = runBlocking {
        val tokens = TokenManager.getInstance(support.context)
        tokens.saveAuthResponse(support.login())
        val stored = tokens.accessToken

        tokens.checkTokenOnLaunch()

        assertEquals(stored, tokens.accessToken)
        assertTrue(tokens.loggedInFlow.value)
        assertEquals("13800000000", tokens.userInfoFlow.value?.phone)
    }

    @Test
    fun expiringTokenIsRefreshedThroughApiConfig() = runBlocking {
        val tokens = TokenManager.getInstance(support.context)
        // 60 s left is inside the 5-minute margin, so the token counts as expired.
        tokens.saveAuthResponse(support.login().copy(expiresIn = 60))
        val old = tokens.accessToken

        val fresh = tokens.getValidAccessToken()

        // The server issues a new random access token on refresh, so the fresh token must differ
        // from the old one and become the stored one.
        assertNotEquals(old, fresh)
        assertEquals(fresh, tokens.accessToken)
        assertTrue(tokens.isAccessTokenValid())
    }

    @Test
    fun rejectedRefreshOnLaunchLogsOut() = runBlocking {
        val tokens = TokenManager.getInstance(support.context)
        val auth = support.login()
        // The server only accepts refresh tokens it issued, so "unknown" is rejected and the
        // refresh on launch fails.
        tokens.saveAuthResponse(auth.copy(expiresIn = 60, refreshToken = "unknown"))

        tokens.checkTokenOnLaunch()

        assertFalse(tokens.loggedInFlow.value)
    }
}
