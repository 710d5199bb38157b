/*
 * Gives every screen a Handler on the main looper, which background threads use to post work back
 * to the UI, and a list of the fragments attached to it. It inflates the menu resource the
 * subclass chooses and routes the shared menu items to login, the media player, a demo download
 * started on a new thread, or the editions screen. Subclasses show or hide the progress spinner.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.velrotor.reader.LoginActivity;
import com.velrotor.reader.MediaPlayerActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.utilities.network.DownloadDemoCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: a handler on the UI thread, the attached fragments, the options menu and
 * the spinner.
 */
public abstract class AbstractServerActivity extends FragmentActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Nothing here removes a fragment on detach, so the list can still hold fragments that are no
     * longer attached.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setSpinnerState shows the window's indeterminate progress, which has to be requested
        // before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragments.add(fragment);
    }

    public Handler getHandler() {
        return handler;
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    protected abstract int getMenuResource();

    public abstract void setSpinnerState(boolean enabled);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getMenuResource is asked here, so each subclass picks its own menu; returning true lets
        // the menu show.
        getMenuInflater().inflate(getMenuResource(), menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_login:
                LoginActivity.startLoginActivity(this);
                return true;
            case R.id.menu_webtv:
                MediaPlayerActivity.start(this);
                return true;
            case R.id.menu_demo:
                // The spinner goes on here on the UI thread; the download itself runs on a new
                // thread so this handler returns at once.
                setSpinnerState(true);
                new Thread(new DownloadDemoCatalog(this)).start();
                return true;
            case R.id.menu_editions:
                startActivity(new Intent(this, StructureEditionActivity.class));
                return true;
            default:
                // Any other item id falls through to FragmentActivity's own handling.
                return super.onMenuItemSelected(featureId, item);
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Billing is a store service that isn't part of this app: the stand-in answers unsupported.
     */
    public boolean isBillingSupported() {
        return false;
    }
}
