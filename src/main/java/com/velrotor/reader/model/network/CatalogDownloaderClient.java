package com.velrotor.reader.model.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velrotor.reader.model.content.CatalogID;

/**
 * A connection to the DownloaderService, asking it about the state of a catalog's download.
 */
public class CatalogDownloaderClient implements ServiceConnection {

	private final Context context;
	/**
	 * volatile: set on the main thread, read by the thread waiting in Client.connectToClient.
	 */
	private volatile DownloaderService service;
	private boolean bound;

	public CatalogDownloaderClient(Context context) {
		this.context = context;
	}

	/** Binds to the service; the connection arrives later on the main thread. */
	boolean doBindService() {
		// BIND_AUTO_CREATE starts the service if needed; bound is false when the system refuses
		// the binding.
		bound = context.bindService(new Intent(context, DownloaderService.class), this, Context.BIND_AUTO_CREATE);
		return bound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((DownloaderService.LocalBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public boolean isConnected() {
		return service != null;
	}

	public boolean isCatalogReadyToDownload(CatalogID catalogID) {
		// Read once into a local so a disconnect between the check and the call cannot cause a
		// NullPointerException.
		final DownloaderService downloaderService = service;
		return downloaderService != null && downloaderService.isCatalogReadyToDownload(catalogID);
	}

	public boolean isDownloaderTaskRunning(CatalogID catalogID) {
		final DownloaderService downloaderService = service;
		return downloaderService != null && downloaderService.isDownloaderTaskRunning(catalogID);
	}

	/** Unbinds once; later calls do nothing. */
	public synchronized void doUnbindService() {
		if (bound) {
			bound = false;
			// Cleared before unbinding, so isConnected() turns false at once.
			service = null;
			context.unbindService(this);
		}
	}
}
