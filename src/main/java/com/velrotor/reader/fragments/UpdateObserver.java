package com.velrotor.reader.fragments;

/** Told about the gallery's selected item, off the main thread. */
public interface UpdateObserver {
	/**
	 * Runs off the main thread, so views must be changed through a handler.
	 */
	void update(Object selectedItem);
}
