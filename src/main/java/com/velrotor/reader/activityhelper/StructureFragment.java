package com.velrotor.reader.activityhelper;

import android.os.Bundle;

import com.velrotor.reader.model.content.Edition;

/**
 * A fragment of the editions screen that shows one edition of the tree it is handed.
 */
public interface StructureFragment {
    void setFolder(Edition folder);

    /**
     * Called after setSavedInstanceState and setFolder.
     */
    void dataStructureChanged();

    void setSavedInstanceState(Bundle savedInstanceState);

    /**
     * yes is true for the positive button.
     */
    boolean handleDialogClick(String tag, boolean yes);
}
