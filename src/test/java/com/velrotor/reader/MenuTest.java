package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.EditionFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The kiosk menu's entries: demo, web TV and editions. */
public class MenuTest extends DeviceSetup {

    private KioskActivity kiosk;

    private Intent menu(int item) throws Exception {
        assertTrue(kiosk.onMenuItemSelected(0, new RoboMenuItem(item)));
        return nextActivity(item == R.id.menu_webtv ? MediaPlayerActivity.class
                : item == R.id.menu_demo ? SpreadActivity.class : StructureEditionActivity.class);
    }

    @Before
    public void openKiosk() {
        skipNotice();
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    }

    @Test
    public void demoDownloadsTheNewestDemoAndOpensIt() throws Exception {
        Provisional demo = (Provisional) menu(R.id.menu_demo).getSerializableExtra("com.velrotor.reader.provisional");
        assertEquals("demo/3002", demo.getPayload());
        waitForFull(demo);
    }

    @Test
    public void webTvPlaysForAValidLoginAtFullWidthSixteenByNine() throws Exception {
        String url = app.getString(R.string.url_live_video_stream);
        AndroidHost.registerStream(url);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_alternative_input", "N-4711").commit();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, menu(R.id.menu_webtv)).setup();
        MediaPlayerActivity media = controller.get();
        AndroidHost.waitFor("the video view", () -> ((android.view.ViewGroup) media.findViewById(R.id.mediaplayer_layout)).getChildCount() > 0);
        VideoView video = AndroidHost.createVideoSurface(media);
        assertEquals("prepared off the main thread", ShadowMediaPlayer.State.PREPARING, players.get(0).getState());
        AndroidHost.pump();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(View.GONE, media.findViewById(R.id.progress).getVisibility());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, video.getLayoutParams().width);
        assertEquals(width * 9 / 16, video.getLayoutParams().height);
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void webTvWithoutLoginOrWithABadStreamShowsAnErrorAndCloses() throws Exception {
        MediaPlayerActivity media = Robolectric.buildActivity(MediaPlayerActivity.class, menu(R.id.menu_webtv)).setup().get();
        click(dialog(media, "ERROR_LOGIN_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(media.isFinishing());

        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.url_live_video_stream)), new IOException("unreadable"));
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_alternative_input", "N-4711").commit();
        MediaPlayerActivity bad = Robolectric.buildActivity(MediaPlayerActivity.class, menu(R.id.menu_webtv)).setup().get();
        AndroidHost.waitFor("the video view", () -> ((android.view.ViewGroup) bad.findViewById(R.id.mediaplayer_layout)).getChildCount() > 0);
        AndroidHost.createVideoSurface(bad);
        click(dialog(bad, "DEVICE_NOT_SUPPORTED_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(bad.isFinishing());
    }

    @Test
    public void editionsShowTheRegionsAndATapOpensItsKiosk() throws Exception {
        StructureEditionActivity editions = Robolectric.buildActivity(StructureEditionActivity.class, menu(R.id.menu_editions)).setup().get();
        View first = editions.findViewById(R.id.edition_first);
        View second = editions.findViewById(R.id.edition_second);
        assertEquals("North", ((TextView) first.findViewById(R.id.title)).getText());
        assertEquals("South", ((TextView) second.findViewById(R.id.title)).getText());
        assertEquals("", ((TextView) first.findViewById(R.id.date)).getText().toString());
        AndroidHost.waitFor("the edition images", () -> first.findViewById(R.id.image).getBackground() != null
                && second.findViewById(R.id.image).getBackground() != null);
        AndroidHost.pump();
        for (View edition : new View[] {first, second}) {
            View image = edition.findViewById(R.id.image);
            assertTrue("image laid out at " + image.getWidth() + "x" + image.getHeight(), image.getWidth() > 0 && image.getHeight() > 0);
        }

        second.findViewById(R.id.image).performClick();
        assertEquals("south", nextActivity(KioskActivity.class).getStringExtra("com.velrotor.reader.customer"));
        assertEquals("south", StringHelper.getCustomerPrefix(app));

        EditionFragment both = new EditionFragment();
        try {
            both.onInflate(editions, Robolectric.buildAttributeSet().addAttribute(R.attr.edition_index, "1")
                    .addAttribute(R.attr.edition_folder_id, "north").build(), null);
            throw new AssertionError("no InvalidConfigurationException");
        } catch (InvalidConfigurationException expected) {
            // Both an index and a folder id
        }
    }
}
