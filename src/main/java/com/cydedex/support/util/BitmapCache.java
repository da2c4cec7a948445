/*
 * Keeps one shared LRU cache of bitmaps keyed by string, with a budget of one twelfth of the
 * maximum heap, counted in kilobytes.
 */
package com.cydedex.support.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {
	private static BitmapCache instance = null;
	
	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	private BitmapCache(long maxSize) {
		super((int) maxSize / 1024);
	}

	public static BitmapCache getInstance() {
		if (null == instance) {
			instance = new BitmapCache(getMaxMemory() / 12);
		}
		return instance;
	}

	public Bitmap getBitmap(String key) {
		return get(key);
	}

	public void putBitmap(String key, Bitmap bmp) {
		put(key, bmp);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Counts in kilobytes to match the budget set in the constructor; a 1000-pixel-high bitmap
		// with 4000 row bytes counts as 3906.
		return value.getRowBytes() * value.getHeight() / 1024;
	}
}
