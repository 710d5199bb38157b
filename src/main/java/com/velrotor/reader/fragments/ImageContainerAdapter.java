package com.velrotor.reader.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.view.AdapterImageViewContainer;
import com.velrotor.reader.view.GalleryViewItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter of an image gallery: one item layout per container, whose image is loaded on request
 * (loadImage) in the background.
 */
public class ImageContainerAdapter extends BaseAdapter implements DownloadImageTask.Notify {

	/** Tag of an item view. imageLoaded is set once its image load has started. */
	public static class ImageContainerHolder {
		public boolean imageLoaded = false;
		final ImageContainer container;
		final View view;

		ImageContainerHolder(ImageContainer container, View view) {
			this.container = container;
			this.view = view;
		}
	}

	private AdapterImageViewContainer adapterImageViewContainer;
	private ImageContainerParent parent;
	private final List<ImageContainer> imageContainers;
	/** Holders whose image is being loaded; only used on the main thread. */
	private final List<ImageContainerHolder> loading = new ArrayList<>();
	/**
	 * Download results are posted to the main thread, so loading is only touched there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int width;
	private int height;
	private int itemLayoutID = R.layout.kiosk_view_item;

	/** width and height 0 keep the images' own size. */
	public ImageContainerAdapter(AdapterImageViewContainer adapterImageViewContainer, ImageContainerParent parent,
			List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, int width, int height) {
		this.adapterImageViewContainer = adapterImageViewContainer;
		this.parent = parent;
		// A copy, so changes to the caller's list reach the adapter only through
		// updateImageContainers.
		this.imageContainers = new ArrayList<>(imageContainers);
		this.width = width;
		this.height = height;
	}

	public void setItemLayoutID(int itemLayoutID) {
		this.itemLayoutID = itemLayoutID;
	}

	public void setSourceSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int getCount() {
		return imageContainers.size();
	}

	@Override
	public Object getItem(int position) {
		return imageContainers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they don't stay the same when the containers are replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ImageContainer container = imageContainers.get(position);
		// Each call inflates a new view with a fresh holder whose imageLoaded is false.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayoutID, viewGroup, false);
		view.setTag(new ImageContainerHolder(container, view));
		GalleryViewItem item = (GalleryViewItem) view.findViewById(R.id.gallery_view_item);
		// Only layouts that contain a gallery_view_item get it set up.
		if (item != null) {
			item.setup(viewGroup.getContext(), container, parent);
		}
		return view;
	}

	/** Starts loading the holder's image; the result is set in isDoneDownloadingImage. */
	public void loadImage(ImageContainerHolder holder) {
		// Marked at once, before any result; reset only when loading fails.
		holder.imageLoaded = true;
		loading.add(holder);
		DownloadImageTask task = new DownloadImageTask(adapterImageViewContainer.getContext().getApplicationContext(),
				this, holder.container, width, height, handler);
		Compatibility.get().startTask(task);
	}

	@Override
	public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
		// Every pending holder of this container gets the result, compared by identity. After
		// destroy, loading is empty and results are dropped.
		for (Iterator<ImageContainerHolder> iterator = loading.iterator(); iterator.hasNext();) {
			ImageContainerHolder holder = iterator.next();
			if (holder.container == imageContainer) {
				iterator.remove();
				if (bitmap == null) {
					// Tried again on a later update
					holder.imageLoaded = false;
				} else {
					ImageView imageView = (ImageView) holder.view.findViewById(adapterImageViewContainer.getImageViewID());
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/** Replaces the containers, or adds them to the end when append is true. */
	public void updateImageContainers(List<ImageContainer> updatedImageContainers, boolean append) {
		if (!append) {
			// Without append the old containers are dropped first.
			imageContainers.clear();
		}
		imageContainers.addAll(updatedImageContainers);
		notifyDataSetChanged();
	}

	/** Drops pending results and the references to the gallery and its parent. */
	public void destroy() {
		// Removes results posted but not yet run, so no bitmap reaches a view after destroy.
		handler.removeCallbacksAndMessages(null);
		loading.clear();
		adapterImageViewContainer = null;
		parent = null;
	}
}
