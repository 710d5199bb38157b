package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Provisional;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** ImageGalleryFragment's public calls. */
public class GalleryTest extends DeviceSetup {

    private SpreadActivity host;
    private final List<ImageContainer> catalogs = new ArrayList<>();

    @Before
    public void host() throws Exception {
        for (int catalog = 1005; catalog > 1002; catalog--) {
            catalogs.add(new Provisional(new JSONObject(NEWEST.replace("1005", String.valueOf(catalog)))));
        }
        host = Robolectric.buildActivity(SpreadActivity.class, new Intent().putExtra("com.velrotor.reader.provisional", catalogs.get(0))).setup().get();
    }

    private ImageGalleryFragment show(List<Serializable> containers, boolean reverse) {
        ImageGalleryFragment gallery = ImageGalleryFragment.newInstance(containers, 0, 0, true, reverse);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.gallery_container, gallery).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return gallery;
    }

    @Test
    public void containersThatArentImageContainersAreSkippedWithoutLosingTheRest() {
        ImageGalleryFragment gallery = show(Arrays.<Serializable>asList(catalogs.get(0), "x", catalogs.get(1)), false);
        assertEquals(2, gallery.getAdapter().getCount());
        assertSame(catalogs.get(1), gallery.getContainer(1));
    }

    @Test
    public void addedContainersAreSelectedFromTheStartOrReversedFromTheEnd() {
        ImageGalleryFragment gallery = show(new ArrayList<Serializable>(), false);
        gallery.addImageContainers(catalogs, 2);
        AndroidHost.pump();
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(2, gallery.getSelectedItemPosition());
        assertSame(catalogs.get(2), gallery.getContainer(2));

        ImageGalleryFragment reversed = show(new ArrayList<Serializable>(), true);
        reversed.addImageContainers(catalogs);
        AndroidHost.pump();
        assertEquals(2, reversed.getSelectedItemPosition());
        reversed.addImageContainers(catalogs, 2);
        AndroidHost.pump();
        assertEquals(0, reversed.getSelectedItemPosition());
    }

    @Test
    public void observersAreToldOncePerChangeOfSelection() throws Exception {
        ImageGalleryFragment gallery = show(new ArrayList<Serializable>(), false);
        AtomicInteger updates = new AtomicInteger();
        List<Object> selected = new ArrayList<>();
        gallery.addUpdateObserver(item -> {
            selected.add(item);
            updates.incrementAndGet();
        });
        gallery.addImageContainers(catalogs);
        AndroidHost.waitFor("the first update", () -> updates.get() == 1);
        gallery.postUpdate();
        gallery.setSelection(1);
        AndroidHost.waitFor("the second update", () -> updates.get() == 2);
        Thread.sleep(200);
        AndroidHost.pump();
        assertEquals(Arrays.asList(catalogs.get(0), catalogs.get(1)), selected);
    }

    @Test
    public void sourceSizeScalesTheImages() throws Exception {
        ImageGalleryFragment gallery = show(new ArrayList<Serializable>(), false);
        gallery.setSourceSize(20, 30);
        gallery.addImageContainers(catalogs);
        AndroidHost.waitFor("the cover", () -> host.findViewById(R.id.kiosk_view_item_image) != null
                && ((ImageView) host.findViewById(R.id.kiosk_view_item_image)).getDrawable() != null);
        BitmapDrawable image = (BitmapDrawable) ((ImageView) host.findViewById(R.id.kiosk_view_item_image)).getDrawable();
        assertEquals(20, image.getBitmap().getWidth());
        assertEquals(30, image.getBitmap().getHeight());
    }
}
