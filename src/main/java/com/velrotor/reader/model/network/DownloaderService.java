package com.velrotor.reader.model.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.LoginActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.AbstractCatalogData.PartialContent;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads every page of a catalog on a background thread, and tells bound clients how far each catalog has come.
 */
public class DownloaderService extends Service {

	private static final String TAG = DownloaderService.class.toString();

	private enum TaskState {running, finished, failed}

	/** Task state per catalog payload. */
	private final Map<String, TaskState> tasks = new ConcurrentHashMap<String, TaskState>();
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public DownloaderService getService() {
			return DownloaderService.this;
		}
	}

	public static void startDownloadService(Context context, CatalogID catalogID, int version, DisplayMetrics displayMetrics, AuthenticateParser authenticateParser) {
		final Intent intent = new Intent(context, DownloaderService.class);
		// CatalogID travels as a Serializable; its transient authentication does not.
		intent.putExtra("catalog_id", catalogID);
		intent.putExtra("version", version);
		// Only the token is passed, so authenticateParser must not be null.
		intent.putExtra("token", authenticateParser.getToken());
		intent.putExtra("image_id", Screen.getImageID(context.getResources()));
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final CatalogID catalogID = (CatalogID) intent.getSerializableExtra("catalog_id");
		final String token = intent.getStringExtra("token");
		final String imageID = intent.getStringExtra("image_id");
		// Intents without a catalog are skipped (Robolectric records bindService intents as started too);
		// one task per catalog at a time: both would write the same files.
		if (catalogID != null && tasks.get(catalogID.getPayload()) != TaskState.running) {
			// onStartCommand runs on the main thread, so two calls never interleave between this
			// check and put.
			tasks.put(catalogID.getPayload(), TaskState.running);
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(catalogID, imageID, token);
				}
			}).start();
		}
		// START_NOT_STICKY: a killed process does not restart the download, and the task states,
		// kept in memory only, are lost with it.
		return START_NOT_STICKY;
	}

	/** Downloads all pages again, each written whole (temporary name, then renamed), then marks the catalog Full. */
	private void download(CatalogID catalogID, String imageID, String token) {
		try {
			// One buffer is reused for every page.
			final byte[] buffer = new byte[8192];
			for (int page = 1; page <= catalogID.getPages(); page++) {
				final File file = catalogID.getPageFile(this, page, imageID);
				// checkPageExists tests only the final name, which appears on rename, so a
				// half-written page is never counted.
				final File temporary = new File(file.getPath() + ".tmp");
				// Creates the imageID directory on first use; the result of mkdirs is ignored when
				// the directory already exists.
				file.getParentFile().mkdirs();
				try (InputStream in = URLHelper.getInputStream(getString(R.string.url_page, catalogID.getCustomer(), catalogID.getCatalog(), imageID, page, token));
						OutputStream out = new FileOutputStream(temporary)) {
					for (int read; (read = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, read);
					}
				}
				// A failed rename stops the rest of the catalog, and its state becomes failed.
				if (!temporary.renameTo(file)) {
					throw new IOException(file.getPath());
				}
			}
			// Reached only when every page is written, so a failure leaves the row Partial. The
			// database is updated before the state turns finished.
			DatabaseHelper.getDatabaseHelper(this).setPartialContent(catalogID, PartialContent.Full);
			tasks.put(catalogID.getPayload(), TaskState.finished);
		} catch (IOException e) {
			Log.e(TAG, getString(R.string.log_error_downloading_catalog, catalogID.getPayload()), e);
			tasks.put(catalogID.getPayload(), TaskState.failed);
		}
	}

	/** The catalog has a task that hasn't failed; a finished one still counts. */
	public boolean isDownloaderTaskRunning(CatalogID catalogID) {
		final TaskState state = tasks.get(catalogID.getPayload());
		return state != null && state != TaskState.failed;
	}

	/** Its first page is on the device. */
	public boolean isCatalogReadyToDownload(CatalogID catalogID) {
		// True as soon as page 1 is written, while later pages may still be downloading.
		return catalogID.checkPageExists(this, 1, Screen.getImageID(getResources()));
	}

	/**
	 * Downloads a catalog, then opens the reader on it, or the login screen with the server's message when access is refused.
	 */
	public static class StartDownloadService implements Runnable {
		private final AbstractServerActivity activity;
		private final Provisional provisional;
		/** Billing is never offered: the billing stand-in answers unsupported. */
		private final boolean billingSupported;
		private final int page;
		private final boolean forceAllFiles;
		private final boolean openOnSuccess;

		public StartDownloadService(AbstractServerActivity activity, Provisional provisional, boolean billingSupported, int page, boolean forceAllFiles, boolean openOnSuccess) {
			this.activity = activity;
			this.provisional = provisional;
			this.billingSupported = billingSupported;
			this.page = page;
			this.forceAllFiles = forceAllFiles;
			this.openOnSuccess = openOnSuccess;
		}

		@Override
		public void run() {
			// Every UI step below is posted to this handler, since run() may be called on any
			// thread.
			final Handler handler = activity.getHandler();
			try {
				final StringBuilder status = new StringBuilder();
				boolean ok;
				try {
					ok = DownloadUtilities.startDownloadService(activity, provisional, status, forceAllFiles);
				} catch (IOException e) {
					Log.e(TAG, activity.getString(R.string.log_error_reading_data), e);
					// A read error counts as failure; without status text nothing else is shown.
					ok = false;
				}
				// With openOnSuccess false the download only starts, and nothing is opened.
				if (ok && openOnSuccess) {
					handler.post(new SpreadActivity.StartSpreadActivity(activity, provisional, null, page, null));
				} else if (!ok && status.length() > 0) {
					// The server's message also comes on success, so the login screen opens only on failure.
					handler.post(new Runnable() {
						@Override
						public void run() {
							LoginActivity.startLoginActivityWithError(activity, provisional, status.toString());
						}
					});
				}
			} finally {
				// The spinner is turned off on every path, a RuntimeException included.
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.setSpinnerState(false);
					}
				});
			}
		}
	}
}
