package com.fenlador.commons.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Class allowing to use SharedPreferences.Editor.apply method for Android versions
 * that not support it by falling back to SharedPreferences.Editor.commit
 */
public final class SupportSharedPreferences {

    /**
     * Contextual call for SharedPreferences.Editor.apply
     *
     * @param spe, the SharedPreferences.Editor object
     */
    public static void apply(SharedPreferences.Editor spe) {
        // GINGERBREAD is API 9; below it only the synchronous commit() exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            applyGingerbread(spe);
        } else {
            // commit() writes before returning; its success flag is discarded.
            spe.commit();
        }
    }

    /**
     * The apply() call sits in its own method so the API 9 reference is reached only behind the
     * SDK check.
     */
    @TargetApi(9)
    private static void applyGingerbread(SharedPreferences.Editor spe) {
        spe.apply();
    }

}
