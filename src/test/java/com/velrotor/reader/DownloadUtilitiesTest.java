package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import org.json.JSONObject;
import org.junit.Test;

/** DownloadUtilities' public calls. */
public class DownloadUtilitiesTest extends DeviceSetup {

    @Test
    public void payloadIsCustomerSlashCatalog() {
        assertEquals("north", DownloadUtilities.getCustomer("north/1005"));
        assertEquals(1005, DownloadUtilities.getCatalog("north/1005"));
        for (String bad : new String[]{"north1005", "north/1/2"}) {
            try {
                DownloadUtilities.getCatalog(bad);
                fail(bad);
            } catch (NullPointerException | NumberFormatException expected) {
                assertEquals(bad.contains("/"), expected instanceof NumberFormatException);
            }
        }
        try {
            DownloadUtilities.getCustomer("north1005");
            fail();
        } catch (NullPointerException expected) {
            // No slash
        }
    }

    @Test
    public void backgroundDownloadStartsOnlyWhenTheServerGivesAccess() throws Exception {
        Provisional free = new Provisional(new JSONObject(NEWEST));
        Provisional locked = new Provisional(new JSONObject(NEWEST.replace("1005", "1004")));
        DownloadUtilities.startBackgroundDownloadService(app, locked, app.getResources().getDisplayMetrics());
        DownloadUtilities.startBackgroundDownloadService(app, free, app.getResources().getDisplayMetrics());
        waitForFull(free);
        assertFalse(CatalogID.doesCatalogExist(app, locked));
    }

    @Test
    public void newestDemoOfTheGivenCustomerOrOfTheRegion() throws Exception {
        assertEquals("demo/3002", DownloadUtilities.getNewestDemo(app, new Handler(Looper.getMainLooper()), "demo").getPayload());
        assertEquals("north/1005", DownloadUtilities.getNewestDemo(app, null, "").getPayload());
    }
}
