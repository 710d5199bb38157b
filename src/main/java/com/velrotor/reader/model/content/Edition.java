/*
 * Builds a tree of editions from JSON, each node parsing its own fields and recursively building
 * its sub-editions, and exposes each node as a gallery item whose image URL is built from its id.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A region's edition, with its sub-editions: {"id","title","date":optional,"editions":[...optional]}.
 */
public class Edition implements ImageContainer {

	private final String id;
	private final String title;
	private final String date;
	private final ArrayList<Edition> editions = new ArrayList<Edition>();

	public Edition(JSONObject json) throws JSONException {
		id = json.getString("id");
		title = json.getString("title");
		// A missing date does not throw, unlike id and title, which throw JSONException when
		// absent.
		date = json.optString("date");
		final JSONArray array = json.optJSONArray("editions");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Recursive: a malformed child anywhere in the tree makes the whole constructor
				// throw.
				editions.add(new Edition(array.getJSONObject(i)));
			}
		}
	}

	public String getId() {
		return id;
	}

	@Override
	public String getTitle(Context context) {
		return title;
	}

	public String getDate() {
		return date;
	}

	public List<Edition> getEditions() {
		return editions;
	}

	public boolean hasSubFolders() {
		return !editions.isEmpty();
	}

	@Override
	public String getImageUrl(Context context) {
		return context.getString(R.string.url_edition_image, id);
	}
}
