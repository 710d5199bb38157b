package com.velrotor.reader.utilities;

import android.content.res.Resources;

public final class Screen {

    private Screen() {}

    /**
     * The page image size the device asks for: "large" from a smallest width of 600dp.
     */
    public static String getImageID(Resources resources) {
        return resources.getConfiguration().smallestScreenWidthDp >= 600 ? "large" : "small";
    }
}
