package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/** Passes a long press on a gallery item to the parent as the alternative action. */
public class ImageContainerOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private final ImageContainerParent parent;
	private final ImageContainerAdapter adapter;

	public ImageContainerOnItemLongClickListener(ImageContainerParent parent, ImageContainerAdapter adapter) {
		this.parent = parent;
		this.adapter = adapter;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		parent.onItemClickAlternative((ImageContainer) adapter.getItem(position));
		// Returning true marks the long press as handled, so the list does not also run its
		// regular click.
		return true;
	}
}
