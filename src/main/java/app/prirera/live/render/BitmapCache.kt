package app.prirera.live.render

import android.graphics.Bitmap
import android.util.LruCache

/** Decoded bitmaps kept in memory, bounded by their byte size; the least recently used go first. */
class BitmapCache(maxBytes: Int) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
}
