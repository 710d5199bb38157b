/*
 * Wraps a SQLite database with one catalogs table keyed by customer and catalog number, shared
 * through one process-wide instance. Reads turn a row back into a CatalogID. Inserts replace any
 * earlier row with the same key and reset it to Partial and unstarred, while the two updates
 * change only the star or the download state of an existing row, matched by the same WHERE clause.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.AbstractCatalogData.PartialContent;
import com.velrotor.reader.model.content.CatalogID;

/**
 * The catalogs stored on the device, one row per customer and catalog.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TABLE = "catalogs";
	/**
	 * Both placeholders are bound by args, which passes the catalog number as a string.
	 */
	private static final String WHERE = "customer = ? AND catalog = ?";

	private static DatabaseHelper instance;
	private final Context context;

	private DatabaseHelper(Context context) {
		super(context, "reader.db", null, 1);
		this.context = context;
	}

	/** One instance per process (a new one only when the application changes). */
	public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
		final Context applicationContext = context.getApplicationContext();
		// Keying the instance on the application context keeps one helper across activities; an
		// activity's own context is never stored.
		if (instance == null || instance.context != applicationContext) {
			instance = new DatabaseHelper(applicationContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (customer TEXT, catalog INTEGER, version INTEGER, title TEXT, published TEXT,"
				+ " pages INTEGER, bytes INTEGER, partial_content TEXT, star INTEGER, PRIMARY KEY (customer, catalog))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored catalog rows are lost and the table is
		// recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** The stored catalog, or null. */
	public CatalogID getCatalog(String customer, int catalog) {
		final Cursor cursor = getReadableDatabase().query(TABLE, null, WHERE, args(customer, catalog), null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// PartialContent.valueOf needs the stored text to be an enum name, as insertContainer
			// and setPartialContent write it; other text throws IllegalArgumentException.
			return new CatalogID(cursor.getString(cursor.getColumnIndexOrThrow("customer")),
					cursor.getInt(cursor.getColumnIndexOrThrow("catalog")),
					cursor.getInt(cursor.getColumnIndexOrThrow("version")),
					cursor.getString(cursor.getColumnIndexOrThrow("title")),
					cursor.getString(cursor.getColumnIndexOrThrow("published")),
					cursor.getInt(cursor.getColumnIndexOrThrow("pages")),
					cursor.getInt(cursor.getColumnIndexOrThrow("bytes")),
					PartialContent.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("partial_content"))),
					cursor.getInt(cursor.getColumnIndexOrThrow("star")) != 0);
		} finally {
			// Closing in finally releases the cursor on the null return and on any exception as
			// well.
			cursor.close();
		}
	}

	/** Inserts or replaces the catalog as Partial; returns the row id. */
	public long insertContainer(AbstractCatalogData data) {
		final ContentValues values = new ContentValues();
		values.put("customer", data.getCustomer());
		values.put("catalog", data.getCatalog());
		values.put("version", data.getVersion());
		values.put("title", data.getTitle(context));
		values.put("published", data.getPublished());
		values.put("pages", data.getPages());
		values.put("bytes", data.getBytes());
		// Replacing a row resets it to Partial and unstarred, so inserting an already downloaded
		// or starred catalog again clears both.
		values.put("partial_content", PartialContent.Partial.name());
		values.put("star", 0);
		return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateCatalogStarState(CatalogID catalogID) {
		final ContentValues values = new ContentValues();
		values.put("star", catalogID.isStar() ? 1 : 0);
		update(catalogID, values);
	}

	/** The downloader marks a catalog Full when all its pages are on the device. */
	public void setPartialContent(CatalogID catalogID, PartialContent partialContent) {
		final ContentValues values = new ContentValues();
		values.put("partial_content", partialContent.name());
		update(catalogID, values);
	}

	private void update(CatalogID catalogID, ContentValues values) {
		// A catalog with no row updates nothing and raises no error.
		getWritableDatabase().update(TABLE, values, WHERE, args(catalogID.getCustomer(), catalogID.getCatalog()));
	}

	private static String[] args(String customer, int catalog) {
		return new String[]{customer, String.valueOf(catalog)};
	}
}
