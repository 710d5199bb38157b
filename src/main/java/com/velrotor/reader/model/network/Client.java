package com.velrotor.reader.model.network;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ThreadUtilities;

/**
 * Connects a CatalogDownloaderClient to the DownloaderService. Blocks: call it off the UI thread.
 */
public final class Client {

	private static final String TAG = Client.class.toString();
	private static final long TIMEOUT = 10000;

	private Client() {}

	/** Binds and waits until connected or the timeout has passed. */
	public static CatalogDownloaderClient connectToClient(AbstractServerActivity activity) {
		final Context context = activity.getApplicationContext();
		final CatalogDownloaderClient client = new CatalogDownloaderClient(context);
		// When binding fails there is no wait.
		if (client.doBindService()) {
			final int sleep = context.getResources().getInteger(R.integer.thread_sleep_normal);
			// Wall-clock deadline: the wait lasts at most TIMEOUT (10 s) plus one sleep.
			final long end = System.currentTimeMillis() + TIMEOUT;
			// onServiceConnected arrives on the main thread, so waiting there would never see the
			// connection.
			while (!client.isConnected() && System.currentTimeMillis() < end) {
				ThreadUtilities.sleep(context, TAG, sleep);
			}
		}
		if (!client.isConnected()) {
			Log.w(TAG, context.getString(R.string.log_warn_downloader_not_connected));
		}
		// Returned even when not connected; its queries then answer false, and callers can check
		// isConnected().
		return client;
	}
}
