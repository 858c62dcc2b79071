package top.valvarex.timemachine.app.ui;

import android.content.Context;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import top.valvarex.timemachine.app.model.ASRClassify;

/**
 * Actions of a record card: onToggleFavorite toggles the favourite, onUploadImage uploads a photo
 * File and calls back with the record's photo count, onDelete deletes the record.
 */
public interface RecordCardActions {
    /**
     * The count reaches callback boxed as an Integer, since Function1 takes an object argument.
     */
    void onUploadImage(Context context, ASRClassify classify, File file, Function1<? super Integer, Unit> callback);

    void onDelete(Context context, ASRClassify classify);

    void onToggleFavorite(Context context, ASRClassify classify);
}
