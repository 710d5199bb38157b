/*
 * Plays a live video stream, whose URL comes from a string resource, in a VideoView built at
 * runtime inside mediaplayer_layout. On each resume the screen either runs ValidateUser on a new
 * thread or calls startVideo directly. startVideo waits briefly and calls setupVideo only if the
 * screen is still resumed; setupVideo creates the player and view, and once the surface exists the
 * stream is prepared in the background and started in onPrepared, which also hides the spinner.
 * Playback errors and a failed validation show dialogs whose buttons close the screen. onPause
 * releases the player and removes the view, so each resume builds fresh ones.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerActivity extends AbstractServerActivity implements OnPreparedListener, OnErrorListener, ToggleInterface, AlertDialog2Activity{
    /**
     * Created by setupVideo and released and nulled in onPause; it is null whenever no video is
     * set up.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceHolder holder;
    private String mediaUrl;
    /**
     * Read by the delayed setup so a video is not built after the screen has paused.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_content_layout);
        // The spinner stays visible from creation until onPrepared hides it.
        setSpinnerState(true);
        setupActionBar();
    }

    private void setupActionBar(){
        // The layout decides: a compat action bar view in it gets set up, otherwise the action bar
        // is removed.
        if(findViewById(R.id.actionbar_compat)!=null) {
            Compatibility.get().setupActionBar(this, getString(R.string.webtv));
            ActivityUtility.addIndeterminateProgress(this);
        } else {
            Compatibility.get().removeActionBar(this);
        }
    }

    @Override
    public void setSpinnerState(boolean enabled) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        if(enabled){
            pb.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
            pb.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (getResources().getBoolean(R.bool.enable_live_video_validation)) {
            // When validation is enabled, startVideo is not called here; toggleResult calls it
            // when given success.
            new Thread(new ValidateUser(this, this)).start();
        } else {
            startVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if(mediaPlayer != null ){
            // The listeners are cleared before stop, so onPrepared cannot start a player that has
            // been let go. The player is stopped and released; onResume makes a new one.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ViewGroup group = (ViewGroup)findViewById(R.id.mediaplayer_layout);
        // Removing the old VideoView keeps setupVideo from adding a second view on the next
        // resume.
        if(group!=null) group.removeAllViews();
    }

    @Override
    protected int getMenuResource() {
        return R.menu.media_player_menu_reference;
    }

	private void startVideo() {
        // The 100 ms delay is followed by a post back to the main thread, because TimerTask runs
        // on the timer's own thread and views must only be changed on the main thread. Each call
        // creates a new Timer thread, which ends once its task has run. A screen paused meanwhile
        // gets no video; its next resume starts one.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed) {
                                setupVideo();
                            }
                        }
                    });
            }
        }, 100);
	}

    private void setupVideo() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        ViewGroup group = (ViewGroup)findViewById(R.id.mediaplayer_layout);

        final VideoView videoView = new VideoView(this);
        // The view is added before setupAspectRatio, since its layout parameters come from the
        // group it was added to.
        group.addView(videoView);

        setupAspectRatio(videoView);

        mediaUrl = getString(R.string.url_live_video_stream);
        holder = videoView.getHolder();
        holder.setKeepScreenOn(true);
        // The data source is set only once the surface exists, because the player needs a display
        // before preparing.
        holder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Ignore
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    MediaPlayerActivity.this.holder = holder;
                    mediaPlayer.setDisplay(MediaPlayerActivity.this.holder);
                    MediaPlayerActivity.this.holder.setFixedSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    try {
                        mediaPlayer.setDataSource(mediaUrl);
                        // Prepared in the background, so a slow stream doesn't block the main
                        // thread; onPrepared or onError is called once it finishes.
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        // A failed data source is routed to onError, so it shows the same playback
                        // error dialog as a player error.
                        onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Ignore;
                }
            });
    }

    private void setupAspectRatio(final VideoView videoView){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final float videoWidth  = getResources().getInteger(R.integer.media_player_width);
        final float videoHeight = getResources().getInteger(R.integer.media_player_height);
        // The cast holds only if mediaplayer_layout is a RelativeLayout, since addView gave the
        // view that parent's default parameters.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        // Height keeps the configured ratio at full screen width; float division avoids integer
        // truncation to 0. For example, with 16 and 9 and a 1080 px wide screen, 9/16*1080 =
        // 607.5, and the int cast gives 607.
        layoutParams.height = (int)(videoHeight/videoWidth*displayMetrics.widthPixels);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        videoView.setLayoutParams(layoutParams);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only after asynchronous preparation has finished; the spinner is hidden
        // at the same time.
        mp.start();
        setSpinnerState(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance("DEVICE_NOT_SUPPORTED_DIALOG", R.string.error, getString(R.string.media_player_playback_error), R.string.ok);
        alertDialogFragment.show(getSupportFragmentManager(), "DEVICE_NOT_SUPPORTED_DIALOG");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    @Override
    public void onPositiveClick(String tag) {
        // Both buttons finish the screen, for the playback error and for the failed validation
        // dialog alike.
        finish();
    }

    @Override
    public void onNegativeClick(String tag) {
        finish();
    }

    @Override
    public void toggleInterfaceEnabled(boolean enabled) {
        // Ignore
    }

    @Override
    public void toggleResult(boolean success) {
        // Success takes the same delayed start path as an unvalidated resume; failure shows a
        // dialog whose buttons close the screen.
        if (success) {
            startVideo();
        } else {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, R.string.limited_rss_content, R.string.ok);
            alertDialogFragment.show(getSupportFragmentManager(), "ERROR_LOGIN_DIALOG");
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MediaPlayerActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, Intent intent) {
        // Extras and flags from the caller's intent are kept; only the target class changes.
        intent.setClass(activity, MediaPlayerActivity.class);
        activity.startActivity(intent);
    }
}
