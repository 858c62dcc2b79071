/*
 * Wraps one GET request as a suspend function object, so it can be passed where a coroutine block
 * is expected.
 */
package top.valvarex.timemachine.app.util

import kotlinx.coroutines.CoroutineScope

internal class LoadFamilyMembersCoroutine(
    private val manager: FamilyMemberManager,
    private val builder: StringBuilder
) : suspend (CoroutineScope) -> Pair<ByteArray?, Int> {

    override suspend operator fun invoke(scope: CoroutineScope): Pair<ByteArray?, Int> {
        // The builder is read only at invocation, so any text appended to it before then becomes
        // part of the URL.
        val urlValue: String = builder.toString()
        return manager.sendRequestAsync(urlValue, "GET", null)
    }
}
