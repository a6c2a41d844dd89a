package app.prirera.live.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.prirera.live.render.GalleryExport
import app.prirera.live.render.ImageUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Single writer of the photo collection. Incoming files (any transport) are
 * queued and consumed sequentially on one coroutine, so "newest first" order is
 * also arrival order and ids are unique without locking.
 */
class PhotoStore(
    private val context: Context,
    private val storage: Storage,
    private val settings: Settings,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = Channel<Incoming>(Channel.UNLIMITED)
    private val byId = ConcurrentHashMap<String, Photo>()

    private val _photos = MutableStateFlow<List<Photo>>(emptyList())
    /** All photos this session, newest first. */
    val photos: StateFlow<List<Photo>> = _photos

    private val _received = MutableStateFlow(0)
    /** How many photos arrived this run. */
    val receivedThisRun: StateFlow<Int> = _received

    /** Fired once an incoming original is on disk, before its thumbnail is made. */
    @Volatile
    var onNewPhoto: ((Photo) -> Unit)? = null

    init {
        // Clear leftovers in the inbox from the last run.
        storage.inbox.listFiles()?.forEach { it.delete() }
        scope.launch {
            try {
                loadExisting()
            } catch (e: Exception) {
                Log.e(TAG, "Could not load existing photos", e)
            }
            // The queue is drained only after loadExisting returns, so files submitted during
            // startup wait in the channel. With a single consumer, the id checks and list updates
            // below never race each other.
            for (item in queue) {
                try {
                    process(item)
                } catch (t: Throwable) {
                    Log.e(TAG, "Failed to ingest ${item.name}", t)
                    item.tmp.delete()
                }
            }
        }
    }

    fun get(id: String): Photo? = byId[id]

    /** Call from a transport thread once `tmp` is fully written to disk. */
    fun submit(tmp: File, originalName: String, source: String) {
        // The channel is unbounded, so trySend never suspends or blocks the transport thread. Its
        // result is not checked.
        queue.trySend(Incoming(tmp, originalName, source))
    }

    private fun loadExisting() {
        val existing = storage.photos.listFiles { f -> f.isFile && f.extension.equals("jpg", true) }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
        val loaded = existing.map { f ->
            val id = f.nameWithoutExtension
            val thumb = File(storage.thumbs, "$id.jpg")
            if (!thumb.exists()) makeThumb(f, thumb)
            Photo(id, f, thumb, "earlier", f.lastModified())
        }
        loaded.forEach { byId[it.id] = it }
        // Append the loaded photos that are not already in the list.
        _photos.update { current -> current + loaded.filter { l -> current.none { it.id == l.id } } }
    }

    private fun process(item: Incoming) {
        val ext = item.name.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext != "jpg" && ext != "jpeg") {
            item.tmp.delete()
            Log.i(TAG, "Skipped ${item.name}: only JPEG is used")
            return
        }
        // Verify it decodes as an image before committing it.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(item.tmp.path, bounds)
        // With inJustDecodeBounds only the header is read. A file that cannot be decoded leaves
        // outWidth non-positive.
        if (bounds.outWidth <= 0) {
            item.tmp.delete()
            Log.w(TAG, "Skipped ${item.name}: not a readable JPEG")
            return
        }

        // Example: "IMG 0042.JPG" gives base "IMG_0042". Characters outside [A-Za-z0-9_-] become
        // "_" and the base is cut to 40 characters.
        val base = item.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        var id = "${stamp}_$base"
        var dest = File(storage.photos, "$id.jpg")
        var n = 1
        // The stamp has millisecond resolution, but an existing file still gets suffixes _1, _2
        // and so on until the name is free.
        while (dest.exists()) {
            id = "${stamp}_${base}_$n"
            dest = File(storage.photos, "$id.jpg")
            n++
        }
        // renameTo can fail, for example across filesystems. In that case the file is copied and
        // the temp file removed.
        if (!item.tmp.renameTo(dest)) {
            item.tmp.copyTo(dest, overwrite = true)
            item.tmp.delete()
        }

        val thumb = File(storage.thumbs, "$id.jpg")
        val photo = Photo(id, dest, thumb, item.source, System.currentTimeMillis())
        // The original is committed; notify before the thumbnail is generated.
        onNewPhoto?.invoke(photo)
        makeThumb(dest, thumb)
        byId[id] = photo
        _photos.update { listOf(photo) + it }
        _received.update { it + 1 }

        if (settings.current.saveOriginalsToGallery) {
            GalleryExport.save(context, dest, "Originals")
        }
    }

    private fun makeThumb(src: File, dst: File) {
        // If decoding returns null, no thumbnail is written, but the photo is still listed.
        val bmp = ImageUtils.decodeOriented(src, 480) ?: return
        FileOutputStream(dst).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
    }

    private class Incoming(val tmp: File, val name: String, val source: String)

    companion object { private const val TAG = "PhotoStore" }
}
