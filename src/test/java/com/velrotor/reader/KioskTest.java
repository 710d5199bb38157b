package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData.PartialContent;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.AdapterImageViewContainer;
import com.velrotor.reader.view.GalleryViewItem;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The kiosk: the list, a tap, the row's download button and the network rules. */
@Config(qualifiers = "w900dp-h560dp")
public class KioskTest extends DeviceSetup {

    private KioskActivity kiosk;
    private AdapterImageViewContainer gallery;

    private void openKiosk() throws Exception {
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        gallery = kiosk.findViewById(R.id.image_gallery);
        AndroidHost.waitFor("the kiosk", () -> gallery.getCount() >= 3 && gallery.getChildCount() >= 3);
    }

    private void tap(int position) {
        gallery.performItemClick(gallery.getChildAt(position), position, position);
    }

    private Provisional item(int position) {
        return (Provisional) gallery.getItemAtPosition(position);
    }

    @Test
    public void opensOnTheThreeNewestAndLoadsOlderAtTheEnd() throws Exception {
        openKiosk();
        assertEquals(3, gallery.getCount());
        assertEquals("North Herald, 12 Dec 2026", ((TextView) gallery.getChildAt(0).findViewById(R.id.kiosk_view_item_text_title)).getText());
        assertEquals("20261210", ((TextView) gallery.getChildAt(2).findViewById(R.id.kiosk_view_item_text_date)).getText());
        AndroidHost.waitFor("the covers", () -> ((ImageView) gallery.getChildAt(2).findViewById(R.id.kiosk_view_item_image)).getDrawable() != null);
        gallery.setSelection(2);
        AndroidHost.waitFor("older catalogs", () -> gallery.getCount() == 5);
        assertEquals(2, gallery.getSelectedItemPosition());
        assertEquals(1001, item(4).getCatalog());
    }

    @Test
    public void tapDownloadsShowsTheNoticeOnceAndOpensTheReader() throws Exception {
        openKiosk();
        tap(0);
        assertTrue(spinning(kiosk));
        AndroidHost.waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) notice.findViewById(R.id.skip)).setChecked(true);
        click(notice, AlertDialog.BUTTON_POSITIVE);
        Intent reader = nextActivity(SpreadActivity.class);
        assertTrue(ReaderPreferenceUtilities.getPreferenceBoolean(app, "SHOW_DOWNLOAD_TO_LIBRARY_DIALOG", false));
        waitForFull(item(0));
        AndroidHost.waitFor("the spinner off", () -> !spinning(kiosk));

        SpreadActivity spread = Robolectric.buildActivity(SpreadActivity.class, reader).setup().get();
        AdapterImageViewContainer pages = spread.findViewById(R.id.image_gallery);
        AndroidHost.waitFor("page 1 from the device", () -> pages.getSelectedView() != null && ((ImageView) pages.getSelectedView()).getDrawable() != null);
        assertEquals(3, pages.getCount());
        assertEquals(0, pages.getSelectedItemPosition());

        File page = item(0).getPageFile(app, 1, Screen.getImageID(app.getResources()));
        page.setLastModified(1000);
        tap(0);
        nextActivity(SpreadActivity.class);
        assertEquals("opened without downloading", 1000, page.lastModified());
    }

    @Test
    public void olderCopyShowsTheBadgeAndAsksToDownloadAgain() throws Exception {
        Provisional old = new Provisional(new JSONObject(NEWEST.replace("version:2", "version:1")));
        DatabaseHelper database = DatabaseHelper.getDatabaseHelper(app);
        database.insertContainer(old);
        database.setPartialContent(database.getCatalog("north", 1005), PartialContent.Full);
        for (int page = 1; page <= 3; page++) {
            File file = old.getPageFile(app, page, Screen.getImageID(app.getResources()));
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        skipNotice();
        openKiosk();
        assertEquals(View.VISIBLE, gallery.getChildAt(0).findViewById(R.id.new_badge).getVisibility());
        GalleryViewItem reused = new GalleryViewItem(kiosk);
        reused.setup(kiosk, item(0), kiosk);
        reused.setup(kiosk, item(1), kiosk);
        assertEquals("badge of a row set up again", View.GONE, reused.findViewById(R.id.new_badge).getVisibility());

        tap(0);
        click(dialog(kiosk, "ALERT_RE_DOWNLOAD"), AlertDialog.BUTTON_NEGATIVE);
        nextActivity(SpreadActivity.class);
        assertEquals(1, database.getCatalog("north", 1005).getVersion());

        tap(0);
        click(dialog(kiosk, "ALERT_RE_DOWNLOAD"), AlertDialog.BUTTON_POSITIVE);
        nextActivity(SpreadActivity.class);
        waitForFull(item(0));
        assertEquals(2, database.getCatalog("north", 1005).getVersion());
    }

    @Test
    public void downloadButtonAndLongPressDownloadWithoutOpening() throws Exception {
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_email", "reader@example.com").putString("user_password", "secret").commit();
        skipNotice();
        openKiosk();
        View row = gallery.getChildAt(0);
        row.findViewById(R.id.item_download).performClick();
        waitForFull(item(0));
        ProgressBar progress = row.findViewById(R.id.download_progress);
        AndroidHost.waitFor("the progress bar", () -> progress.getMax() == 431 && progress.getProgress() == 431);
        AndroidHost.waitFor("the downloaded look", () -> shadowOf(row.findViewById(R.id.item_download).getBackground()).getCreatedFromResId() == R.drawable.downloaded_button);

        assertTrue(gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(1), 1, 1));
        waitForFull(item(1));
        AndroidHost.waitFor("the spinner off", () -> !spinning(kiosk));
        assertNull(shadowOf(app).getNextStartedActivity());
        row.findViewById(R.id.item_download).performClick();
        nextActivity(SpreadActivity.class);
    }

    @Test
    public void mobileNetworkAsksOrUsesTheStoredAnswerAndOfflineSaysSo() throws Exception {
        AndroidHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_subscription_number", "100200").commit();
        skipNotice();
        openKiosk();
        tap(0);
        AlertDialog ask = dialog(kiosk, "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        ((CheckBox) ask.findViewById(R.id.skip)).setChecked(true);
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(ReaderPreferenceUtilities.getPreferenceBoolean(app, "see_mobile_network_dialog", true));
        assertTrue(ReaderPreferenceUtilities.getPreferenceBoolean(app, "download_on_mobile_network", false));
        nextActivity(SpreadActivity.class);

        tap(1);
        nextActivity(SpreadActivity.class);
        assertEquals(app.getString(R.string.download_on_mobile_network), ShadowToast.getTextOfLatestToast());

        AndroidHost.setNetwork(-1);
        tap(2);
        AndroidHost.waitFor("the no-network toast", () -> app.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        AndroidHost.waitFor("the spinner off", () -> !spinning(kiosk));
        assertFalse(CatalogID.doesCatalogExist(app, item(2)));
    }
}
