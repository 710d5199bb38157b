package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device the tests run on (the stand-in server, the download service, Wi-Fi) and what they look at. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceSetup {

    static final String NEWEST = "{customer:north,catalog:1005,version:2,title:'North Herald, 12 Dec 2026',published:'20261212',pages:3,bytes:431}";
    protected Application app;

    @BeforeClass
    public static void server() throws Exception {
        AndroidHost.startCatalogServer();
    }

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.startDownloaderService();
        AndroidHost.setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** The one-time notice after a first download, as if already seen. */
    void skipNotice() {
        ReaderPreferenceUtilities.setPreferenceValue(app, "SHOW_DOWNLOAD_TO_LIBRARY_DIALOG", true);
    }

    static Intent nextActivity(Class<? extends Activity> type) throws Exception {
        AndroidHost.waitFor(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) throws Exception {
        AndroidHost.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AndroidHost.pump();
    }

    void waitForFull(Provisional provisional) throws Exception {
        AndroidHost.waitFor("the download", () -> CatalogID.doesCatalogExist(app, provisional) && !CatalogID.isPartialContent(app, provisional));
        assertTrue(provisional.checkPagesExists(app));
    }

    static boolean spinning(Activity activity) {
        View spinner = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        return spinner != null && spinner.getVisibility() == View.VISIBLE;
    }
}
