package com.fenvinor.android.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image into an ImageView.
 *
 */
public class ImageLoadTask extends BaseAsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;

	public ImageLoadTask(final ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(final String ... urls) {
		try {
			final InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
