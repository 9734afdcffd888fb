/*
 * Stand-in for xUtils 2, which no reachable registry serves: only the members this app calls.
 * Fetches an image over HTTP off the main thread and shows it in the view on the main thread.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

	private static final String TAG = "BitmapUtils";

	public BitmapUtils(Context context) {
	}

	public void display(final ImageView view, final String url) {
		HttpUtils.POOL.execute(new Runnable() {

			@Override
			public void run() {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					HttpUtils.transfer(url, HttpRequest.HttpMethod.GET, out, new HttpHandler<Bitmap>(), null);
				} catch (IOException e) {
					Log.w(TAG, "display " + url, e);
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
}
