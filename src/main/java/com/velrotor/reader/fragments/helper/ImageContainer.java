package com.velrotor.reader.fragments.helper;

import android.content.Context;

import java.io.Serializable;

/** An item of a gallery: a title and the URL (http or file) of its image. */
public interface ImageContainer extends Serializable {
	/**
	 * Takes a Context so implementations can build the value from string resources.
	 */
	String getTitle(Context context);

	String getImageUrl(Context context);
}
