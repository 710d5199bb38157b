package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

public final class ThreadUtilities {

    private ThreadUtilities() {}

    public static void sleep(Context context, String tag, int milliseconds) {
        sleep(context, tag, false, milliseconds);
    }

    public static void sleep(Context context, String tag, boolean debug, int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            if (debug) {
                Log.d(tag, "Sleep interrupted", e);
            }
        }
    }
}
