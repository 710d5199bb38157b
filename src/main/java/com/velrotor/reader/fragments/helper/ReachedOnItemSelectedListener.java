/*
 * Watches selection changes in a gallery and calls the parent's lastItemReached when the selected
 * position is the end of the list, taking position 0 as the end when the gallery runs reversed.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/** Tells the parent when the selection reaches the last item (the first when reversed). */
public class ReachedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	private final ImageContainerAdapter adapter;
	private final ImageContainerParent parent;
	private final boolean reverse;

	public ReachedOnItemSelectedListener(ImageContainerAdapter adapter, ImageContainerParent parent, boolean reverse) {
		this.adapter = adapter;
		this.parent = parent;
		this.reverse = reverse;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// With 5 items the trigger is position 4, or position 0 when reverse is set; it fires on
		// each selection of that position, not only the first.
		if (position == (reverse ? 0 : adapter.getCount() - 1)) {
			parent.lastItemReached((ImageContainer) adapter.getItem(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		// Nothing to do
	}
}
