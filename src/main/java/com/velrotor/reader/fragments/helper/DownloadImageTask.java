package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.velrotor.reader.model.network.URLHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image of a container, scaled when width or height is above 0, and reports it on the
 * handler's thread, or on the download thread when there is no handler.
 */
public class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {

	public interface Notify {
		/** bitmap is null when the image could not be read. */
		void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap);
	}

	private static final String TAG = DownloadImageTask.class.toString();

	private final Context context;
	private final Notify notify;
	private final ImageContainer container;
	private final int width;
	private final int height;
	private final Handler handler;

	public DownloadImageTask(Context context, Notify notify, ImageContainer container, int width, int height, Handler handler) {
		this.context = context;
		this.notify = notify;
		this.container = container;
		this.width = width;
		this.height = height;
		this.handler = handler;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		try {
			// The stream is closed in finally, even when decoding throws.
			InputStream stream = URLHelper.getInputStream(container.getImageUrl(context));
			try {
				// decodeStream returns null for unreadable data; scale passes null on, so the
				// callback gets null.
				bitmap = scale(BitmapFactory.decodeStream(stream));
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not read image of " + container, e);
		}
		final Bitmap result = bitmap;
		// Without a handler the callback runs on the download thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notify.isDoneDownloadingImage(container, result);
				}
			});
		} else {
			notify.isDoneDownloadingImage(container, result);
		}
		return result;
	}

	/** A size of 0 keeps the image's own; one given size keeps the aspect ratio. */
	private Bitmap scale(Bitmap bitmap) {
		// Both sizes 0 or less keep the image as it is.
		if (bitmap == null || (width <= 0 && height <= 0)) {
			return bitmap;
		}
		// Multiplied before dividing to keep precision: height 200 and a 400x800 source give w =
		// 400*200/800 = 100.
		int w = width > 0 ? width : bitmap.getWidth() * height / bitmap.getHeight();
		int h = height > 0 ? height : bitmap.getHeight() * width / bitmap.getWidth();
		// At least 1, since createScaledBitmap rejects 0; a very wide image with a small height
		// can round to 0.
		return Bitmap.createScaledBitmap(bitmap, Math.max(w, 1), Math.max(h, 1), true);
	}
}
