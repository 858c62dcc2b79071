package top.valvarex.timemachine.app.ui;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/**
 * Holds six shared content lambdas, each created once at class load. Each lambda class repeats its
 * key in traceEventStart.
 */
public final class RecordComponentsLambdas {

    public static final RecordComponentsLambdas INSTANCE = new RecordComponentsLambdas();

    public static Function2 firstContent = ComposableLambdaKt.composableLambdaInstance(1093794464, false, RecordComponentsLambda1.INSTANCE);

    public static Function2 secondContent = ComposableLambdaKt.composableLambdaInstance(1778401239, false, RecordComponentsLambda2.INSTANCE);

    public static Function2 thirdContent = ComposableLambdaKt.composableLambdaInstance(1881062395, false, RecordComponentsLambda3.INSTANCE);

    public static Function2 fourthContent = ComposableLambdaKt.composableLambdaInstance(-1979404252, false, RecordComponentsLambda4.INSTANCE);

    public static Function2 fifthContent = ComposableLambdaKt.composableLambdaInstance(1830617795, false, RecordComponentsLambda5.INSTANCE);

    public static Function2 sixthContent = ComposableLambdaKt.composableLambdaInstance(1345672546, false, RecordComponentsLambda6.INSTANCE);

    /**
     * The fields are public and non-final, so each getter returns whatever value was last
     * assigned.
     */
    public final Function2 getFirstContent() {
        return firstContent;
    }

    public final Function2 getSecondContent() {
        return secondContent;
    }

    public final Function2 getThirdContent() {
        return thirdContent;
    }

    public final Function2 getFourthContent() {
        return fourthContent;
    }

    public final Function2 getFifthContent() {
        return fifthContent;
    }

    public final Function2 getSixthContent() {
        return sixthContent;
    }
}
