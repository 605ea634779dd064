// Stand-in for xUtils 2's BitmapUtils: display() fetches a picture through HttpUtils (so stub.server applies) on
// a background thread, decodes it and shows it on the main looper.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class BitmapUtils {

	public BitmapUtils(Context context) {
	}

	/** The image of an ImageView, the background of any other view; a null view or a failed fetch does nothing. */
	public void display(final View view, final String url) {
		if (view == null)
			return;
		Thread t = new Thread(new Runnable() {
			public void run() {
				final Bitmap bmp;
				try {
					byte[] b = HttpUtils.fetch(HttpMethod.GET, url, null);
					bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
				} catch (HttpException e) {
					return;
				}
				if (bmp == null)
					return;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (view instanceof ImageView)
							((ImageView) view).setImageBitmap(bmp);
						else
							view.setBackground(new BitmapDrawable(view.getResources(), bmp));
					}
				});
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
