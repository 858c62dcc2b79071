package top.valvarex.timemachine.app.ui

import x.a0_2

/**
 * index is fixed at construction, and every call passes 0 as the second argument.
 */
internal class ScrollCoroutine(
    private val state: a0_2,
    private val index: Int,
) {
    suspend operator fun invoke() {
        state.l(index, 0)
    }
}
