/*
 * Holds one shared composable lambda for the back icon, built at class load with key 713337342 and
 * FavoritesBackIcon as its body; getBackIcon returns that instance.
 */
package top.valvarex.timemachine.app.ui;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class FavoritesComposables {

    public static final FavoritesComposables INSTANCE = new FavoritesComposables();

    public static Function2 backIcon = ComposableLambdaKt.composableLambdaInstance(713337342, false, FavoritesBackIcon.INSTANCE);

    public final Function2 getBackIcon() {
        return backIcon;
    }
}
