package com.velrotor.reader.utilities;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

public final class Compatibility {

    private static final Compatibility INSTANCE = new Compatibility();

    private Compatibility() {}

    public static Compatibility get() {
        return INSTANCE;
    }

    public void setupActionBar(Activity activity, String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void removeActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @SafeVarargs
    public final <P> void startTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setViewBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
