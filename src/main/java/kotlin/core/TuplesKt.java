package kotlin.core;

import kotlin.Pair;

public abstract class TuplesKt {
    /**
     * Passes both arguments to Pair in order, with no checks here.
     */
    public static final <A, B> Pair<A, B> to(A first, B second) {
        return new Pair<A, B>(first, second);
    }
}
