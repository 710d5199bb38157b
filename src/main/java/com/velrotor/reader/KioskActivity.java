/*
 * Shows one customer's catalogs in a gallery. A background thread fetches them from the server one
 * page at a time, and each page is appended to the containers list, which only the UI thread
 * changes. Reaching the last item requests the next page with a "before" query built from that
 * item's catalog, and the loading flag stops a second request from starting while one runs.
 * Tapping an item hands it to OpenProvisional on a new thread. The answers to the re-download and
 * mobile-network dialogs come back through onPositiveClick and onNegativeClick, which act on the
 * item OpenProvisional stored with setClickedItem.
 */
package com.velrotor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity;
import com.velrotor.reader.fragments.dialogs.CheckboxFragmentDialog;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.OpenProvisional;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the catalogs of one customer, newest first, loaded page by page from the server.
 */
public class KioskActivity extends AbstractServerActivity implements ImageContainerParent, OpenProvisional.OpenProvisionalCallback, AlertDialog2Activity {

    private static final String TAG = KioskActivity.class.toString();
    private static final String CUSTOMER_KEY = "com.velrotor.reader.customer";
    private static final String REVERSE_KEY = "com.velrotor.reader.reverse_gallery";

    /**
     * Every loaded catalog in server order. The gallery is always given a copy of the whole list,
     * so later appends here don't change the list it holds.
     */
    private final List<ImageContainer> containers = new ArrayList<ImageContainer>();
    /**
     * Set through the OpenProvisional callback, which may run on that task's own thread, and read
     * by the dialog handlers on the UI thread, hence volatile.
     */
    private volatile Provisional clickedItem;
    /**
     * True from the start of a page request until its result has been posted back; while it is
     * set, lastItemReached starts no request.
     */
    private boolean loading = false;
    private String customer;

    public static Intent getKioskActivityIntent(Context context, String customer, boolean reverse) {
        Intent intent = new Intent(context, KioskActivity.class);
        // A null customer falls back to the customer prefix from StringHelper.
        intent.putExtra(CUSTOMER_KEY, customer != null ? customer : StringHelper.getCustomerPrefix(context));
        intent.putExtra(REVERSE_KEY, reverse);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_container);
        customer = (String) ActivityUtility.get(this, savedInstanceState, CUSTOMER_KEY);
        if (customer == null) {
            customer = StringHelper.getCustomerPrefix(this);
        }
        // The gallery fragment is added only on first creation; after a recreation the fragment
        // manager brings back the existing one.
        if (savedInstanceState == null) {
            boolean reverse = ActivityUtility.get(this, null, REVERSE_KEY, false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gallery_container, ImageGalleryFragment.newInstance(new ArrayList<Serializable>(), 0, 0, true, reverse))
                    .commit();
        }
        // Runs on every creation, recreation included, because containers starts empty each time
        // and the first page must be fetched again.
        loadKiosk("", 0);
    }

    private ImageGalleryFragment getGallery() {
        return (ImageGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.gallery_container);
    }

    /**
     * Loads one page of the kiosk off the UI thread and shows the whole list with the given
     * position selected.
     */
    private void loadKiosk(final String query, final int selectedPosition) {
        loading = true;
        setSpinnerState(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageContainer> page = new ArrayList<ImageContainer>();
                try {
                    // The query is appended to the customer's kiosk URL: "" asks for the newest
                    // page, "?before=" plus a catalog asks for the page after that catalog.
                    String json = StreamHandling.getContent(URLHelper.getInputStream(getString(R.string.url_kiosk, customer) + query));
                    JSONArray items = new JSONObject(json).getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        page.add(new Provisional(items.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, getString(R.string.log_error_reading_data), e);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(KioskActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Posted whether or not the load failed, so the flag and spinner are always reset;
                // an empty page leaves the gallery unchanged.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!page.isEmpty()) {
                            containers.addAll(page);
                            // The whole list goes to the gallery with the position to select.
                            // Example: 20 items with index 19 selected, plus a page of 10, gives
                            // the gallery 30 items with index 19 still selected.
                            getGallery().addImageContainers(new ArrayList<ImageContainer>(containers), selectedPosition);
                        }
                        loading = false;
                        setSpinnerState(false);
                    }
                });
            }
        }).start();
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu;
    }

    @Override
    public void setSpinnerState(boolean enabled) {
        setProgressBarIndeterminateVisibility(enabled);
    }

    @Override
    public void onItemClick(ImageContainer container) {
        setSpinnerState(true);
        new Thread(new OpenProvisional(this, this, container)).start();
    }

    @Override
    public void onItemClickAlternative(ImageContainer container) {
        setSpinnerState(true);
        new Thread(new OpenProvisional(this, this, container, 1, false, null)).start();
    }

    @Override
    public void lastItemReached(ImageContainer container) {
        // Only the container identical to the last one loaded starts a request, so a repeated
        // callback during a request, or one for an earlier item, does nothing.
        if (!loading && container == containers.get(containers.size() - 1)) {
            // Passes the current selection so the view stays where it is when the new page
            // arrives.
            loadKiosk("?before=" + ((Provisional) container).getCatalog(), getGallery().getSelectedItemPosition());
        }
    }

    @Override
    public void setClickedItem(Provisional provisional) {
        clickedItem = provisional;
    }

    @Override
    public void onPositiveClick(String tag) {
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            OpenProvisional.startCatalogDownload(this, clickedItem, 1, true, true);
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            rememberMobileNetworkChoice(tag, true);
            OpenProvisional.startCatalogDownload(this, clickedItem, 1, false, true);
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        if ("ALERT_RE_DOWNLOAD".equals(tag)) {
            // Declining the re-download opens the existing copy at page 1 instead. run() is called
            // directly here on the UI thread, and it turns the spinner off before starting the
            // reader.
            new SpreadActivity.StartSpreadActivity(this, clickedItem, null, 1, null).run();
        } else if ("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG".equals(tag)) {
            rememberMobileNetworkChoice(tag, false);
            // No download follows this answer, so the spinner started by the click is stopped
            // here.
            setSpinnerState(false);
        }
    }

    /**
     * With "remember" checked the dialog isn't shown again and its answer is used from now on.
     */
    private void rememberMobileNetworkChoice(String tag, boolean download) {
        CheckboxFragmentDialog dialog = (CheckboxFragmentDialog) getSupportFragmentManager().findFragmentByTag(tag);
        // If the dialog can't be found or its box is unchecked, both settings stay as they are.
        if (dialog != null && dialog.isChecked()) {
            ReaderPreferenceUtilities.setPreferenceValue(this, "see_mobile_network_dialog", false);
            ReaderPreferenceUtilities.setPreferenceValue(this, "download_on_mobile_network", download);
        }
    }
}
