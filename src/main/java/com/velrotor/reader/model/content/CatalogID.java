/*
 * Holds a catalog row from the database: the shared catalog data plus whether its download is Full
 * or Partial and a user-set star flag. Instance methods count the page files found on the device
 * for the current screen's image size. Static helpers look a catalog up by customer and catalog
 * number to tell whether it is stored and whether its download is incomplete.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;

/**
 * A catalog as the database stores it.
 */
public class CatalogID extends AbstractCatalogData {

	private final PartialContent partialContent;
	private boolean star;

	public CatalogID(String customer, int catalog, int version, String title, String published, int pages, int bytes,
			PartialContent partialContent, boolean star) {
		super(customer, catalog, version, title, published, pages, bytes);
		this.partialContent = partialContent;
		this.star = star;
	}

	public PartialContent getPartialContent() {
		return partialContent;
	}

	public boolean isStar() {
		return star;
	}

	public void setStar(boolean star) {
		this.star = star;
	}

	/** Page files of this catalog on the device. */
	public int getNumberOfDownloadedFiles(Context context) {
		// The image ID is read once, so every page is checked in the same folder.
		final String imageID = Screen.getImageID(context.getResources());
		int count = 0;
		for (int page = 1; page <= getPages(); page++) {
			if (checkPageExists(context, page, imageID)) {
				count++;
			}
		}
		return count;
	}

	/** The downloader stores one file per page. */
	public int getNumberOfFilesPerPage(Context context) {
		return 1;
	}

	public static boolean doesCatalogExist(Context context, AbstractCatalogData catalog) {
		return DatabaseHelper.getDatabaseHelper(context).getCatalog(catalog.getCustomer(), catalog.getCatalog()) != null;
	}

	/** The database has the catalog, but not fully downloaded. */
	public static boolean isPartialContent(Context context, AbstractCatalogData catalog) {
		final CatalogID catalogID = DatabaseHelper.getDatabaseHelper(context).getCatalog(catalog.getCustomer(), catalog.getCatalog());
		// A catalog missing from the database gives false here too, so callers need
		// doesCatalogExist to tell it apart from a fully downloaded one.
		return catalogID != null && catalogID.getPartialContent() != PartialContent.Full;
	}
}
