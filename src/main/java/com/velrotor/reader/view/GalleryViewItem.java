/*
 * Renders one gallery row for a Provisional catalog, binding title, date, a download button, a
 * progress bar and an optional "new" badge from a layout chosen through styled attributes. setup
 * rebinds the row and wires the button either to open an existing catalog or to request a download
 * and start a BackgroundStateUpdateTask that drives the progress bar. The row holds at most one
 * such task at a time; it is cancelled when the row is rebound, when a new download is requested
 * after the previous one stopped running, and when the view leaves the window.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.network.BackgroundStateUpdateTask;

public class GalleryViewItem extends LinearLayout {

    private final static String TAG = GalleryViewItem.class.toString();

    private ProgressBar progressBar;
    private int idDownload;
    private View button;
    private TextView title;
    private TextView date;
    /**
     * At most one task per row; createDownloadProgressTask never replaces an existing one, so
     * callers clear it first with stopDownloadProgressBar.
     */
    private BackgroundStateUpdateTask downloadProgressUpdateTask;
    /**
     * Null when the chosen layout has no badge view; every use checks for that.
     */
    private final View newBadge;

    public GalleryViewItem(Context context) {
        this(context,null);
    }

    public GalleryViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.GalleryViewItemFragmentArguments, 0, 0);
        // A missing download drawable gives 0.
        int layoutId = attributeArray.getResourceId(R.styleable.GalleryViewItemFragmentArguments_item_layout,R.layout.kiosk_view_item_details);
        idDownload = attributeArray.getResourceId(R.styleable.GalleryViewItemFragmentArguments_item_download_drawable,0);
        attributeArray.recycle();
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, this, true);
        button = view.findViewById(R.id.item_download);
        title = (TextView)view.findViewById(R.id.kiosk_view_item_text_title);
        date = (TextView)view.findViewById(R.id.kiosk_view_item_text_date);
        progressBar = (ProgressBar)view.findViewById(R.id.download_progress);
        newBadge = view.findViewById(R.id.new_badge);
    }

    /**
     * defStyle is ignored; styling comes only from attrs.
     */
    public GalleryViewItem(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any tracking task so it stops touching the progress bar of a detached row.
        stopDownloadProgressBar();
    }

    public void setup(final Context context, final ImageContainer imageContainer, final ImageContainerParent parent) {
        // A row set up again drops the task of its earlier item.
        stopDownloadProgressBar();
        if (imageContainer instanceof Provisional) {
            final Provisional provisional = (Provisional)imageContainer;
            if (title != null) {
                title.setText(provisional.getTitle(context));
            }
            if (date != null) {
                date.setText(provisional.getPublished());
            }
            final Runnable updateDone;
            // The completion action swaps in the download drawable only when one was configured
            // and the layout has a button.
            if (idDownload > 0 && button != null) {
                updateDone = new Runnable() {
                    @Override
                    public void run() {
                        button.setBackgroundResource(idDownload);
                    }
                };
            } else {
                updateDone = null;
            }
            if (newBadge != null) {
                // Created here only when a badge exists, to read its progress state.
                createDownloadProgressTask(context, provisional, updateDone);
                // The task is created here but not started; it is queried only for its progress,
                // and the badge shows when that equals oldVersion.
                newBadge.setVisibility(downloadProgressUpdateTask.getProgress() == BackgroundStateUpdateTask.Progress.oldVersion ? View.VISIBLE : View.GONE);
            }
            if (button != null) {
                // An already stored catalog gets the download drawable at once and opens on click;
                // otherwise a click asks the parent for the alternative action and begins tracking
                // progress.
                if (CatalogID.doesCatalogExist(context, provisional)) {
                    button.setBackgroundResource(idDownload);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parent.onItemClick(imageContainer);
                        }
                    });
                } else {
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parent.onItemClickAlternative(imageContainer);
                            // Prevents a second tracking task while one is running; a finished one
                            // can't run again, so it is replaced.
                            if (!isDownloadInProgress()) {
                                stopDownloadProgressBar();
                                createDownloadProgressTask(context, provisional, updateDone);
                                Compatibility.get().startTask(downloadProgressUpdateTask);
                            }
                        }
                    });
                }
            }
        }
    }

    private void createDownloadProgressTask(Context context, Provisional provisional, Runnable updateDone) {
        if (downloadProgressUpdateTask == null) {
            downloadProgressUpdateTask = new BackgroundStateUpdateTask(context, provisional, progressBar, null, updateDone);
        }
    }

    private boolean isDownloadInProgress() {
        // A task that is merely created, as in setup, counts as not in progress, so the first
        // click replaces it with a fresh one and starts that.
        return downloadProgressUpdateTask != null && downloadProgressUpdateTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void stopDownloadProgressBar() {
        if (downloadProgressUpdateTask != null) {
            // Cancels with interruption allowed; the field is cleared either way so the next
            // create builds a new task.
            downloadProgressUpdateTask.cancel(true);
        }
        downloadProgressUpdateTask = null;
    }
}
