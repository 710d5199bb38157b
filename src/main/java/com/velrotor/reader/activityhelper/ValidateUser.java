/*
 * Checks the stored login on the calling thread and passes the outcome to toggleResult on the UI
 * thread.
 */
package com.velrotor.reader.activityhelper;

import android.app.Activity;
import android.util.Log;

import com.velrotor.reader.model.network.Authenticate;

import java.io.IOException;

/**
 * Asks the server whether the stored login is valid and reports the answer on the UI thread.
 */
public class ValidateUser implements Runnable {

    private static final String TAG = ValidateUser.class.toString();
    private final Activity activity;
    private final ToggleInterface toggleInterface;

    public ValidateUser(Activity activity, ToggleInterface toggleInterface) {
        this.activity = activity;
        this.toggleInterface = toggleInterface;
    }

    @Override
    public void run() {
        boolean valid;
        try {
            // The login counts as valid when authenticating returns no error; an IOException
            // counts as invalid.
            valid = Authenticate.authenticate(activity.getApplicationContext(), null).getError() == null;
        } catch (IOException e) {
            Log.w(TAG, e);
            valid = false;
        }
        final boolean result = valid;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggleInterface.toggleResult(result);
            }
        });
    }
}
