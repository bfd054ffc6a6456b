/*
 * Downloads and decodes the image at the first URL passed to execute on a background thread, then
 * sets it on the ImageView on the main thread. A failed download or an image that cannot be
 * decoded leaves the view's current image unchanged.
 */
package com.fenvinor.android.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Downloads an image into an ImageView. */
public class ImageLoadTask extends BaseAsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;

	public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String ... urls) {
		try (InputStream in = new URL(urls[0]).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
