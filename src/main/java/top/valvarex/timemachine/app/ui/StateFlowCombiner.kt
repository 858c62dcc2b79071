package top.valvarex.timemachine.app.ui

import k1.g_2
import kotlin.jvm.internal.Ref
import t.j_2
import v1.f0_2

class StateFlowCombiner(
    val onThreshold: (Boolean) -> Unit,
    val onOffset: (Float) -> Unit,
) {
    suspend operator fun invoke(scope: f0_2) {
        // Running total for this invoke call, never reset between changes; e.g. -60 then -50 gives
        // -110, below the -100 threshold.
        val offset: Ref.FloatRef = Ref.FloatRef()

        // 调用 j_2.e，传递四个回调
        j_2.e(
            scope,
            { g: g_2 ->
                // 空的 lambda，无实际操作
            },
            { onThreshold(offset.element < -100f) },
            { onThreshold(true) },
        ) { value: Any, offsetChange: g_2 ->
            // 累加偏移量并回调
            offset.element += g_2.n(offsetChange.v())
            // Passes the accumulated total, not the single change.
            onOffset(offset.element)
        }
    }
}
