package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;

import org.json.JSONException;

/**
 * Tries to download the specified demo catalog and opens it. 
 * Default settings specified in R.string.demo_catalog_customer R.integer.demo_catalog_catalog. 
 * Use -1 as catalog id to download the newest demo catalog.
 */
public class DownloadDemoCatalog implements Runnable {
	private final static String TAG = DownloadDemoCatalog.class.toString();
	private final AbstractServerActivity activity;
	private String demoCustomer;
	private int demoCatalog;

	/**
	 * Create a runnable to download the demo catalog based on resource settings.
	 * @param server Calling activity, is used for displaying status and progress for the user.
	 */
	public DownloadDemoCatalog(final AbstractServerActivity server) {
		this(server, server.getString(R.string.demo_catalog_customer), server.getResources().getInteger(R.integer.demo_catalog_catalog));
	}

	/**
	 * @param server Calling activity, is used for displaying status and progress for the user.
	 * @param customer Demo customer id
	 * @param catalog Demo catalog id
	 */
	public DownloadDemoCatalog(final AbstractServerActivity server, final String customer, final int catalog) {
		activity = server;
		// A null or empty customer falls back to the configured demo customer.
		demoCustomer = customer != null && customer.length() > 0 ? customer : server.getString(R.string.demo_catalog_customer);
		demoCatalog = catalog;
	}

	@Override
	public void run() {
		final Context context = activity.getApplicationContext();
		Provisional demoItem;
		try {
			// -1 asks for the newest demo instead of a fixed catalog id.
			if (demoCatalog == -1) {
				demoItem = DownloadUtilities.getNewestDemo(context, activity.getHandler(), demoCustomer);
			} else {
				demoItem = Provisional.getProvisional(activity, demoCustomer, demoCatalog);
			}

			// The reader opens only if the download service actually started; otherwise the
			// failure is just logged.
			final boolean demoDownloadResult = DownloadUtilities.startDownloadService(activity, demoItem);
			if(!demoDownloadResult) {
				Log.e(TAG, context.getString(R.string.log_error_demo_catalog_cant_be_downloaded, demoCustomer, demoCatalog));
			} else{
				activity.getHandler().post(new Runnable() {
					public void run() {
						// Opens at page 1, while the download may still be running.
						SpreadActivity.startSpreadViewActivity(activity, demoItem, 1, ActivityUtility.ActivityAction.KEEP_RUNNING);
					}
				});
			}
		} catch (JSONException e) {
			// A JSON error means the demo is set up badly, not a network problem, so the user sees
			// a different message.
			Log.w(TAG, context.getString(R.string.log_warn_json_error), e);
			activity.getHandler().post(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.demo_not_correctly_setup), Toast.LENGTH_LONG).show();
				}
			});
		} catch (IOException e) {
			Log.w(TAG, context.getString(R.string.log_error_opening_url), e);
			activity.getHandler().post(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			// The spinner is stopped on every path, including exceptions that are not caught here.
			activity.getHandler().post(new Runnable() {
				public void run() {
					activity.setSpinnerState(false);
				}
			});
		}
	}
}
