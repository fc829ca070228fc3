// Stand-in for xUtils 2 BitmapUtils: loads an http URL or a file path off the main thread, no cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {
	// The last uri asked for each view, so a slower earlier load does not overwrite it.
	private static final Map<ImageView, String> LAST = new WeakHashMap<>();

	/**
	 * The context is ignored and nothing is cached, unlike xUtils' BitmapUtils, which keeps a
	 * memory and disk cache.
	 */
	public BitmapUtils(Context context) {
	}

	public void display(ImageView view, String uri) {
		Handler main = new Handler(Looper.getMainLooper());
		LAST.put(view, uri);
		HttpUtils.POOL.execute(() -> {
			try (InputStream in = uri.startsWith("/") ? new FileInputStream(uri) : open(uri)) {
				Bitmap bm = BitmapFactory.decodeStream(in);
				if (bm != null)
					main.post(() -> {
						if (uri.equals(LAST.get(view)))
							view.setImageBitmap(bm);
					});
			} catch (Exception e) {
			}
		});
	}

	private static InputStream open(String url) throws Exception {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		return c.getInputStream();
	}
}
