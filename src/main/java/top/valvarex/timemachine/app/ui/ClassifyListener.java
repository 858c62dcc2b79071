package top.valvarex.timemachine.app.ui;

import android.content.Context;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import top.valvarex.timemachine.app.model.ASRClassify;

/**
 * Actions of a record card: onClassifyStart toggles the favourite, onClassifyDone uploads a photo
 * File and calls back with the record's photo count, onClassifyFailed deletes the record.
 */
public interface ClassifyListener {
    void onClassifyDone(Context context, ASRClassify classify, File file, Function1<? super Integer, Unit> callback);

    void onClassifyFailed(Context context, ASRClassify classify);

    void onClassifyStart(Context context, ASRClassify classify);
}
