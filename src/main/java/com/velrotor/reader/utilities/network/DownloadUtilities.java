/*
 * Authenticates a catalog, registers it in the local database and starts the background downloader
 * service for it, then optionally blocks until the first pages are ready. The public blocking
 * entry point authenticates, calls the private overload that records the catalog and launches the
 * service, binds a downloader client and polls it until the catalog is ready, the task stops or
 * the connection drops. A one-time alert may be shown on the handler's thread while the calling
 * thread waits for its confirmation. Helpers also split "customer/catalog" payload strings and
 * fetch the newest demo catalog as JSON.
 */
package com.velrotor.reader.utilities.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadUtilities {

    private final static String TAG = DownloadUtilities.class.toString();

    /**
     * One day in milliseconds.
     */
    private final static float DAYS = 1f*24*60*60*1000;

    /**
     * Private constructor prevents instantiation
     */
    private DownloadUtilities() {}
    
    /**
     * Convenience form that collects no status and skips the download when the pages already
     * exist.
     */
    public static boolean startDownloadService(final AbstractServerActivity activity, AbstractCatalogData catalogData) throws IOException {
    	return startDownloadService(activity, catalogData, null, false);
    }
    
    /**
     * 
     * @param catalogData - the containerData
     * @param status - receives the authentication message, may be null
     * @param retry - download even if the pages already exist
     * @return false if authentication failed, the connection was lost or reading data failed
     */
    public static boolean startDownloadService(final AbstractServerActivity activity, AbstractCatalogData catalogData, StringBuilder status, boolean retry) throws IOException {
    	// The calling thread sleeps in polling loops and may wait on a dialog posted to the
    	// activity's handler, so this must run on a worker thread rather than that handler's
    	// thread.
    	int threadSleepNormal = activity.getResources().getInteger(R.integer.thread_sleep_normal);
        // With pages already present and no retry, nothing is authenticated or started and the
        // result is true.
        if (!catalogData.checkPagesExists(activity.getApplicationContext()) || retry) {
            CatalogDownloaderClient mainDownloadClient = null;
            try {
                AuthenticateParser authenticateParser = Authenticate.authenticate(activity.getApplicationContext(), catalogData);
                if (status != null && authenticateParser.getMessage() != null) {
                	status.append(authenticateParser.getMessage());	
                }
                // An authentication error returns false with no toast; only the message, if any,
                // reaches the status builder.
                if (authenticateParser.getError() == null) {
                	catalogData.setAuthenticateParser(authenticateParser);
                	final DisplayMetrics displayMetrics = activity.getDisplayMetrics();
                	final CatalogID catalogID = startDownloadService(activity, catalogData, displayMetrics, authenticateParser);
                	if (activity.getResources().getBoolean(R.bool.debug)) {
                		Log.d(TAG, activity.getString(R.string.log_debug_starting_download_of_catalog, catalogData));
                	}
                	// The client is bound only after the service was started, so the wait below
                	// can observe the new task.
                	mainDownloadClient = Client.connectToClient(activity);
                	// Returns once the task runs or the client disconnects; a disconnect there
                	// skips the loop and yields false.
                	waitForDownloaderTaskIsRunning(activity, threadSleepNormal, mainDownloadClient, catalogID);
                	while (mainDownloadClient.isConnected()) {
                		// Check if the viewed page has been downloaded. When that happen show the gui
                		if (mainDownloadClient.isCatalogReadyToDownload(catalogID)) {
                			// Blocks until the user confirms the alert when that alert is due, so
                			// the true result comes only after confirmation.
                			showFirstDownloadMessage(activity);
                			Log.d(TAG, activity.getString(R.string.log_debug_downloaded_first_page));
                			return true;
                		}
                		if (!mainDownloadClient.isDownloaderTaskRunning(catalogID)) {
                			// Thrown inside the try so the catch below logs it, posts the
                			// network-error toast and returns false.
                			throw new IOException(activity.getString(R.string.log_warn_downloading_catalog_stopped, catalogData.getPayload()));
                		}
                		ThreadUtilities.sleep(activity.getApplicationContext(), TAG, threadSleepNormal);
                	}
                	return false;
                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, activity.getString(R.string.log_error_reading_data), e);
                // The toast must be shown on the UI thread, so it is posted; with no handler the
                // error is only logged.
                Handler myMessageHandler = activity.getHandler();
                if (myMessageHandler != null) {
                	myMessageHandler.post(new Runnable() {
                		@Override
                    	public void run() {
                			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                    	}
                	});
                }
                return false;
            } finally {
            	// Runs on every exit path, including the early true return, so the bound client is
            	// always released.
            	if (mainDownloadClient != null) {
            		mainDownloadClient.doUnbindService();
                }
            }
        }
        return true;
    }
    
    /**
     * Always returns true; the alert appears only when the resource flag enables it and the stored
     * "do not show again" preference is false.
     */
    private static boolean showFirstDownloadMessage(final AbstractServerActivity activity) {
    	final Context context = activity.getApplicationContext();
    	if (activity.getResources().getBoolean(R.bool.show_alert_in_spread_view)) {
         	// Check if it should displayed the dialog.
         	final boolean executeDialog = !ReaderPreferenceUtilities.getPreferenceBoolean(context, "SHOW_DOWNLOAD_TO_LIBRARY_DIALOG", false);
         	if (executeDialog) {
         		final String message = context.getString(R.string.alert_message_in_spread_view);
         		// Create a instance for the dialog message.
                final AlertConfirm alertConfirm = new AlertConfirm();
                // Create a message handling object as an anonymous class.
                activity.getHandler().post(new Runnable() {
                	public void run() {
                		AlertDialog.Builder adb= new AlertDialog.Builder(activity);
                		LayoutInflater adbInflater = LayoutInflater.from(activity);
                		View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);
                		// The checkbox state is written to the preference on OK, so a checked box
                		// suppresses the alert on later downloads.
                		final CheckBox doNotShowAgain = (CheckBox)checkboxLayout.findViewById(R.id.skip);
                		adb.setView(checkboxLayout);
                		adb.setTitle(R.string.alert_message_title_in_spread_view);
                		adb.setMessage(message);
                		adb.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                				// Perform action on click
                				ReaderPreferenceUtilities.setPreferenceValue(context, "SHOW_DOWNLOAD_TO_LIBRARY_DIALOG", doNotShowAgain.isChecked());
                				// Releases the waiting loop below, which polls this flag from the
                				// calling thread.
                				alertConfirm.setDialogClicked(true);
                			}
                		});
                		adb.show();           	
                	}
                });
                // Waite for the dialog to be confirmed
                while (!alertConfirm.isDialogClicked()) {
                	try {
                		Thread.sleep(context.getResources().getInteger(R.integer.thread_sleep_long));
                	} catch (InterruptedException e) {
                		// If the Thread is interrupted, still let the application run.
                		alertConfirm.setDialogClicked(true);
                	}
                }         		 
         	}        	
        }
    	return true;
    }
    /**
     * An inner class handling the alert dialog.
     */
    private static class AlertConfirm {
    	private volatile boolean dialogClicked = false;
    	public boolean isDialogClicked() {
    		return dialogClicked;
    	}
    	public void setDialogClicked(boolean value) {
    		dialogClicked = value;
    	}
    };
    
    /**
     * Returns the part before the first slash, e.g. "acme/42" gives "acme"; a null payload or one
     * without a slash throws NullPointerException.
     */
    public static String getCustomer(String payload) { 
        if (payload == null) {
            throw new NullPointerException("Payload is null");
        }
        int length = payload.indexOf("/");
        if (length == -1) {
            throw new NullPointerException("Payload don't contain '/'");
        }
        return payload.substring(0, length);
    }

    /**
     * Parses everything after the first slash as an int, e.g. "acme/42" gives 42; "acme/4/2" would
     * hand "4/2" to Integer.valueOf and throw NumberFormatException.
     */
    public static int getCatalog(String payload) { 
        if (payload == null) {
            throw new NullPointerException("Payload is null");
        }
        int beginCatalog = payload.indexOf("/");
        if (beginCatalog == -1) {
            throw new NullPointerException("Payload don't contain '/'");
        }
        return Integer.valueOf(payload.substring(beginCatalog + 1));
    }
    
    private static void waitForDownloaderTaskIsRunning(Context context, int threadSleepNormal, CatalogDownloaderClient mainDownloadClient, CatalogID catalogID) {
        while (mainDownloadClient.isConnected() && !mainDownloadClient.isDownloaderTaskRunning(catalogID)) {
        	ThreadUtilities.sleep(context, TAG, threadSleepNormal);
        }
    }
    
    /**
     * Starts the same download without binding a client or waiting; an authentication error
     * silently does nothing.
     */
    public static void startBackgroundDownloadService(final Context context, AbstractCatalogData catalogData, final DisplayMetrics displayMetrics) throws IOException {
		final AuthenticateParser authenticateParser = Authenticate.authenticate(context, catalogData);
		if (authenticateParser.getError() == null) {
			startDownloadService(context, catalogData, displayMetrics, authenticateParser);
		}
	}
    
    /**
     * Returns null and posts a toast when neither the argument nor the stored customer prefix is
     * non-empty; otherwise it returns the first entry of the "items" array, and an empty array
     * makes getJSONObject(0) throw JSONException.
     */
    public static Provisional getNewestDemo(final Context context, Handler handler, String demoCustomer) throws IOException, JSONException {
        final Provisional provisional;
        if (demoCustomer == null || demoCustomer.length() == 0) {
            demoCustomer = StringHelper.getCustomerPrefix(context);
        }
        if (demoCustomer == null || demoCustomer.length() == 0) {
            provisional = null;
            if (handler != null) {
            	handler.post(new Runnable() {
            		@Override
                	public void run() {
            			Toast.makeText(context, context.getString(R.string.demo_not_configured_select_region), Toast.LENGTH_LONG).show();
                	}
            	});
            }
        } else {
        	String url = context.getString(R.string.url_demo, demoCustomer); 
            InputStream stream = URLHelper.getInputStream(url);
            String json = StreamHandling.getContent(stream);
            JSONObject jsonObject = new JSONObject(json);
            provisional = new Provisional(jsonObject.getJSONArray("items").getJSONObject(0));
        }
        return provisional;
    }
    
    /**
     * Order matters: the catalog row is inserted before it is read back as a CatalogID, and the
     * lock status and version are settled before the service starts.
     */
    private static CatalogID startDownloadService(Context context, AbstractCatalogData catalogData, DisplayMetrics displayMetrics, AuthenticateParser authenticateParser) {
        catalogData.setAuthenticateParser(authenticateParser);
        insertCatalogID(context, catalogData);
        CatalogID catalogID = getCatalogID(context, catalogData);
        catalogID.setAuthenticateParser(authenticateParser);
        updateLockStatus(context, catalogID);
        int version = getNewestVersion(catalogData, catalogID);
        DownloaderService.startDownloadService(context, catalogID, version, displayMetrics, authenticateParser);
        return catalogID;
    }
    
    /**
     * A stored value of "0" disables the check; otherwise a catalog published longer ago than that
     * many days is starred, e.g. published 10 days ago with "7" gives 10 > 7, so it is starred and
     * saved.
     */
    private static void updateLockStatus(Context context, CatalogID catalogID) {
        if (context.getResources().getBoolean(R.bool.auto_delete_enable)) {
            // Select the auto delete span in days
            String preferenceAutoDeleteValue = ReaderPreferenceUtilities.getPreferencesString(context, "auto_delete", "0");
            if ("0".equals(preferenceAutoDeleteValue)) {
                // Nothing to do
            } else {
                // Convert it to a number
                int days = Integer.parseInt(preferenceAutoDeleteValue);
                // The current date
                Calendar now = Calendar.getInstance();
                // The catalogID startdate
                Calendar startDate = DateHelper.convertYYYYMMDD2Date(catalogID.getPublished());
                // The duration between the now and the last date
                long duration = now.getTimeInMillis() - startDate.getTimeInMillis();
                // Check if the duration is longer than the "preferenceAutoDeleteValue"
                if ((duration/DAYS) > days) {
                    catalogID.setStar(true);
                    DatabaseHelper.getDatabaseHelper(context).updateCatalogStarState(catalogID);
                }
            }
        }
    }

    private static CatalogID getCatalogID(Context context, AbstractCatalogData provisional) {
		DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
		// Looks the row up by customer and catalog number, the same key the insert just wrote.
		return databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
	}
	
	private static int insertCatalogID(Context context, AbstractCatalogData provisional) {
		DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
		// The database's long result is narrowed to int.
		return (int)databaseHelper.insertContainer(provisional);
	}

    /**
     * Returns the smaller of the two versions, e.g. data version 5 and stored version 3 gives 3.
     */
    private static int getNewestVersion(AbstractCatalogData oldProvisional, CatalogID newCatalogID) {
        int version = oldProvisional.getVersion();
        if (version > newCatalogID.getVersion()) {
            version = newCatalogID.getVersion();
        }
        return version;
    }

}
