/*
 * Displays one edition chosen from a root edition tree, either by its position among the root's
 * direct children or by id, showing its title and date and loading its image in the background.
 * Settings come from XML attributes read in onInflate, and the host then supplies the root through
 * setFolder or a saved edition through setSavedInstanceState. onCreateView builds the views and
 * fills them at once if an edition is already known; otherwise dataStructureChanged fills them
 * later. When the image arrives, isDoneDownloadingImage resizes the image view to the bitmap's
 * aspect ratio, and clicking the image hands the edition and action to
 * StructureEditionActivity.startNext. The activity is held through a SoftReference, so the click
 * and the image callback do nothing once it has been cleared.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.activityhelper.StructureFragment;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.lang.ref.SoftReference;

public class EditionFragment extends DialogFragment implements StructureFragment, DownloadImageTask.Notify {

	private static final String TAG = EditionFragment.class.toString();
	private ImageView imageView;
	private TextView titleView;
	private TextView dateView;
	private Context context;
	private Edition folder;
	private String folderId;
	private int index;
	private int layoutId;
	private int width;
	private StructureEditionActivity.Action action;
	private SoftReference<StructureEditionActivity> activitySoftReference;
	
	@Override
	public void onInflate(final Activity activity, AttributeSet attrs, Bundle savedInstanceState)
	{
		super.onInflate(activity, attrs, savedInstanceState);
		// The host must be a StructureEditionActivity, or this cast throws ClassCastException.
		StructureEditionActivity editionActivity = (StructureEditionActivity) activity;
		activitySoftReference = new SoftReference<StructureEditionActivity>(editionActivity);
		context = activity.getApplicationContext();
		// Screen width in pixels, passed on to DownloadImageTask.
		width = editionActivity.getDisplayMetrics().widthPixels;
		
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.EditionArguments);
        this.folderId = a.getString(R.styleable.EditionArguments_edition_folder_id);
        // Without the attributes, the layout falls back to single_edition_layout and the index to
        // -1, which marks it as unset so the id lookup is used.
        this.layoutId = a.getResourceId(R.styleable.EditionArguments_edition_layout, R.layout.single_edition_layout);
        this.action = StructureEditionActivity.getAction(a.getString(R.styleable.EditionArguments_edition_action));
        this.index = a.getInt(R.styleable.EditionArguments_edition_index, -1);
        a.recycle();
        
        // Can't have both index and editionFolder
        if (index >= 0 && folderId != null && folderId.length() > 0) {
        	throw new InvalidConfigurationException(context.getString(R.string.log_error_edition_fragment_setup, TAG));
        }
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This key must match the one read back in setSavedInstanceState.
		outState.putSerializable("com.velrotor.reader.model.content.edition", folder);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(layoutId, container, false);
        titleView = (TextView) v.findViewById(R.id.title);
        dateView = (TextView) v.findViewById(R.id.date);
        imageView = (ImageView) v.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            	StructureEditionActivity activity = activitySoftReference.get();
            	if (activity != null) {
            		StructureEditionActivity.startNext(activity, folder, action);
            	}
            }
        }); 
        // The views exist only from here on, so an edition restored or found before the view was
        // created is shown now.
        if (folder != null)
        {
        	dataStructureChanged();	
        }
        return v;
	}

	@Override
	public void setFolder(Edition folder) {
		// Cleared first, so a folder from saved state or an earlier call doesn't hide a failed lookup.
		this.folder = null;
		findFolder(folder);		
	}

	@Override
	public void dataStructureChanged() {
		// Set title and date
		if (folder != null)
		{
			if (titleView != null)
			{
				titleView.setText(folder.getTitle(context));
			}
			if (dateView != null)
			{
				dateView.setText(folder.getDate());
			}
			// Each call starts a new download task, even for an edition already shown.
			startDownload();
		}
	}

	@Override
	public void setSavedInstanceState(Bundle savedInstanceState) {
		// Returns null when the key is absent, and a missing saved edition leaves the current one
		// untouched.
		Edition savedEdition = (Edition)ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.model.content.edition");
		if (savedEdition != null)
		{
			this.folder = savedEdition;
		}		
	}

	/**
	 * Find the relevant folder, either by index or by folder id
	 * @param rootFolder
	 */
	private void findFolder(Edition rootFolder) {
		if (rootFolder != null) {
			if (this.index >= 0) {
				// If index is set - use that
				int count = 0;
				for (Edition f : rootFolder.getEditions()) {
					if (this.index == count) {
						folder = f;
						break;
					}
					count++;
				}
				if (folder == null) {
		        	Log.e(TAG, context.getString(R.string.log_error_edition_fragment_finding_folder_index, index));
		        }
			} else if (rootFolder.hasSubFolders()) {
				// Search sub-folders for id
				for (final Edition f : rootFolder.getEditions()) {
					// The search is depth-first: each child is compared, then its whole subtree is
					// searched before the next sibling, so a match under A wins over sibling B.
					if (f.getId().equals(folderId)) {
						folder = f;
						break;
					}
					// Recursion writes into the same field; a match deeper down ends the search.
					findFolder(f);
					if (folder != null) {
						break;
					}
				}
			}
		}		
	}

	@Override
	public boolean handleDialogClick(String tag, boolean yes) {
		// No dialog clicks are handled here, so false is always returned.
		return false;
	}

	private void startDownload(){
		// Passing this as the Notify target makes the task call isDoneDownloadingImage when it
		// finishes.
		DownloadImageTask task = new DownloadImageTask(context, this, folder, width, 0, null);
    	Compatibility.get().startTask(task);
	}
	
	@Override
	public void isDoneDownloadingImage(ImageContainer imageInfo, final Bitmap bitmap) {
		final AbstractServerActivity serverActivity = activitySoftReference.get();
	    if ((bitmap != null) && (imageView!= null) && (serverActivity != null)) {
	    	// Posted to the view itself, so its dimensions are read after a pending layout.
	    	imageView.post(new Runnable() {
				
				@Override
				public void run() {
					final float orgWidth = imageView.getWidth();
					final float orgHeight = imageView.getHeight();
					final float orgAspectRatio = orgWidth / orgHeight;
					// Download done on background, post back on main thread
					// Check sizes
					float width = bitmap.getWidth();
					float height = bitmap.getHeight();
					float aspect = width / height;
					// The view is shrunk to fit the bitmap's ratio: in a 400x300 view, a 200x300
					// bitmap (ratio 0.67) gives a 200x300 view, while an 800x400 bitmap (ratio 2)
					// gives a 400x200 view.
					if (aspect < orgAspectRatio) {
						imageView.getLayoutParams().width = (int)(orgHeight * aspect);
						imageView.getLayoutParams().height = (int)orgHeight;
					} else {
						imageView.getLayoutParams().width = (int)orgWidth;
						imageView.getLayoutParams().height=(int)(orgWidth / aspect);
					}
					// The bitmap is set as the view's background drawable, using the activity's
					// resources.
					Compatibility.get().setViewBackgroundDrawable(imageView, new BitmapDrawable(serverActivity.getResources(), bitmap));
				}
			});
	    	
	    }
		
	}

}
