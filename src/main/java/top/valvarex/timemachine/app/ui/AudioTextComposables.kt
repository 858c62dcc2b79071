package top.valvarex.timemachine.app.ui

import a1.c_2
import androidx.compose.foundation.layout.f_2
import androidx.compose.foundation.layout.n_2
import androidx.compose.ui.d_2
import b2.g_2
import j0.b_2
import l1.i0_2
import l1.k0_2
import n7.p_2
import n7.q_2
import o0.n2_2
import o0.o0_2
import s0.j_2
import s0.m_2
import s0.x3_2
import u2.h_2
import u2.w_2
import w.u0_2

/**
 * Composable lambda singletons used by AudioTextView.
 */
object AudioTextComposables {
    
    // Back icon lambda
    val backIconLambda: p_2<m_2, Int, Any?> = c_2.b(
        1025014609,
        false,
        { composer: m_2, changed: Int ->
            if ((changed and 3) == 2 && composer.v()) {
                composer.A()
                return@b
            }
            
            // Both the start call and the closing P() are guarded by the same H() check. Once the
            // start call has run, P() must be reached, so no return may be added between them.
            if (s0.p_2.H()) {
                // The first argument repeats the key 1025014609 given to c_2.b. Each lambda here
                // pairs its key with its trace call the same way, so change both together.
                s0.p_2.Q(
                    1025014609,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-1.<anonymous> (AudioTextView.kt:504)"
                )
            }

            o0_2.b(
                l0.b_2.a(b_2.a.a()),
                "Back",
                null,
                i0_2.b.h(),
                composer,
                3120,
                4
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )

    
    // Edit button lambda
    val editButtonLambda: q_2<u0_2, m_2, Int, Any?> = c_2.b(
        1484461189,
        false,
        { text2: u0_2, composer: m_2, changed: Int ->
            if ((changed and 17) == 16 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    1484461189,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-2.<anonymous> (AudioTextView.kt:513)"
                )
            }

            // The label is passed together with i0_2.b.h() as the third argument. The final mask
            // 131066 is 131070 with bit 2 (value 4) cleared, which marks that argument as
            // supplied. The plain label calls pass 0L there and keep 131070. The middle value is
            // 390 here against 6 in those calls.
            n2_2.b(
                "编辑",
                null, i0_2.b.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                390,
                0,
                131066
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )

    
    // Done button lambda
    val doneButtonLambda: q_2<u0_2, m_2, Int, Any?> = c_2.b(
        -852511364,
        false,
        { scope: u0_2, composer: m_2, changed: Int ->
            if ((changed and 17) == 16 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    -852511364,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-3.<anonymous> (AudioTextView.kt:523)"
                )
            }

            // Same argument pattern and masks as the edit label, so any change to which arguments
            // are given must update 390 and 131066 here as well.
            n2_2.b(
                "完成",
                null, i0_2.b.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                390,
                0,
                131066
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Retry button lambda
    val retryButtonLambda: q_2<u0_2, m_2, Int, Any?> = c_2.b(
        2117990184,
        false,
        { scope: u0_2, composer: m_2, changed: Int ->
            if ((changed and 17) == 16 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    2117990184,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-4.<anonymous> (AudioTextView.kt:572)"
                )
            }

            // Only the text is given, so the mask stays 131070, which is all bits 1 to 16 set.
            n2_2.b(
                "重试",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                6,
                0,
                131070
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Loading indicator item lambda
    val itemHeaderLambda: q_2<x.c_2, m_2, Int, Any?> = c_2.b(
        -1549153121,
        false,
        { scope: x.c_2, composer: m_2, changed: Int ->
            if ((changed and 17) == 16 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    -1549153121,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-5.<anonymous> (AudioTextView.kt:639)"
                )
            }

            // Centred box over the full width with 16dp padding, holding a 24dp progress indicator
            val modifierCompanion = d_2.a_5
            val modifier = n_2.i(
                androidx.compose.foundation.layout.q_2.h(modifierCompanion, 0.0f, 1, null),
                h_2.g(16)
            )
            // The measure policy is built from e1.c_2.a.e() with false, paired with the
            // full-width, 16-padded modifier set up above.
            val measurePolicy = androidx.compose.foundation.layout.d_2.h(e1.c_2.a.e(), false)
            val keyHash = j_2.a(composer, 0)
            val localMap = composer.E()
            val materialized = androidx.compose.ui.c_2.e(composer, modifier)
            val nodeCompanion = g_2.Q
            val factory = nodeCompanion.a()
            if (composer.x() == null) {
                j_2.c()
            }
            // Everything from here to composer.O() below belongs to one node. The progress
            // indicator is emitted between the two calls so that it lands inside the centred box.
            // Moving it past O() would place it beside the box.
            composer.u()
            // Exactly one of p(factory) or G() runs, chosen by m(). The x3_2.b updates that follow
            // run on either path.
            if (composer.m()) {
                composer.p(factory)
            } else {
                composer.G()
            }
            val updater = x3_2.a(composer)
            x3_2.b(updater, measurePolicy, nodeCompanion.c())
            x3_2.b(updater, localMap, nodeCompanion.e())
            val setKeyHash = nodeCompanion.b()
            // The key hash is written only when m() holds or the stored value differs from
            // keyHash, so an unchanged key causes no write on later passes.
            if (updater.m() || updater.f() != keyHash) {
                updater.I(keyHash)
                updater.Q(keyHash, setKeyHash)
            }
            x3_2.b(updater, materialized, nodeCompanion.d())
            val boxScope = f_2.a

            o0.n1_2.a(
                androidx.compose.foundation.layout.q_2.p(modifierCompanion, h_2.g(24)),
                0L,
                0.0f,
                0L,
                0,
                composer,
                6,
                30
            )
            // Closes the node opened by composer.u() above. Every path must reach it once u() has
            // run, so no return may sit between the two.
            composer.O()

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Cancel button lambda
    val cancelButtonLambda: q_2<u0_2, m_2, Int, Any?> = c_2.b(
        1356923298,
        false,
        { scope: u0_2, composer: m_2, changed: Int ->
            if ((changed and 17) == 16 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    1356923298,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-6.<anonymous> (AudioTextView.kt:680)"
                )
            }

            // Same text and argument layout as the cancel label further down, but kept as a
            // separate lambda with its own key.
            n2_2.b(
                "取消",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                6,
                0,
                131070
            )

            
            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Select family member lambda
    val selectFamilyMemberLambda: p_2<m_2, Int, Any?> = c_2.b(
        -1458256471,
        false,
        { composer: m_2, i2: Int ->
            if ((i2 and 3) == 2 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    -1458256471,
                    i2,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-7.<anonymous> (AudioTextView.kt:652)"
                )
            }

            // Takes no scope parameter, so it uses the two-bit mask check like the back icon
            // rather than the 17 mask.
            n2_2.b(
                "选择家庭成员",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                6,
                0,
                131070
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Cancel dialog button lambda
    val cancelDialogButtonLambda: q_2<u0_2, m_2, Int, Any?> = c_2.b(
        -1930576245,
        false,
        { scope: u0_2, composer: m_2, changed: Int ->
            if ((changed and 17) == 16 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    -1930576245,
                    changed,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-8.<anonymous> (AudioTextView.kt:728)"
                )
            }

            n2_2.b(
                "取消",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                6,
                0,
                131070
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Select role lambda
    val selectRoleLambda: p_2<m_2, Int, Any?> = c_2.b(
        -1488937774,
        false,
        { composer: m_2, i2: Int ->
            if ((i2 and 3) == 2 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    -1488937774,
                    i2,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-9.<anonymous> (AudioTextView.kt:690)"
                )
            }

            n2_2.b(
                "选择要注册声纹的角色",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                6,
                0,
                131070
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Update name card lambda
    val updateNameCardLambda: p_2<m_2, Int, Any?> = c_2.b(
        938411458,
        false,
        { composer: m_2, i2: Int ->
            if ((i2 and 3) == 2 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    938411458,
                    i2,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-10.<anonymous> (AudioTextView.kt:833)"
                )
            }

            // The final mask 65532 is 131070 − 2 − 65536. Bit 1 is cleared for the padding
            // modifier (10 horizontal, 6 vertical), and bit 16 is cleared for the seventeenth
            // argument, which is also supplied. Adding or dropping either argument means
            // recomputing this mask.
            n2_2.b(
                "更新名片",
                n_2.j(
                    d_2.a_5,
                    h_2.g(10),
                    h_2.g(6)
                ),
                0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                i2.o0_2(
                    i0_2.b.h(), w_2.f(12), n2.p_2.b.a(), null, null, null, null, 0L, null, null, null, 0L, null,
                    null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777208, null
                ),
                composer,
                54,
                1572864,
                65532
            )

            
            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Rewind icon lambda
    val rewindIconLambda: p_2<m_2, Int, Any?> = c_2.b(
        1871661734,
        false,
        { composer: m_2, i2: Int ->
            if ((i2 and 3) == 2 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    1871661734,
                    i2,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-11.<anonymous> (AudioTextView.kt:933)"
                )
            }
            // The rewind and forward icons share the size of 24, the colour value and the mask
            // 3504. Only the drawable and the description differ, so keep the two blocks matched.
            o0_2.a(
                e2.c_2.c(
                    android.R.drawable.ic_media_rew,
                    composer,
                    6
                ),
                "Rewind 5s",
                androidx.compose.foundation.layout.q_2.p(
                    d_2.a_5,
                    h_2.g(24)
                ),
                k0_2.d(4287329109),
                composer,
                3504,
                0
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
    
    // Forward icon lambda
    val forwardIconLambda: p_2<m_2, Int, Any?> = c_2.b(
        -1290945521,
        false,
        { composer: m_2, i2: Int ->
            if ((i2 and 3) == 2 && composer.v()) {
                composer.A()
                return@b
            }
            
            if (s0.p_2.H()) {
                s0.p_2.Q(
                    -1290945521,
                    i2,
                    -1,
                    "top.valvarex.timemachine.app.ui.ComposableSingletons\$AudioTextViewKt.lambda-12.<anonymous> (AudioTextView.kt:964)"
                )
            }
            // Mirrors the rewind icon with the fast-forward drawable.
            o0_2.a(
                e2.c_2.c(
                    android.R.drawable.ic_media_ff,
                    composer,
                    6
                ),
                "Forward 5s",
                androidx.compose.foundation.layout.q_2.p(
                    d_2.a_5,
                    h_2.g(24)
                ),
                k0_2.d(4287329109),
                composer,
                3504,
                0
            )

            if (s0.p_2.H()) {
                s0.p_2.P()
            }
        }
    )
}
