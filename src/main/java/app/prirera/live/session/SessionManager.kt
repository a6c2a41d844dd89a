package app.prirera.live.session

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.prirera.live.data.Photo
import app.prirera.live.data.PhotoStore
import app.prirera.live.data.Settings
import app.prirera.live.data.Storage
import app.prirera.live.render.Compositor
import app.prirera.live.render.GalleryExport
import app.prirera.live.template.TemplateRepository
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * The owner of the print in progress.
 *
 * Photos that arrive while every slot is full are queued, never dropped, and
 * become available to the next print.
 */
class SessionManager(
    private val context: Context,
    private val storage: Storage,
    private val settings: Settings,
    private val templates: TemplateRepository,
    private val photos: PhotoStore
) {
    private var persistJob: Job? = null
    private val lock = Any()
    /**
     * SupervisorJob keeps one failed render or write from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Photos captured while every slot was already full. Oldest first. */
    private val _waiting = MutableStateFlow<List<String>>(emptyList())
    val waiting: StateFlow<List<String>> = _waiting

    /** Everything already printed, newest first. */
    private val _renders = MutableStateFlow(loadRenders())
    val renders: StateFlow<List<Render>> = _renders

    /** Fired whenever a print has been rendered and saved. */
    private val _finished = MutableSharedFlow<Render>(extraBufferCapacity = 8)
    val finished: SharedFlow<Render> = _finished

    // Restoring also reloads the waiting list, so this comes after it.
    private val _session = MutableStateFlow(restore() ?: blankSession(defaultTemplateId()))
    val session: StateFlow<Session> = _session

    // --- Photos ---------------------------------------------------------------

    /**
     * A photo arrived. Fill the next empty slot; when all are full, either start
     * the next print (if configured) or queue it.
     */
    fun onNewPhoto(photo: Photo) {
        // Only the state change happens under lock. The render is launched after the lock is
        // released so a slow render never blocks other edits.
        val toRender = synchronized(lock) {
            val s = _session.value
            val emptyIndex = s.fills.indexOfFirst { it.photoId == null }
            when {
                emptyIndex >= 0 -> {
                    _session.value = s.withFill(emptyIndex, SlotFill(photo.id))
                    null
                }
                // An empty fills list means no usable template; withFill(0) would have no slot to
                // fill, so the photo is queued.
                settings.current.autoNextWhenFull && s.fills.isNotEmpty() -> {
                    val next = blankSession(s.templateId).withFill(0, SlotFill(photo.id))
                    _session.value = next
                    s // render the finished print, not the one just opened
                }
                else -> {
                    _waiting.value = _waiting.value + photo.id
                    null
                }
            }
        }
        schedulePersist()
        toRender?.let { completed -> scope.launch { renderAndSave(completed) } }
    }

    // --- Editing the live session ---------------------------------------------

    fun assign(index: Int, photoId: String) = mutate {
        // Taking the photo off the queue keeps fillFromWaiting from placing it a second time.
        _waiting.value = _waiting.value - photoId
        it.withFill(index, SlotFill(photoId))
    }

    fun clear(index: Int) = mutate { it.withFill(index, SlotFill()) }

    fun clearAll() = mutate { s ->
        s.copy(fills = s.fills.map { SlotFill() })
    }

    fun swap(a: Int, b: Int) = mutate { s ->
        if (a !in s.fills.indices || b !in s.fills.indices) return@mutate s
        val next = s.fills.toMutableList()
        next[a] = s.fills[b]
        next[b] = s.fills[a]
        s.copy(fills = next)
    }

    fun nudge(index: Int, dx: Float, dy: Float) = mutate { s ->
        val fill = s.fills.getOrNull(index) ?: return@mutate s
        if (fill.photoId == null) return@mutate s
        s.withFill(
            index,
            fill.copy(
                ox = (fill.ox + dx).coerceIn(-1f, 1f),
                oy = (fill.oy + dy).coerceIn(-1f, 1f)
            )
        )
    }

    fun zoom(index: Int, factor: Float) = mutate { s ->
        val fill = s.fills.getOrNull(index) ?: return@mutate s
        // Zoom is clamped to 1..4. For example, 3 × 2 gives 4.
        s.withFill(index, fill.copy(zoom = (fill.zoom * factor).coerceIn(1f, 4f)))
    }

    fun resetAdjust(index: Int) = mutate { s ->
        val fill = s.fills.getOrNull(index) ?: return@mutate s
        s.withFill(index, SlotFill(fill.photoId))
    }

    /**
     * Fill every empty slot by repeating photos already on this print.
     */
    fun fillBlanksWithRepeats() = mutate { s ->
        val filledIds = s.fills.mapNotNull { it.photoId }
        if (filledIds.isEmpty()) return@mutate s
        var nextRepeat = 0
        s.copy(
            fills = s.fills.map { fill ->
                if (fill.photoId != null) fill else SlotFill(filledIds[nextRepeat++ % filledIds.size])
            }
        )
    }

    /**
     * Switch to another template. Filled photos are kept in order; if the new
     * sheet has fewer slots the extras go back to the waiting list instead of vanishing.
     */
    fun setTemplate(id: String) {
        val t = templates.get(id) ?: return
        // The choice is saved even when the session itself is left unchanged below.
        settings.update { it.copy(activeTemplateId = id) }
        synchronized(lock) {
            val s = _session.value
            // Nothing to do when the sheet and its slot count are unchanged.
            if (s.templateId == id && s.fills.size == t.slots.size) return
            // Photos are packed to the front in their old order, and their zoom and offsets are
            // not carried over.
            val kept = s.fills.mapNotNull { it.photoId }.take(t.slots.size)
            val overflow = s.fills.mapNotNull { it.photoId }.drop(t.slots.size)
            if (overflow.isNotEmpty()) {
                // Overflow goes ahead of the queue so those photos return first. For example, six
                // photos moved to a four-slot sheet send the last two to the front.
                _waiting.value = overflow + _waiting.value
            }
            val next = Session(
                id = s.id,
                templateId = id,
                fills = List(t.slots.size) { SlotFill(kept.getOrNull(it)) }
            )
            _session.value = fillFromWaiting(next)
        }
        schedulePersist()
    }

    // --- Finishing a print -----------------------------------------------------

    /**
     * Render the current session to the gallery and refill the slots from
     * whatever is waiting. Returns null if nothing is printable.
     */
    suspend fun finishCurrent(): Render? {
        val completed = synchronized(lock) {
            val s = _session.value
            // synchronized is inline, so this returns null from finishCurrent itself.
            if (s.filled == 0) return null
            _session.value = fillFromWaiting(blankSession(s.templateId))
            s
        }
        schedulePersist()
        return renderAndSave(completed)
    }

    // --- Internals ---------------------------------------------------------------

    private fun mutate(change: (Session) -> Session) {
        synchronized(lock) { _session.value = change(_session.value) }
        schedulePersist()
    }

    /** Pull queued photos (oldest first) into whatever slots are free. */
    private fun fillFromWaiting(s: Session): Session {
        // Reads and replaces _waiting without its own locking, so callers must hold lock; both
        // callers do.
        val queue = _waiting.value.toMutableList()
        val next = s.copy(fills = s.fills.map { fill ->
            if (fill.photoId != null || queue.isEmpty()) fill
            else SlotFill(queue.removeAt(0))
        })
        _waiting.value = queue
        return next
    }

    private fun defaultTemplateId(): String {
        val saved = settings.current.activeTemplateId
        if (saved != null && templates.get(saved) != null) return saved
        // With no templates this is "", which gives blankSession zero slots.
        return templates.templates.value.firstOrNull()?.id ?: ""
    }

    private fun blankSession(templateId: String): Session {
        val t = templates.get(templateId)
        // An unknown template yields a session with no slots.
        val n = t?.slots?.size ?: 0
        return Session(newId(), templateId, List(n) { SlotFill() })
    }

    private suspend fun renderAndSave(session: Session): Render? = withContext(Dispatchers.IO) {
        // Failures are logged and reported as null, never thrown.
        try {
            val template = templates.get(session.templateId) ?: return@withContext null
            val bitmap = Compositor.render(template, session.fills, photos::get, 1f, null)
            val file = File(storage.renders, "${session.id}.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            bitmap.recycle()
            GalleryExport.save(context, file, "Prints")

            val render = Render(session.id, file, System.currentTimeMillis())
            _renders.update { listOf(render) + it }
            // tryEmit never suspends. With no collector, or with eight events already buffered for
            // a slow one, the event is lost; renders still holds the print.
            _finished.tryEmit(render)
            render
        } catch (error: Throwable) {
            Log.e(TAG, "Could not save print ${session.id}", error)
            null
        }
    }

    /**
     * listFiles returns null when the directory can't be read, which becomes an empty list. The
     * render id is the file name.
     */
    private fun loadRenders(): List<Render> =
        storage.renders.listFiles { f -> f.isFile && f.extension == "jpg" }
            ?.sortedByDescending { it.lastModified() }
            ?.map { Render(it.nameWithoutExtension, it, it.lastModified()) }
            ?: emptyList()

    private fun schedulePersist() {
        // Debounced and off the main thread: nudging a slot fires this on every touch.
        synchronized(lock) {
            // Each call cancels the pending write, so a burst of edits writes once, 200 ms after
            // the last one. writeNow reads the state at that moment.
            persistJob?.cancel()
            persistJob = scope.launch {
                delay(200)
                writeNow()
            }
        }
    }

    private fun writeNow() {
        try {
            val s = _session.value
            val payload = JSONObject().apply {
                put("id", s.id)
                put("templateId", s.templateId)
                put("fills", JSONArray(s.fills.map { f ->
                    JSONObject().apply {
                        put("photoId", f.photoId ?: JSONObject.NULL)
                        put("zoom", f.zoom); put("ox", f.ox); put("oy", f.oy)
                    }
                }))
                put("waiting", JSONArray(_waiting.value))
            }
            // Write to a temp file first so a half-written file never replaces the session.
            val tmp = File(storage.root, "session.json.tmp")
            tmp.writeText(payload.toString())
            // If the rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(storage.sessionFile)) {
                storage.sessionFile.delete()
                tmp.renameTo(storage.sessionFile)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Could not save session", error)
        }
    }

    private fun restore(): Session? = try {
        if (!storage.sessionFile.exists()) null else {
            val json = JSONObject(storage.sessionFile.readText())
            // An unknown template ends the restore here, so the saved waiting list is dropped
            // along with the session and a blank session takes its place.
            val t = templates.get(json.getString("templateId")) ?: return null
            val arr = json.getJSONArray("fills")
            // Fills follow the template's current slot count. Extra saved entries are ignored, and
            // missing ones become empty slots.
            val fills = List(t.slots.size) { i ->
                if (i >= arr.length()) SlotFill() else {
                    val o = arr.getJSONObject(i)
                    SlotFill(
                        photoId = if (o.isNull("photoId")) null else o.getString("photoId"),
                        zoom = o.optDouble("zoom", 1.0).toFloat(),
                        ox = o.optDouble("ox", 0.0).toFloat(),
                        oy = o.optDouble("oy", 0.0).toFloat()
                    )
                }
            }
            val waitingArr = json.optJSONArray("waiting")
            _waiting.value = waitingArr?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
            Session(json.getString("id"), t.id, fills)
        }
    } catch (error: Exception) {
        Log.w(TAG, "Could not restore session", error)
        null
    }

    companion object {
        private const val TAG = "Sessions"

        /** Allowed id characters: no path separators, no dots. */
        val ID_REGEX = Regex("[A-Za-z0-9_-]{1,64}")

        private fun newId(): String {
            // The id is the timestamp plus four characters from a 32-symbol alphabet, 20
            // characters in all, and it matches ID_REGEX. Two ids made in the same second share
            // the tail with a chance of 1 in 1,048,576.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
            val tail = (1..4).map { alphabet.random() }.joinToString("")
            return "$stamp-$tail"
        }
    }
}
