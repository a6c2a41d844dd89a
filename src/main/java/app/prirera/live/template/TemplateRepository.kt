package app.prirera.live.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import app.prirera.live.data.Storage
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Owns the collection of photo-frame templates:
 *  - seeds the bundled designs,
 *  - imports custom PNG frames (transparent areas = photo slots),
 *  - deletes custom frames.
 *
 * Each template lives in its own directory under the storage's templates folder.
 */
class TemplateRepository(private val storage: Storage) {

    companion object {
        private const val TAG = "Templates"
        // Longest edge an imported design is scaled down to.
        private const val MAX_EDGE = 3600
    }

    private val _templates = MutableStateFlow<List<Template>>(emptyList())
    val templates: StateFlow<List<Template>> = _templates

    init {
        try {
            // A failure to seed the bundled designs is only logged, so the repository still loads
            // whatever templates are already on disk.
            BuiltInTemplates.ensure(storage.templates)
        } catch (e: Exception) {
            Log.e(TAG, "Could not create built-in templates", e)
        }
        reload()
    }

    fun reload() {
        // listFiles returns null when the folder is missing or unreadable; the list then becomes
        // empty.
        val loaded = storage.templates.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { load(it) }
            ?: emptyList()
        // Custom templates first, then built-ins; highest id first within each group.
        _templates.value = loaded.sortedWith(
            compareBy<Template> { it.builtIn }.thenByDescending { it.id }
        )
    }

    fun get(id: String?): Template? = _templates.value.firstOrNull { it.id == id }

    /**
     * Import a transparent-PNG frame from the picker. Detects its photo slots.
     * Returns the new template, or a user-readable failure.
     */
    fun importPng(context: Context, uri: Uri, name: String): kotlin.Result<Template> = runCatching {
        // ARGB_8888 keeps the alpha channel that slot detection reads.
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        // Both a null stream and an undecodable file end in this exception, which runCatching
        // returns as a failure.
        val full = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        } ?: throw IllegalArgumentException("Could not read that file. Pick a PNG image.")

        // Downscale very large designs once, to the cap.
        val working = if (maxOf(full.width, full.height) > MAX_EDGE) {
            // For example, a 7200x4800 design gives s = 0.5 and becomes 3600x2400.
            val s = MAX_EDGE.toFloat() / maxOf(full.width, full.height)
            val scaled = Bitmap.createScaledBitmap(
                full, (full.width * s).roundToInt(), (full.height * s).roundToInt(), true
            )
            // createScaledBitmap can return the same instance, and recycling it would destroy the
            // working bitmap.
            if (scaled !== full) full.recycle()
            scaled
        } else full

        // hasAlpha only reports whether the bitmap may carry alpha; slot detection below finds the
        // actual transparent windows.
        if (!working.hasAlpha()) {
            working.recycle()
            throw IllegalArgumentException(
                "This image has no transparent areas. Export it as PNG with transparent photo windows."
            )
        }

        val slots = SlotDetector.detect(working)
        if (slots.isEmpty()) {
            working.recycle()
            throw IllegalArgumentException(
                "No transparent photo windows found. Make each window fully transparent " +
                    "and bigger than about 1% of the design."
            )
        }

        // While ids keep the same digit count, newer imports sort first in reload's descending
        // order.
        val id = "t" + System.currentTimeMillis()
        val dir = File(storage.templates, id).apply { mkdirs() }
        // The overlay is written before template.json, and load skips any directory missing either
        // file.
        File(dir, "overlay.png").outputStream().use {
            working.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        val template = Template(
            id = id,
            name = name.ifBlank { "My template" },
            width = working.width,
            height = working.height,
            slots = slots,
            printLayout = Template.layoutFor(working.width, working.height),
            builtIn = false,
            dir = dir
        )
        // The bitmap is recycled only after its width and height are copied into the template.
        working.recycle()
        File(dir, "template.json").writeText(template.toJson().toString(2))
        reload()
        template
    }

    fun delete(t: Template) {
        // Bundled designs are never deleted.
        if (t.builtIn) return // bundled designs are permanent
        t.dir.deleteRecursively()
        reload()
    }

    /**
     * A missing file or malformed JSON skips only this directory, not the whole list.
     */
    private fun load(dir: File): Template? = try {
        val metaFile = File(dir, "template.json")
        if (!metaFile.exists() || !File(dir, "overlay.png").exists()) null
        else Template.fromJson(dir, JSONObject(metaFile.readText()))
    } catch (e: Exception) {
        Log.w(TAG, "Skipping broken template in ${dir.name}", e)
        null
    }
}
