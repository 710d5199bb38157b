package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.Screen;

import java.io.File;
import java.io.Serializable;

/**
 * The data of one catalog (an issue of a customer), and where its pages are stored on the device.
 */
public abstract class AbstractCatalogData implements Serializable {

	public enum PartialContent {Full, Partial}

	private final String customer;
	private final int catalog;
	private final int version;
	private final String title;
	/** yyyyMMdd */
	private final String published;
	private final int pages;
	private final int bytes;
	/** Keeps the token of the last authentication; not serialized. */
	private transient AuthenticateParser authenticateParser;

	protected AbstractCatalogData(String customer, int catalog, int version, String title, String published, int pages, int bytes) {
		this.customer = customer;
		this.catalog = catalog;
		this.version = version;
		this.title = title;
		this.published = published;
		this.pages = pages;
		this.bytes = bytes;
	}

	public String getCustomer() {
		return customer;
	}

	public int getCatalog() {
		return catalog;
	}

	public int getVersion() {
		return version;
	}

	public String getTitle(Context context) {
		return title;
	}

	public String getPublished() {
		return published;
	}

	public int getPages() {
		return pages;
	}

	public int getBytes() {
		return bytes;
	}

	/** "customer/catalog", as DownloadUtilities parses it. */
	public String getPayload() {
		// Also the key of DownloaderService's task map, so two catalogs of one customer are told
		// apart by number.
		return customer + "/" + catalog;
	}

	public void setAuthenticateParser(AuthenticateParser authenticateParser) {
		this.authenticateParser = authenticateParser;
	}

	/** files dir / catalogs / customer / catalog / imageID / page.png */
	public File getPageFile(Context context, int page, String imageID) {
		// Example: customer "abc", catalog 12, imageID "x", page 3 gives
		// files/catalogs/abc/12/x/3.png. Pages stored at another imageID are kept apart.
		return new File(context.getFilesDir(), "catalogs/" + customer + "/" + catalog + "/" + imageID + "/" + page + ".png");
	}

	public boolean checkPageExists(Context context, int page, String imageID) {
		return getPageFile(context, page, imageID).exists();
	}

	/** Every page is on the device, at the screen's image size. */
	public boolean checkPagesExists(Context context) {
		// imageID follows the current screen, so pages stored for another image size count as
		// missing.
		final String imageID = Screen.getImageID(context.getResources());
		// Pages run from 1 to pages inclusive. With pages 0 the loop is skipped and the result is
		// true.
		for (int page = 1; page <= pages; page++) {
			if (!checkPageExists(context, page, imageID)) {
				return false;
			}
		}
		return true;
	}
}
