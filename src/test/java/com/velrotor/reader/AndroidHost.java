package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.velrotor.reader.model.network.DownloaderService;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric, and nothing of the app's: starts and binds the download
 * service, hands it the intents the app started, pumps the main looper while background threads
 * work, starts the catalog server stand-in, and gives the media player its stream and surfaces.
 */
public final class AndroidHost {

    private static final int PORT = 8642;
    private static DownloaderService service;
    private static int startId;

    private AndroidHost() {}

    /** Starts the catalog server stand-in unless something answers on its port. */
    public static synchronized void startCatalogServer() throws Exception {
        if (answers()) {
            return;
        }
        final Process server = new ProcessBuilder("java", "stubs/CatalogServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/catalog-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.destroy();
            }
        }));
        long end = System.currentTimeMillis() + 30000;
        while (!answers()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("The catalog server stand-in didn't start: see target/catalog-server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Creates the download service and lets bindService reach it. */
    public static void startDownloaderService() {
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DownloaderService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DownloaderService.class), service.onBind(null));
    }

    /** Hands every started intent to the service, then runs what waits on the main looper. */
    public static void pump() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        pump();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
            pump();
        }
    }

    /** Makes the device's active network one of that type (ConnectivityManager.TYPE_WIFI...), or none for -1. */
    public static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Gives Robolectric's media player a stream at that URL, prepared at once. */
    public static void registerStream(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Makes the surface of the activity's video view, as the window would. */
    public static VideoView createVideoSurface(Activity activity) {
        VideoView videoView = (VideoView) ((android.view.ViewGroup) activity.findViewById(R.id.mediaplayer_layout)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(videoView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        return videoView;
    }
}
