/*
 * Shows one toast at a time through the application context, so the passed-in context is not the
 * one the toast keeps.
 */
package com.aldenia.app.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Holds the last toast so each new call cancels it first, and a quick second message replaces
     * the first instead of waiting behind it.
     */
    private static Toast toast;

    public static void show(Context context, String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(Context context, String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }
}
