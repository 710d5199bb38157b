package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.KioskActivity;

public final class ActivityUtility {

    public enum ActivityAction {
        KEEP_RUNNING,
        FINISH
    }

    private ActivityUtility() {}

    public static void startMainActivity(Activity activity, Bundle extras) {
        Intent intent = KioskActivity.getKioskActivityIntent(activity, null, false);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * The spinner starts hidden; setSpinnerState shows it.
     */
    public static void addIndeterminateProgress(Activity activity) {
        activity.setProgressBarIndeterminateVisibility(false);
    }

    /**
     * The bundle's value, else the activity's intent extra, else null.
     */
    public static Object get(Activity activity, Bundle bundle, String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.get(key);
        }
        if (activity != null && activity.getIntent().getExtras() != null) {
            return activity.getIntent().getExtras().get(key);
        }
        return null;
    }

    public static boolean get(Activity activity, Bundle bundle, String key, boolean defaultValue) {
        Object value = get(activity, bundle, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static int get(Activity activity, Bundle bundle, String key, int defaultValue) {
        Object value = get(activity, bundle, key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
