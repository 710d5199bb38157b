package com.velrotor.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemLongClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ReachedOnItemSelectedListener;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.AdapterImageViewContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles the galleries for the Activity it is used in.
 * 
 * <b>Post:</b> No referenced to this fragment should be kept in the Activity. <br>
 * <b>PostCondition:</b> Call {@link ImageGalleryFragment#destroy()} on onDestroyView. <br>
 * <br>
 * <b>Rules concerning specifying arguments:</b> <br>
 * Layout Integer Resource id can be given <br>
 * If layout is not specified then value R.layout.image_gallery <br>
 * Width and Height of images can be specified <br>
 * If width and height is not specified then the device defaults applies <br>
 * 
 * <b>Activity should also implement the {@link ImageContainerParent} interface.</b>
 * 
 */
public final class ImageGalleryFragment extends DialogFragment implements PostUpdater {

	private static final String TAG = ImageGalleryFragment.class.toString();

	private Gallery gallery;
	private AdapterImageViewContainer primary;
	private final List<UpdateObserver> updateListeners = new CopyOnWriteArrayList<>();
	private ImageContainerAdapter adapter;
	private ImageContainerParent parent;
	private Handler handler = new Handler();
	private boolean reverse = false;
	private Object lastObjectSentToObservers = null;
	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	private int itemLayoutId = R.layout.kiosk_view_item;

	private View galleryTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		// Returns before reading arguments, so getArguments may be null only in this case; later
		// steps assume it is not.
		if (root == null) {
			// No container to attach to, so there is nothing to show.
			return null;
		}
		final Bundle arguments = getArguments();
		final Activity activity = getActivity();
		// The activity must implement ImageContainerParent, since it is handed to the adapter and
		// all listeners.
		if (!(activity instanceof ImageContainerParent)) {
			throw new IllegalArgumentException(
					getString(R.string.log_error_activity_not_image_container_parent));
		}

		parent = (ImageContainerParent) activity;
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// Inflate the view we need.
		int layout = arguments.getInt("com.velrotor.reader.layout_value", R.layout.image_gallery);

		itemLayoutId = arguments.getInt("com.velrotor.reader.item.layout_value", R.layout.kiosk_view_item);


		// Create the new view.
		View view = inflater.inflate(layout, root, false);
		// The layout must contain R.id.image_gallery as an AdapterImageViewContainer, otherwise
		// the cast or the null check below fails.
		primary = (AdapterImageViewContainer) view.findViewById(R.id.image_gallery);

		if (primary == null) {
			throw new IllegalArgumentException(getString(R.string.log_error_view_not_image_container_view));
		}

		final View galleryTitle = view.findViewById(R.id.gallery_title);
        // A title view that is absent or not a TextView is left untouched, and this.galleryTitle
        // stays null so later show/hide calls do nothing.
        if(galleryTitle instanceof TextView){
            if(arguments.getBoolean("com.velrotor.reader.show_title",true)){
                this.galleryTitle = galleryTitle;
                this.galleryTitle.setVisibility(View.VISIBLE);
                primary.setTitleView((TextView) this.galleryTitle);

			} else {
				galleryTitle.setVisibility(View.GONE);
			}
        }

		primary.setImageViewID(R.id.kiosk_view_item_image);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		// Defaults to false and 0 here; 0 for width or height means the images keep their original
		// size.
		reverse = ActivityUtility.get(null, arguments,
				"com.velrotor.reader.reverse_gallery", false);

		int width = ActivityUtility.get(null, arguments,
				"com.velrotor.reader.width", 0);

		int height = ActivityUtility.get(null, arguments,
				"com.velrotor.reader.height", 0);

		// Create the adapter for the gallery.
		List<ImageContainer> imageContainers = getImageContainers(getArguments());
		adapter = new ImageContainerAdapter(primary, parent, imageContainers,
				displayMetrics, width, height);
		adapter.setItemLayoutID(itemLayoutId);
		primary.setAdapter(adapter);

		if (reverse) {
			// Reversed galleries open on the last item; with an empty adapter this passes -1.
			this.setSelection(adapter.getCount() - 1);
		}

		// Registered after the adapter is set, so postUpdate can assume the adapter exists.
		primary.setPostUpdater(this);
		primary.setOnItemClickListener(new ImageContainerOnItemClickListener(parent,
				adapter));

		primary.setOnItemLongClickListener(new ImageContainerOnItemLongClickListener(
				parent, adapter));

		primary.setOnItemSelectedListener(new ReachedOnItemSelectedListener(
				adapter, parent, reverse));
	}

	@Override
	public void postUpdate() {
		if (primary != null) {
			int firstVisiblePosition = primary.getFirstVisiblePosition();
			int lastVisiblePosition = primary.getLastVisiblePosition();
			// This is one less than the count of visible children, hence the inclusive loop bound;
			// e.g. first 3 and last 5 gives 2, visiting children 0, 1 and 2.
			int numberOfVisibleView = lastVisiblePosition - firstVisiblePosition;

			for (int i = 0; i <= numberOfVisibleView; i++) {
				// Checked on every step because loading an image may end the window in which the
				// UI can be changed; remaining children are then left for a later postUpdate.
				if (!primary.canUpdateUI()) {
					break;
				}
				View child = primary.getChildAt(i);
				// Assumes every visible child was produced by the adapter, which sets this holder
				// as the tag; a null tag is skipped.
				ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) child.getTag();
				if (holder != null && !holder.imageLoaded) {
					adapter.loadImage(holder);
				}
			}

			if (primary.canUpdateUI()) {
				notifyObservers();
			}
		}
	}

	private void notifyObservers() {
		final Object selectedItem = getSelectedItem();
		// Only a change of selection is reported; repeated postUpdate calls on the same item send
		// nothing, and a null selection is never sent.
		if (selectedItem != null && !selectedItem.equals(lastObjectSentToObservers)) {
			lastObjectSentToObservers = selectedItem;

			// Observers run on a new background thread, so update must not touch views directly;
			// updateListeners is a copy-on-write list, as addUpdateObserver or destroy may change
			// it on the main thread meanwhile.
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (UpdateObserver listener : updateListeners) {
						listener.update(selectedItem);
					}
				}
			}).start();
		}
	}

	/**
	 * Clean operation so Fragment can be GC. Should be called in
	 * onDestroyView().
	 */
	public void destroy() {
		// Needs onActivityCreated to have run; before that adapter is null.
		adapter.destroy();
		updateListeners.clear();
	}

	/**
	 * Selects the item at the given position.
	 * 
	 * @param position
	 */
	public void setSelection(int position) {
		primary.setSelection(position);
	}

	public int getSelectedItemPosition() {
		return primary.getSelectedItemPosition();
	}

	public Object getSelectedItem() {
		return primary.getSelectedItem();
	}

	public Adapter getAdapter() {
		return primary.getAdapter();
	}

	/**
	 * Adds the given image containers to the gallery.
	 * 
	 * @param updatedImageContainers
	 */
	public void addImageContainers(final List<ImageContainer> updatedImageContainers,
			final int selectedPosition) {

		// Negative positions are clamped to 0, so the default overload selects the first item, or
		// the last one when reversed.
		final int position = selectedPosition > 0 ? selectedPosition : 0;
		// Posted to the handler created with the fragment, so the adapter and gallery are changed
		// on that thread even when called from elsewhere.
		handler.post(new Runnable() {

			@Override
			public void run() {
				adapter.updateImageContainers(updatedImageContainers, false);
				// The title is hidden with INVISIBLE, not GONE, so the layout keeps its space
				// while the list is empty.
				showHideGalleryTitle(updatedImageContainers.size() == 0);
				if (reverse) {
					// With reverse the list is shown last-first, so position counts from the end;
					// e.g. 10 items and position 2 selects index 7.
					primary.setSelection(adapter.getCount() - 1 - position);
				} else {
					primary.setSelection(position);
				}						 						 
				notifyObservers();
			}

			private void showHideGalleryTitle(boolean empty) {
				if (galleryTitle != null) {
					galleryTitle.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);					
				}
			}
		});

	}

	/**
	 * Adds the given image containers to the gallery.
	 * 
	 * @param updatedImageContainers
	 */
	public void addImageContainers(final List<ImageContainer> updatedImageContainers) {
		addImageContainers(updatedImageContainers, 0);
	}

	/**
	 * Call if you need to use other image sizes e.g. after a screen orientation
	 * change.
	 * 
	 * @param width
	 * @param height
	 */
	public void setSourceSize(int width, int height) {
		adapter.setSourceSize(width, height);
	}

	public void addUpdateObserver(UpdateObserver observer) {
		updateListeners.add(observer);
	}

	/**
	 * The result is cast without a check; it relies on the adapter holding only ImageContainer
	 * items.
	 */
	public ImageContainer getContainer(int position) {
		return (ImageContainer) adapter.getItem(position);
	}

	/**
	 * Creates a new instance with given specifications. R.layout.image_gallery is used to create a
	 * gallery view.
	 * 
	 * @param imageContainers
	 *            any {@link Serializable} that is not a {@link ImageContainer} is ignored
	 * @param width
	 *            0 for no overridden width, positive Integer to override the
	 *            images' original width
	 * @param height
	 *            0 for no overridden height, positive Integer to override the
	 *            images' original height
	 * @param showTitle
	 * @return
	 */
	public static ImageGalleryFragment newInstance(
			List<Serializable> imageContainers, int width, int height, boolean showTitle) {
		return newInstance(imageContainers, 0, 0, width, height, showTitle, false);
	}

	/**
	 * see {@link #newInstance(List, int, int, boolean)} for documentation.
	 * 
	 * @param imageContainers
	 * @param width
	 * @param height
	 * @param reverse
	 * @return
	 */
	public static ImageGalleryFragment newInstance(
			List<Serializable> imageContainers, int width, int height, boolean showTitle, boolean reverse) {
		return newInstance(imageContainers, 0, 0, width, height, showTitle, reverse);
	}

	/**
	 * see {@link #newInstance(List, int, int, boolean)} for documentation.
	 * 
	 * @param imageContainers
	 * @param layout
	 * @param width
	 * @param height
	 * @param reverse
	 * @return
	 */
	public static ImageGalleryFragment newInstance(
			List<Serializable> imageContainers, int layout, int itemLayoutId, int width, int height,
			boolean showTitle, boolean reverse) {
		ImageGalleryFragment imageGalleryFragment = new ImageGalleryFragment();
		Bundle args = new Bundle();

		putImageContainers(args, imageContainers);

		// Only positive ids are stored, so 0 leaves the default layout read in onCreateView.
		if (layout > 0) {
			args.putInt("com.velrotor.reader.layout_value", layout);
		}

		if (itemLayoutId > 0) {
			args.putInt("com.velrotor.reader.item.layout_value", itemLayoutId);
		}

		// Always stored, so 0 reaches onActivityCreated as "no override".
		args.putInt("com.velrotor.reader.width", width);
		args.putInt("com.velrotor.reader.height", height);
		args.putBoolean("com.velrotor.reader.show_title", showTitle);
		args.putBoolean("com.velrotor.reader.reverse_gallery", reverse);
		imageGalleryFragment.setArguments(args);
		return imageGalleryFragment;
	}

	/**
	 * Avoid passing a larger than Bundle size - TransactionTooLargeException
	 * may occur.
	 * 
	 * @param args
	 * @param imageContainers
	 * @throws NullPointerException
	 *             if {@code imageContainers} is null
	 * 
	 */
	private static void putImageContainers(Bundle args,
			List<Serializable> imageContainers) throws NullPointerException {
		// Fails at construction time rather than later in onActivityCreated, where a missing list
		// would silently read as empty.
		if (imageContainers == null) {
			throw new NullPointerException(
					"The given image containers are null");
		}

		int count = 0;
		for (int i = 0; i < imageContainers.size(); i++) {
			if (imageContainers.get(i) instanceof ImageContainer) {
				// Numbered without gaps, so a skipped entry doesn't end the list that
				// getImageContainers reads.
				args.putSerializable("com.velrotor.reader.image_container" + count++,
						imageContainers.get(i));
			}
		}
	}

	private static List<ImageContainer> getImageContainers(Bundle args) {
		List<ImageContainer> imageContainers = new ArrayList<>();
		int counter = 0;
		// Reading stops at the first missing index, the end of the list.
		while (args != null
				&& args.getSerializable("com.velrotor.reader.image_container"
						+ counter) != null) {
			imageContainers.add((ImageContainer) args
					.getSerializable("com.velrotor.reader.image_container" + counter));
			counter++;
		}
		return imageContainers;
	}
}
