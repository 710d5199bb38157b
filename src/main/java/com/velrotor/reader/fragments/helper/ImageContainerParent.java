package com.velrotor.reader.fragments.helper;

/** Implemented by the activity that shows an image gallery. */
public interface ImageContainerParent {
	void onItemClick(ImageContainer imageContainer);

	void onItemClickAlternative(ImageContainer imageContainer);

	/**
	 * Called with the item at the end of the list, from ReachedOnItemSelectedListener.
	 */
	void lastItemReached(ImageContainer imageContainer);
}
