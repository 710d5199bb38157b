package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ThreadUtilities;

/**
 * Polls the download progress of a catalog in the background and shows it on an optional
 * progress bar and text view until the download is complete.
 */
public class BackgroundStateUpdateTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = BackgroundStateUpdateTask.class.toString();

	public enum Progress {
		uninitialised,
		incomplete,
		complete,
		oldVersion
	};

	/** Update mode on or off */
	boolean running = true;
	private Progress progress = Progress.uninitialised;

	private final Context context;

	private TextView textView;

	private ProgressBar progressBar;
	/** A provisional instance for the publication requested. */
	private final AbstractCatalogData provisional;

	private Runnable updateDone;

	public BackgroundStateUpdateTask(Context context, final AbstractCatalogData provisional, ProgressBar progressBar, final TextView textView, final Runnable updateDone) {
		this.context = context;
		this.provisional = provisional;
		this.progressBar = progressBar;
		this.textView = textView;
		this.updateDone = updateDone;
		setInitialProgress(context, provisional);
	}

	public BackgroundStateUpdateTask(Context context, final AbstractCatalogData provisional, ProgressBar progressBar) {
		this(context, provisional, progressBar, null, null);
	}

	public BackgroundStateUpdateTask(Context context, final AbstractCatalogData provisional, TextView textView) {
		this(context, provisional, null, textView, null);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Long time sleeps, waiting for the service to finish
		final int threadSleep = context.getResources().getInteger(R.integer.thread_sleep_very_long);
		// Continuously update until the download is complete
		while (running) {
			final int[] progressInBytes = getProgressInBytes(context, provisional);
			// Keep running while the catalog is unknown or not fully downloaded
			running = 1 == progressInBytes[1] || progressInBytes[0] < progressInBytes[1];

			Log.d(TAG, context.getString(R.string.log_debug_progress_in_bytes, progressInBytes[0], progressInBytes[1]));
			
			publishProgress(progressInBytes[0], progressInBytes[1]);

			// The loop exits when the download is done or the task is cancelled; it sleeps only
			// between polls.
			if((!running) || isCancelled()) {
				// Done - Request cancel
				break;
			}
			// The sleep length comes from a resource, so the poll interval can change per build.
			ThreadUtilities.sleep(context, TAG, context.getResources().getBoolean(R.bool.debug), threadSleep);
		}
		return null;
	}

	public void onProgressUpdate (Integer... values){
		if(null == values || values.length < 1)
			return;
		// Know we have at least one progress update, publish it
		updatePageBar(running && (values[0].intValue() != values[1].intValue()), values[0], values[1]);
	}

	/**
	 * Clearing running also hides the progress views on any update still queued.
	 */
	protected void onCancelled() {
		super.onCancelled();
		running = false;
	}

	private void setInitialProgress(Context context, final AbstractCatalogData provisional) {
		// Show the progress already reached before polling starts
		final int[] progressInBytes = getProgressInBytes(context, provisional);
		// Runs in the constructor, so it touches the views on the thread that creates the task,
		// before any polling.
		updatePageBar(progressInBytes[0] < progressInBytes[1], progressInBytes[0], progressInBytes[1]);
		updateProgressStatus(progressInBytes[0], progressInBytes[1], progressInBytes[2], provisional);
	}

	private void updateProgressStatus(final int progress, final int bytes, final int version, final AbstractCatalogData provisional) {
		// A version of 0 means no catalog record; a nonzero version that differs from the
		// requested one marks the local copy as old.
		if (version > 0 && version != provisional.getVersion()) {
			this.progress = Progress.oldVersion;
		} else {
			if (bytes == 1) {
				// Catalog not known yet, keep the current status
			} else {
				// A progress above bytes leaves the status unchanged.
				if (progress < bytes) {
					this.progress = Progress.incomplete;
				} else if (progress == bytes) {
					this.progress = Progress.complete; // We have downloaded all files of catalog
				}
			}
		}
	}

	public Progress getProgress() {
		return progress;
	}

	private int[] getProgressInBytes(Context context, final AbstractCatalogData provisional) {
		final DatabaseHelper database = DatabaseHelper.getDatabaseHelper(context);
		final CatalogID catalogID = database.getCatalog(provisional.getCustomer(), provisional.getCatalog());
		// Returns {downloadedBytes, totalBytes, version}.
		final int[] progress;
		if (catalogID == null) {
			// Placeholder values, avoids dividing by zero
			progress = new int[]{1,1,0};
		} else {
			final int doneFiles = catalogID.getNumberOfDownloadedFiles(context);
			final int filesPerPage = catalogID.getNumberOfFilesPerPage(context);
			int downloaded;
			// Bytes are estimated from a file count assuming equal file sizes. Example: 10 pages,
			// 3 files per page, 3,000,000 bytes, so each file is about 100,000; 12 files done
			// gives 1,200,000. When every file is done the exact total is used, so rounding cannot
			// stop the count from reaching max.
			if (catalogID.getPages()*filesPerPage != doneFiles ) {
				int filesize = (int) ((float) catalogID.getBytes() / (catalogID.getPages()*filesPerPage));
				downloaded = filesize * doneFiles;
			} else {
				downloaded = catalogID.getBytes();
			}
			progress = new int[]{downloaded, catalogID.getBytes(), catalogID.getVersion()};
		}
		return progress;
	}

	/**
	 * 
	 * @param visibility whether the progress views are shown
	 * @param progress progress in bytes
	 * @param max full size of the catalog in bytes
	 */
	private void updatePageBar(final boolean visibility, final int progress, final int max) {
		if (progressBar != null) {
			progressBar.setVisibility(visibility?View.VISIBLE:View.INVISIBLE);
			progressBar.bringToFront();
			// The maximum first: setProgress clamps to the maximum the bar has at that moment.
			progressBar.setMax(max);
			progressBar.setProgress(progress);
		}
		if (textView != null) {
			textView.setVisibility(visibility?View.VISIBLE:View.GONE);
			// The product is widened to long so large catalogs do not overflow before the
			// division; max is never 0 because unknown catalogs report 1.
			textView.setText((int) ((progress*100L)/max) + "%");
		}
		// max > 1 skips the 1/1 placeholder, so updateDone runs only for a real, finished
		// download. It can run more than once.
		if (updateDone != null && max > 1 && progress == max) {
			updateDone.run();
		}
	}

}
