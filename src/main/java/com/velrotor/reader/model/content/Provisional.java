/*
 * Represents a catalog listed by the server, built from one JSON item, with its cover as the
 * gallery image. getProvisional fetches the listing for one customer and catalog and parses its
 * first item. The nested FrontPage pairs a Provisional with a page number and points its image at
 * the page file stored on the device for the current screen size.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog as the server lists it.
 */
public class Provisional extends AbstractCatalogData implements ImageContainer {

	/** From a server item: {"customer","catalog","version","title","published","pages","bytes"}. */
	public Provisional(JSONObject json) throws JSONException {
		super(json.getString("customer"), json.getInt("catalog"), json.getInt("version"), json.getString("title"),
				json.getString("published"), json.getInt("pages"), json.getInt("bytes"));
	}

	public static Provisional getProvisional(Context context, String customer, int catalog) throws IOException, JSONException {
		final String json = StreamHandling.getContent(URLHelper.getInputStream(context.getString(R.string.url_catalog, customer, catalog)));
		// Only the first element of items is used; an empty array makes getJSONObject throw
		// JSONException.
		return new Provisional(new JSONObject(json).getJSONArray("items").getJSONObject(0));
	}

	@Override
	public String getImageUrl(Context context) {
		return context.getString(R.string.url_cover, getCustomer(), getCatalog());
	}

	/**
	 * One page of a downloaded catalog; its image is the page file on the device.
	 */
	public static class FrontPage implements ImageContainer {
		private final Provisional provisional;
		private final int page;

		public FrontPage(Provisional provisional, int page) {
			this.provisional = provisional;
			this.page = page;
		}

		public Provisional getProvisional() {
			return provisional;
		}

		public int getPage() {
			return page;
		}

		@Override
		public String getTitle(Context context) {
			return provisional.getTitle(context);
		}

		@Override
		public String getImageUrl(Context context) {
			return "file://" + provisional.getPageFile(context, page, Screen.getImageID(context.getResources())).getAbsolutePath();
		}
	}
}
