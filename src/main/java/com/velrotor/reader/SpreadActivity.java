/*
 * Shows the pages of one catalog in a gallery, one FrontPage item for each page from 1 to
 * getPages(). StartSpreadActivity lets background code open the reader through a handler, and it
 * stops the caller's spinner first. Both entry points end in start, which puts the catalog, the
 * page and the article reference into the intent and may finish the caller. The requested page is
 * read in onCreate and selected once in onStart, with pages counted from 1.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: the pages of a downloaded catalog, read from the device.
 */
public class SpreadActivity extends AbstractServerActivity implements ImageContainerParent {

    private static final String PROVISIONAL_KEY = "com.velrotor.reader.provisional";
    private static final String PAGE_KEY = "com.velrotor.reader.page";
    private static final String ARTICLE_KEY = "com.velrotor.reader.article_ref_id";

    /**
     * The page to select, counted from 1; 0 means no selection is pending. It is set only on first
     * creation, so a recreated reader keeps the gallery's restored position.
     */
    private int startPage = 0;

    /**
     * Opens the reader from a background thread through the activity's handler.
     */
    public static class StartSpreadActivity implements Runnable {
        private final AbstractServerActivity activity;
        private final Provisional provisional;
        private final ActivityUtility.ActivityAction action;
        private final int page;
        private final String articleRefID;

        public StartSpreadActivity(AbstractServerActivity activity, Provisional provisional, ActivityUtility.ActivityAction action, int page, String articleRefID) {
            this.activity = activity;
            this.provisional = provisional;
            // A null action defaults to KEEP_RUNNING, which leaves the calling activity open.
            this.action = action != null ? action : ActivityUtility.ActivityAction.KEEP_RUNNING;
            this.page = page;
            this.articleRefID = articleRefID;
        }

        @Override
        public void run() {
            activity.setSpinnerState(false);
            start(activity, provisional, page, action, articleRefID);
        }
    }

    public static void startSpreadViewActivity(Activity activity, Provisional provisional, int page, ActivityUtility.ActivityAction action) {
        start(activity, provisional, page, action, null);
    }

    private static void start(Activity activity, Provisional provisional, int page, ActivityUtility.ActivityAction action, String articleRefID) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.putExtra(PROVISIONAL_KEY, provisional);
        intent.putExtra(PAGE_KEY, page);
        intent.putExtra(ARTICLE_KEY, articleRefID);
        activity.startActivity(intent);
        // The caller is finished only after the reader has been started, so pressing back in the
        // reader doesn't return to it.
        if (action == ActivityUtility.ActivityAction.FINISH) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_container);
        // The catalog must be present, because getTitle is called on it right away.
        Provisional provisional = (Provisional) ActivityUtility.get(this, savedInstanceState, PROVISIONAL_KEY);
        Compatibility.get().setupActionBar(this, provisional.getTitle(this));
        if (savedInstanceState == null) {
            List<Serializable> pages = new ArrayList<Serializable>();
            // Builds one item per page, from 1 to getPages(); with 0 pages the gallery is empty.
            for (int page = 1; page <= provisional.getPages(); page++) {
                pages.add(new Provisional.FrontPage(provisional, page));
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gallery_container, ImageGalleryFragment.newInstance(pages, 0, R.layout.spread_view_item, 0, 0, false, false))
                    .commit();
            // Defaults to page 1 when the intent carries no page.
            startPage = ActivityUtility.get(this, null, PAGE_KEY, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The gallery has its adapter once the activity has started; the page is selected once.
        if (startPage > 0) {
            ((ImageGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.gallery_container)).setSelection(startPage - 1);
            // The selection above turns the 1-based page into the gallery's 0-based index, so page
            // 3 selects item 2. Clearing the field stops a later onStart, such as on returning to
            // the reader, from jumping back to that page.
            startPage = 0;
        }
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
        // Ignore
    }

    @Override
    public void onItemClickAlternative(ImageContainer container) {
        // Ignore
    }

    @Override
    public void lastItemReached(ImageContainer container) {
        // Ignore
    }
}
