package com.dalvitra.share.fileinfo;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps kept by key (a file path), the least recently used dropped once they pass an
 * eighth of the heap.
 */
public class MemoryCache {

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
