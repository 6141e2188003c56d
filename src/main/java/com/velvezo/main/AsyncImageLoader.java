/*
 * Loads bitmaps by URL for a text view or an image view. A cache hit returns the bitmap at once. A
 * miss returns null and starts a background thread, whose result is then passed to the caller's
 * callback on the main looper. The cache holds soft references, so the garbage collector may drop
 * bitmaps under memory pressure. Every read and write of the cache locks the loader instance.
 */
package com.velvezo.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvezo.function.comFunction;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 功能说明：异步加载网络图片，已加载的图片缓存在内存中
 */
public class AsyncImageLoader {
	private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private final Handler handler;

	public AsyncImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * 缓存中有图片时直接返回，否则返回null，后台加载完成后在主线程回调
	 */
	public Bitmap loadBitmapByUrl(final String imageUrl, final TextView textView,
			final ImageCallbackByUrl imageCallback) {
		// A soft reference that has been cleared counts as a miss, so a dropped bitmap is fetched
		// again.
		Bitmap bitmap = getCached(imageUrl);
		if (bitmap == null) {
			// The callback runs even when the download yields null, so callers see a failed load
			// as a null bitmap.
			load(imageUrl, new Loaded() {
				public void loaded(Bitmap b) {
					imageCallback.imageLoaded(b, textView);
				}
			});
		}
		return bitmap;
	}

	public Bitmap loadBitmapByUrl2(final String imageUrl, final ImageView imageView,
			final ImageCallbackByUrl2 imageCallback) {
		Bitmap bitmap = getCached(imageUrl);
		if (bitmap == null) {
			load(imageUrl, new Loaded() {
				public void loaded(Bitmap b) {
					imageCallback.imageLoaded(b, imageView);
				}
			});
		}
		return bitmap;
	}

	private synchronized Bitmap getCached(String imageUrl) {
		SoftReference<Bitmap> ref = imageCache.get(imageUrl);
		return ref == null ? null : ref.get();
	}

	private void load(final String imageUrl, final Loaded done) {
		new Thread(new Runnable() {
			public void run() {
				// Only non-null bitmaps are cached, but the main-thread callback is posted either
				// way.
				final Bitmap bitmap = comFunction.createBitmapByUrl(imageUrl);
				if (bitmap != null) {
					synchronized (AsyncImageLoader.this) {
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					}
				}
				handler.post(new Runnable() {
					public void run() {
						done.loaded(bitmap);
					}
				});
			}
		}).start();
	}

	private interface Loaded {
		void loaded(Bitmap bitmap);
	}

	public interface ImageCallbackByUrl {
		public void imageLoaded(Bitmap imageBitmap, TextView textView);
	}

	public interface ImageCallbackByUrl2 {
		public void imageLoaded(Bitmap imageBitmap, ImageView imageView);
	}
}
