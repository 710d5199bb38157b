/*
 * Lets the user walk the tree of editions read from res/raw/editions.json, one level per activity
 * instance. Each level takes its edition from the intent, or parses the whole file as the root,
 * and hands it to every StructureFragment in the layout. startNext either opens another level or,
 * for a kiosk, stores the edition's id as the customer prefix and opens the kiosk for that id.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velrotor.reader.activityhelper.StructureFragment;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editions: picks the region whose kiosk is shown, from the tree in res/raw/editions.json.
 */
public class StructureEditionActivity extends AbstractServerActivity {

    private static final String FOLDER_KEY = "com.velrotor.reader.model.content.folder";

    public enum Action {
        KIOSK,
        STRUCTURE
    }

    /**
     * Only "structure", in any letter case, gives STRUCTURE; any other text, null included, gives
     * KIOSK.
     */
    public static Action getAction(String action) {
        return "structure".equalsIgnoreCase(action) ? Action.STRUCTURE : Action.KIOSK;
    }

    public static void startNext(StructureEditionActivity activity, Edition folder, Action action) {
        Intent intent;
        if (action == Action.KIOSK) {
            // Committed before the kiosk starts, so this id is the stored customer prefix from
            // then on.
            activity.getSharedPreferences("reader_preferences", MODE_PRIVATE).edit().putString("customer_prefix", folder.getId()).commit();
            intent = KioskActivity.getKioskActivityIntent(activity, folder.getId(), false);
            // If a kiosk already exists in the task, the activities above it are cleared instead
            // of a new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(activity, StructureEditionActivity.class);
            intent.putExtra(FOLDER_KEY, folder);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.structure_edition_layout);
        Edition root = (Edition) ActivityUtility.get(this, null, FOLDER_KEY);
        // No edition in the extra means this is the top level, which is built from the raw file.
        if (root == null) {
            try {
                root = new Edition(new JSONObject(StreamHandling.getContent(getResources().openRawResource(R.raw.editions))));
            } catch (IOException | JSONException e) {
                // An unreadable or malformed editions file is treated as a configuration error and
                // ends the activity.
                throw new InvalidConfigurationException(e.getMessage());
            }
        }
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof StructureFragment) {
                // Embedded in the layout, not shown as dialogs; the support library can't tell
                // that from a <fragment> tag.
                ((DialogFragment) fragment).setShowsDialog(false);
                StructureFragment structureFragment = (StructureFragment) fragment;
                // The saved state is handed over before the folder is set and dataStructureChanged
                // is called, so the fragment already has it when it rebuilds.
                structureFragment.setSavedInstanceState(savedInstanceState);
                structureFragment.setFolder(root);
                structureFragment.dataStructureChanged();
            }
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
}
