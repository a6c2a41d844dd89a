package app.prirera.live.ingest

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Watches the shared-storage folder that the phone's camera-transfer app (SnapBridge) saves its
 * shots into, under DCIM or Pictures, by a plain poll. Each JPEG that appears after [start] and has
 * stopped growing is copied whole into [inbox] under a temporary name and handed to [onFile] with
 * its own name, once.
 */
class FolderWatcher(
    private val context: Context,
    private val inbox: File,
    private val name: String,
    private val onFile: (tmp: File, fileName: String) -> Unit,
) {
    @Volatile private var running = false
    private var worker: Thread? = null

    fun start() {
        running = true
        // The shots already there are not new; taken here so that a file written right after
        // start() counts as new.
        val known = HashSet(jpegs())
        worker = thread(isDaemon = true, name = "folder-watch") {
            // Size at the last poll of each new file still being written.
            val growing = HashMap<File, Long>()
            try {
                while (running) {
                    for (f in jpegs()) {
                        if (f in known) continue
                        val size = f.length()
                        if (size > 0 && growing[f] == size) {
                            known += f
                            growing -= f
                            copy(f)
                        } else {
                            growing[f] = size
                        }
                    }
                    Thread.sleep(POLL_MS)
                }
            } catch (_: InterruptedException) {
                // stop() ends the wait.
            }
        }
    }

    fun stop() {
        running = false
        worker?.interrupt()
    }

    private fun jpegs(): List<File> =
        listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES)
            .map { File(Environment.getExternalStoragePublicDirectory(it), name) }
            .flatMap { dir ->
                dir.listFiles { f -> f.isFile && f.extension.lowercase(Locale.US) in JPEG_EXT }.orEmpty().toList()
            }

    private fun copy(f: File) {
        val tmp = File(inbox, "folder_${System.nanoTime()}.part")
        try {
            f.copyTo(tmp, overwrite = true)
            if (running) onFile(tmp, f.name) else tmp.delete()
        } catch (e: IOException) {
            tmp.delete()
            Log.w(TAG, "Could not copy ${f.name}", e)
        }
    }

    companion object {
        private const val TAG = "FolderWatcher"
        private const val POLL_MS = 2_000L
        private val JPEG_EXT = setOf("jpg", "jpeg")

        /** The permission that lets the app read the user's photos. */
        val permission: String
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE

        fun hasAccess(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /** From Android 14: the user allowed only selected photos, not all of them. */
        fun limitedOnly(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !hasAccess(context) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
                PackageManager.PERMISSION_GRANTED
    }
}
