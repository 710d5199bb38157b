package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

public final class StringHelper {

    private StringHelper() {}

    /**
     * The customer (region) chosen in the editions screen, else the one the app ships with.
     */
    public static String getCustomerPrefix(Context context) {
        return ReaderPreferenceUtilities.getPreferencesString(context, "customer_prefix", context.getString(R.string.customer_prefix));
    }
}
