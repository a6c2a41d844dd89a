/*
 * Exposes native actions to the page's JavaScript. Each annotated method first checks the
 * activity's pageIsOurs flag. It then calls the activity, the tethered camera receiver or the web
 * inbox, or decodes base64 payloads from the page into files for printing, saving or sharing.
 * JavaScript interface calls arrive off the main thread, so any work that touches views or starts
 * activities is posted through ui. Failures in the file methods are logged, shown as a toast and
 * reported to the page as false rather than thrown.
 */
package app.prirera.live.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import app.prirera.live.PrireraApp
import app.prirera.live.data.AppGraph
import app.prirera.live.ingest.UsbCameraReceiver
import app.prirera.live.print.Printer
import app.prirera.live.ui.SettingsActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * JavaScript bridge for the web page.  Every call only acts when the loaded
 * page is ours ([WebAppActivity.pageIsOurs]).
 */
class NativeBridge(private val activity: WebAppActivity) {

    /**
     * Resolved on every access rather than stored when the bridge is built.
     */
    private val graph: AppGraph get() = PrireraApp.graph
    /**
     * Also a getter, so the check reflects the page loaded at the moment of each call, not the
     * page present when the bridge was created.
     */
    private val trusted get() = activity.pageIsOurs

    /**
     * Posts the block to the main thread; the bridge method returns to JavaScript without waiting
     * for the block to run.
     */
    private fun ui(block: () -> Unit) = activity.runOnUiThread(block)

    private fun toast(text: String) = ui { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }

    /**
     * Answered even when the page check fails, so any loaded page can read it.
     */
    @JavascriptInterface fun version(): String = "1"

    /** Page signals it's running. */
    @JavascriptInterface fun ready() { if (trusted) ui { activity.onPageReady() } }

    /** Page acknowledges a web inbox item. */
    @JavascriptInterface fun ack(id: String) { if (trusted) graph.webInbox.ack(id) }

    /** Current state as JSON. */
    @JavascriptInterface fun status(): String =
        if (trusted) activity.statusJson().toString() else "{}"

    /** Turns the tethered camera's live view on or off. */
    @JavascriptInterface fun liveView(on: Boolean) {
        // When no receiver instance exists, the call does nothing.
        if (trusted) UsbCameraReceiver.instance?.setLive(on)
    }

    /** Fires the tethered camera's shutter.  Returns whether the trigger was issued. */
    @JavascriptInterface fun shutter(): Boolean =
        if (trusted) UsbCameraReceiver.instance?.shutter() == true else false

    /** Tell Native that full-resolution camera photos are needed.  No-op when not tethered. */
    @JavascriptInterface fun needFullPhotos() {
        if (trusted) UsbCameraReceiver.instance?.needFullPhotos()
    }

    /** Turns kiosk mode on or off. */
    @JavascriptInterface fun kiosk(on: Boolean) {
        if (trusted) ui { activity.setKiosk(on) }
    }

    /** Open native Settings ([SettingsActivity]). */
    @JavascriptInterface fun openSettings() {
        if (trusted) ui { activity.startActivity(Intent(activity, SettingsActivity::class.java)) }
    }

    /** Print one base64 JPEG sheet, optionally two-up. */
    @JavascriptInterface fun print(b64: String, jobName: String, twoUp: Boolean): Boolean {
        // Returns false without writing anything, so the page can tell the call was refused.
        if (!trusted) return false
        return try {
            // One fixed cache path is reused, so each print job overwrites the previous image;
            // mkdirs creates the print folder on first use.
            val f = File(activity.cacheDir, "print/print.jpg").apply { parentFile?.mkdirs() }
            // Malformed base64 throws IllegalArgumentException, which lands in the catch below and
            // returns false.
            f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            // Only the printing is posted to the main thread, so true means the file was written,
            // not that the job finished; a blank job name falls back to "Booth Hub".
            ui { Printer.print(activity, f, twoUp, jobName.ifBlank { "Booth Hub" }) }
            true
        } catch (e: Exception) {
            Log.e(TAG, "print failed", e)
            toast("Could not print: ${e.message}")
            false
        }
    }

    /** Save a file to Gallery (images) / Downloads (other). */
    @JavascriptInterface fun saveFile(b64: String, name: String, mime: String): Boolean {
        if (!trusted) return false
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Cleaned before use so a name from the page cannot add folders; see safeName.
            val safe = safeName(name)
            // A blank MIME type becomes a generic binary type, which save routes to Downloads
            // because it does not start with image/.
            val location = save(bytes, safe, mime.ifBlank { "application/octet-stream" })
            toast("Saved to $location")
            true
        } catch (e: Exception) {
            Log.e(TAG, "save failed", e)
            toast("Could not save the file.")
            false
        }
    }

    /** Share files and text through the system chooser. */
    @JavascriptInterface fun share(json: String): Boolean {
        if (!trusted) return false
        return try {
            val payload = JSONObject(json)
            val files = payload.optJSONArray("files") ?: JSONArray()
            val shareDir = File(activity.cacheDir, "share").apply { mkdirs() }
            // Emptied on every call so files from earlier shares do not pile up in the cache.
            shareDir.listFiles()?.forEach { it.delete() }
            val uris = ArrayList<Uri>()
            var mime = "*/*"
            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                // Names default to photo.jpg; two entries with the same cleaned name write one
                // file, so the later bytes win while both URIs are still added.
                val file = File(shareDir, safeName(item.optString("name", "photo.jpg")))
                file.writeBytes(Base64.decode(item.getString("b64"), Base64.DEFAULT))
                // The authority must match a FileProvider declared as the package name plus
                // ".files" whose paths cover the share folder, or getUriForFile throws.
                uris.add(FileProvider.getUriForFile(activity, "${activity.packageName}.files", file))
                if (index == 0) mime = item.optString("mime", "*/*") else if (mime != item.optString("mime")) mime = "*/*"
            }
            // Text and url are joined by a newline and blank ones are dropped; with neither, no
            // text extra is added.
            val text = listOf(payload.optString("text"), payload.optString("url"))
                .filter { it.isNotBlank() }.joinToString("\n")
            // Zero or one file uses ACTION_SEND; with zero files the type is text/plain and only
            // text goes out.
            val action = if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
            val send = Intent(action).setType(if (uris.isNotEmpty()) mime else "text/plain")
            if (uris.size > 1) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            else if (uris.size == 1) send.putExtra(Intent.EXTRA_STREAM, uris[0])
            if (text.isNotBlank()) send.putExtra(Intent.EXTRA_TEXT, text)
            payload.optString("title").takeIf { it.isNotBlank() }?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
            // Lets the chosen app read the FileProvider URIs.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser title falls back to "Share" when the payload has none.
            ui { activity.startActivity(Intent.createChooser(send, payload.optString("title").ifBlank { "Share" })) }
            true
        } catch (e: Exception) {
            Log.e(TAG, "share failed", e)
            toast("Could not share.")
            false
        }
    }

    /** Copies text to the clipboard. */
    @JavascriptInterface fun copyText(text: String): Boolean {
        if (!trusted) return false
        // Runs later on the main thread, so the method returns true before the clip is set, and
        // also when no clipboard service is returned.
        ui {
            activity.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Booth Hub", text))
        }
        return true
    }

    /** Only http(s) URLs are opened in an external app. */
    @JavascriptInterface fun openExternal(url: String) {
        if (trusted && (url.startsWith("https://") || url.startsWith("http://"))) {
            ui { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
        }
    }

    @Throws(IOException::class)
    private fun save(bytes: ByteArray, name: String, mime: String): String {
        // Routing depends only on the MIME prefix: image types go to Pictures/BoothHub/Prints, and
        // everything else goes to Downloads/BoothHub.
        val image = mime.startsWith("image/")
        // From Android 10 the file goes through MediaStore with a relative path; older versions
        // write into the app-specific external folder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (image)
                    "${Environment.DIRECTORY_PICTURES}/BoothHub/Prints"
                else "${Environment.DIRECTORY_DOWNLOADS}/BoothHub")
                // IS_PENDING hides the entry from other apps until the bytes are written and the
                // flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val collection = if (image) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val resolver = activity.contentResolver
            // error throws IllegalStateException, which saveFile catches like any other failure.
            val uri = resolver.insert(collection, values) ?: error("MediaStore refused the file")
            try {
                resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("Could not open the file")
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (error: Exception) {
                // A failed write deletes the half-made entry so no empty pending item is left
                // behind, then rethrows to saveFile.
                runCatching { resolver.delete(uri, null, null) }
                throw error
            }
            // A readable label for the toast, not a file path.
            return if (image) "Gallery · BoothHub/Prints" else "Downloads/BoothHub"
        }
        val root = activity.getExternalFilesDir(
            if (image) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS
        )
        val folder = File(root, "BoothHub").apply { mkdirs() }
        // An existing file with the same name is replaced.
        File(folder, name).writeBytes(bytes)
        return folder.path
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore and caps the length at 120 characters,
     * so "a/b:c.jpg" becomes "a_b_c.jpg"; a blank result becomes "booth-hub".
     */
    private fun safeName(name: String): String = name
        .replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120).ifBlank { "booth-hub" }

    companion object {
        private const val TAG = "NativeBridge"
    }
}
