/*
 * Forwards a tap on a gallery row to the ImageContainerParent, looking the tapped item up in the
 * adapter by the row's position.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/** Passes a tap on a gallery item to the parent. */
public class ImageContainerOnItemClickListener implements AdapterView.OnItemClickListener {

	private final ImageContainerParent parent;
	private final ImageContainerAdapter adapter;

	public ImageContainerOnItemClickListener(ImageContainerParent parent, ImageContainerAdapter adapter) {
		this.parent = parent;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The cast needs every adapter item to be an ImageContainer, or it throws
		// ClassCastException.
		parent.onItemClick((ImageContainer) adapter.getItem(position));
	}
}
