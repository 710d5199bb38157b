package com.velrotor.reader.model.network;

/**
 * Called after a view has been laid out, to update what depends on it.
 */
public interface PostUpdater {
	/**
	 * Called once the layout has sizes; before layout, measured sizes are zero.
	 */
	void postUpdate();
}
