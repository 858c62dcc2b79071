package top.valvarex.timemachine.app.ui;

import android.content.Context;

import java.io.File;

import kotlin.jvm.functions.Function1;

import top.valvarex.timemachine.app.model.ASRClassify;

/**
 * Only onClassifyDone receives the result File and a Function1 callback. The start and failure
 * calls get just the Context and the ASRClassify.
 */
public interface ClassifyListener {
    void onClassifyDone(Context context, ASRClassify classify, File file, Function1 callback);

    void onClassifyFailed(Context context, ASRClassify classify);

    void onClassifyStart(Context context, ASRClassify classify);
}
