package app.prirera.live.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.prirera.live.data.Photo
import app.prirera.live.data.Storage
import app.prirera.live.render.ImageUtils
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Hands saved photos to the web app.
 *
 * [add] prepares a photo off the caller's thread and stages a message for it.
 * Staged messages are handed to the page when it [attach]es and whenever a new
 * photo is staged; only an [ack] removes them. Each message goes out once per
 * attached page.
 */
class WebInbox(storage: Storage) {

    private val dir = File(storage.root, "web").apply {
        mkdirs()
        listFiles()?.forEach { it.delete() }    // the inbox does not outlive the app
    }

    /**
     * One worker prepares photos in the order they were added.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "web-inbox").apply { isDaemon = true } }

    private val pending = LinkedHashMap<String, JSONObject>()   // staged, not yet acked by the page
    private val sent = HashSet<String>()                        // ids that went out to the current page
    private val files = ConcurrentHashMap<String, File>()       // id -> the file the page fetches
    private var deliver: ((JSONObject) -> Unit)? = null         // null = no page attached
    private val flushing = Any()                                // held by the flush that is delivering

    /** The page connected: everything staged but not acked is sent to it, in order. */
    fun attach(deliver: ((JSONObject) -> Unit)?) {
        synchronized(pending) {
            this.deliver = deliver
            // Forgetting what went out makes a newly attached page receive every unacked item
            // again, in staging order.
            sent.clear()
        }
        flush()
    }

    /** Stage a saved photo and hand over whatever is now deliverable, on the worker thread. */
    fun add(photo: Photo) {
        worker.execute {
            try {
                val t0 = System.currentTimeMillis()

                // Upright photos whose long edge is at most FAST_EDGE are served
                // as saved; anything else is re-encoded with a WEB_EDGE bound.
                val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(photo.file.path, info)
                val long = maxOf(info.outWidth, info.outHeight)
                val width: Int
                val height: Int
                // Both dimensions are -1 when the bounds cannot be read, so unreadable files take
                // the re-encode path.
                if (long in 1..FAST_EDGE && ImageUtils.orientationDegrees(photo.file) == 0) {
                    files[photo.id] = photo.file
                    width = info.outWidth
                    height = info.outHeight
                } else {
                    val out = File(dir, photo.id + ".jpg")
                    // If decoding fails, the photo is never staged and has no served file.
                    val bitmap = ImageUtils.decodeOriented(photo.file, WEB_EDGE) ?: return@execute
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    width = bitmap.width
                    height = bitmap.height
                    bitmap.recycle()
                    // The file is registered only after the JPEG is fully written, so [file] never
                    // returns a partly written one.
                    files[photo.id] = out
                }
                Log.i(TAG, "${photo.file.name} ready for the page in ${System.currentTimeMillis() - t0} ms (${width}x$height)")

                val item = JSONObject()
                    .put("id", photo.id)
                    .put("url", PATH + photo.id + ".jpg")
                    .put("name", photo.file.name.replace(STAMP, ""))
                    .put("source", photo.source)
                    .put("w", width).put("h", height)

                // Staging an id that is already pending replaces its item but keeps its place in
                // the order. If the current page already got that id, the new item is not sent to
                // it.
                synchronized(pending) { pending[photo.id] = item }
                flush()
            } catch (t: Throwable) {
                Log.e(TAG, "Could not prepare ${photo.id} for the web app", t)
            }
        }
    }

    /** The page has displayed this photo; it is not sent again. Unknown ids are ignored. */
    fun ack(id: String) {
        // The served file stays registered, so the page can still fetch it after acking.
        synchronized(pending) { pending.remove(id) }
    }

    /** The file the page asks for by name (with or without ".jpg"), or null if it is unknown or gone. */
    fun file(name: String): File? {
        return files[name.removeSuffix(".jpg")]?.takeIf(File::exists)
    }

    /** How many photos are staged and not yet acked by the page. */
    fun waiting(): Int = synchronized(pending) { pending.size }

    private fun flush(): Unit = synchronized(flushing) {
        val (sink, items) = synchronized(pending) {
            val sink = deliver ?: return                        // nobody is listening; items stay staged
            // Ids are marked sent under the pending lock but delivered after it is released, so
            // the callback never runs under it. Flushes run one at a time, so two of them never
            // hand over the same item and the page gets items in staging order.
            Pair(sink, pending.values.filter { it.getString("id") !in sent }.onEach { sent.add(it.getString("id")) })
        }
        items.forEach(sink)
    }

    companion object {
        const val FAST_EDGE = 3100
        const val PATH = "/__native/photo/"
        private const val TAG = "WebInbox"
        const val WEB_EDGE = 2400

        /** The timestamp prefix of saved file names, dropped from the name shown on the page. */
        private val STAMP = Regex("^\\d{8}_\\d{6}_\\d{3}_")
    }
}
