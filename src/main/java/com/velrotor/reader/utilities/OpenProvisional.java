/*
 * Decides how to open a catalog item the user picked and starts that path. It takes the catalog
 * and start page from the image container and checks the local database and page files. It then
 * opens the reader, shows a re-download alert or a mobile-data dialog, or starts a download on a
 * new thread. All dialogs, toasts and spinner changes go through the activity's handler, because
 * run() may execute off the UI thread. Download preferences are read once in the constructor, and
 * run() returns at once if the activity has been collected.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;

import java.lang.ref.SoftReference;

/**
 * Opens a provisional catalog, downloading it first if needed. You could send a provisional catalog directly or a
 * provisional front page, which also determines the page to open.
 * If you don't want to open the provisional catalog after it is downloaded, set the field "openOnSuccess" to false.
 * @see AbstractServerActivity
 */
public class OpenProvisional implements Runnable {

	/**
	 * Receives the catalog that the re-download alert or the mobile-network dialog is about; it is
	 * called just before either of them is posted.
	 */
	public interface OpenProvisionalCallback {
		void setClickedItem(Provisional provisional);
	}

	private final SoftReference<OpenProvisionalCallback> handleClickCallbackSoftReference;

	/**
	 * Defaults used only when the preferences hold no value; extractDownloadOptions overwrites
	 * both during construction.
	 */
	private boolean downloadOnMobileNetwork = false;
	private boolean showDialog = true;

	public final ImageContainer imageContainer;
	/**
	 * Values of 0 or less become page 1 in run(), and a front page replaces this value with its
	 * own page.
	 */
	public final int requestedStartPage;
	/**
	 * Used only for downloads started because pages are missing; a catalog found incomplete in the
	 * database is always downloaded with open-on-success set to true.
	 */
	private final boolean openOnSuccess;
	public final String articleRefID;

	private final SoftReference<AbstractServerActivity> activitySoftReference;
	private Context context;

	public OpenProvisional(AbstractServerActivity activity, OpenProvisionalCallback handleClickCallback, ImageContainer imageContainer, int requestedStartPage, boolean openOnSuccess, final String articleRefID) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
		this.handleClickCallbackSoftReference = new SoftReference<OpenProvisional.OpenProvisionalCallback>(handleClickCallback);
		this.imageContainer = imageContainer;
		this.requestedStartPage = requestedStartPage;
		this.openOnSuccess = openOnSuccess;
		this.articleRefID = articleRefID;
		context = activity;

		extractDownloadOptions(context);
	}

	public OpenProvisional(AbstractServerActivity activity, OpenProvisionalCallback handleClickCallback, ImageContainer imageContainer) {
		// Opens at page 1, opens the catalog after its download and targets no article.
		this(activity, handleClickCallback, imageContainer, 1, true, null);
	}

	/**
	 * Preferences changed after construction are not seen by this instance.
	 */
	private void extractDownloadOptions(final Context context) {
		final SharedPreferences sharedPref = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		showDialog = sharedPref.getBoolean("see_mobile_network_dialog", showDialog);
		downloadOnMobileNetwork = sharedPref.getBoolean("download_on_mobile_network", downloadOnMobileNetwork);
	}

	@Override
	public void run() {
		final AbstractServerActivity activity = activitySoftReference.get();
		if (null == activity) {
			return;
		}

		// For example, a requested page of 0 or -3 yields 1, and a valid 5 stays 5.
		final int startPage = requestedStartPage > 0 ? requestedStartPage : 1;
		Provisional provisional = null;
		int page = startPage;

		// A container of any other type stops the spinner and leaves, so the catalog may be null
		// only past this point for these two types.
		if (imageContainer instanceof Provisional) {

			provisional = ((Provisional) imageContainer);

		} else if (imageContainer instanceof Provisional.FrontPage) {
			provisional = ((Provisional.FrontPage) imageContainer).getProvisional();
			page = ((Provisional.FrontPage) imageContainer).getPage();
		} else {
			// Unsupported image container, nothing to open
			stopActivitySpinner(activity);
			return;
		}

		final DatabaseHelper database
				= DatabaseHelper.getDatabaseHelper(context);

		final CatalogID catalogID
				= database.getCatalog(provisional.getCustomer(), provisional.getCatalog());

		// The local path needs both the page files for this screen's image ID and a database
		// entry; if either is missing, the network path below decides.
		if (provisional.checkPageExists(context, provisional.getPages(), Screen.getImageID(context.getResources()))
				&& null != catalogID) {
			// A partially downloaded catalog is resumed with all files forced, instead of being
			// opened as it is.
			if (catalogID.getPartialContent() != AbstractCatalogData.PartialContent.Full) {
				startCatalogDownload(activity, provisional, page, true, true);
			} else if (context.getResources().getBoolean(R.bool.re_downloadable) && provisional.getVersion() != catalogID.getVersion()) {
				setClickedItem(provisional);
				final AlertDialogFragment alert = AlertDialogFragment.newInstance("ALERT_RE_DOWNLOAD", R.string.re_download_title, R.string.re_download_catalog, false, 0, R.string.read_updated_version, R.string.read_current_version);
				// Shown through the handler, like the dialog below, because run() may not be on the
				// UI thread.
				activity.getHandler().post(new Runnable()  {
					@Override
					public void run() {
						alert.show(activity.getSupportFragmentManager(), "ALERT_RE_DOWNLOAD");
					}
				});
			} else {
				// The catalog is complete and current, so the reader is opened on the UI thread at
				// the resolved page and article.
				activity.getHandler().post(new SpreadActivity.StartSpreadActivity(activity, provisional, null, page, articleRefID));
			}
		} else {
			// On mobile data the stored preference decides: download with a toast, ask through the
			// checkbox dialog, or refuse with a toast and stop the spinner.
			if (NetworksUtility.getConnectionType(context) == ConnectivityManager.TYPE_MOBILE ) {
				if (downloadOnMobileNetwork) {
					startCatalogDownload(activity, provisional, page, false, openOnSuccess);
					showToastFromBackgroundThread(R.string.download_on_mobile_network, Toast.LENGTH_SHORT);
				} else {
					if (showDialog) {
						setClickedItem(provisional);
						final DialogFragment fragment = CheckboxFragmentDialog.newInstance(R.layout.download_on_mobile_network_title, R.string.remember_choice);
						activity.getHandler().post(new Runnable()  {
							@Override
							public void run() {
								fragment.show(activity.getSupportFragmentManager(), "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
							}
						});
					} else {
						showToastFromBackgroundThread(R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT);
						stopActivitySpinner(activity);
					}
				}
			} else {
				// Any other connection type downloads at once when a network is available;
				// otherwise the user is told there is no network.
				if (NetworksUtility.isNetworkAvailable(context)) {
					startCatalogDownload(activity, provisional, page, false, openOnSuccess);
				} else {
					showToastFromBackgroundThread(R.string.no_network, Toast.LENGTH_SHORT);
					stopActivitySpinner(activity);
				}
			}
		}
	}

	private void setClickedItem(Provisional provisional) {
		final OpenProvisionalCallback callback = handleClickCallbackSoftReference.get();
		if (null != callback) {
			callback.setClickedItem(provisional);
		}
	}

	/**
	 * Posted rather than called directly, so the spinner is changed on the UI thread.
	 */
	private void stopActivitySpinner(final AbstractServerActivity activity) {
		if (null == activity) return;
		activity.getHandler().post(new Runnable()  {
			@Override
			public void run() {
				activity.setSpinnerState(false);
			}
		});
	}

	/**
	 * The activity is fetched again from its soft reference, because this method does not receive
	 * the one that run() holds.
	 */
	private void showToastFromBackgroundThread(final int messageID, final int length) {
		final AbstractServerActivity activity = activitySoftReference.get();
		activity.getHandler().post(new Runnable()  {
			@Override
			public void run() {
				Toast.makeText(activity, messageID, length).show();
			}
		});
	}

	/**
	 * Starts at page 1, forces all files only when the catalog is partial, and opens the catalog
	 * once it is downloaded.
	 */
	public static void startCatalogDownload(final AbstractServerActivity activity, final Provisional provisional) {
		startCatalogDownload(activity, provisional, 1, CatalogID.isPartialContent(activity.getApplicationContext(), provisional), true);
	}

	public static void startCatalogDownload(final AbstractServerActivity activity, final Provisional provisional, int page, boolean forceAllFiles, boolean openOnSuccess) {
		// Each call starts its own thread, so the caller never waits for the download service to
		// start.
		new Thread(new DownloaderService.StartDownloadService(activity, provisional, activity.isBillingSupported(), page, forceAllFiles, openOnSuccess)).start();
	}

}
