/*
 * Creates the app's storage directories under a single root when constructed.
 */
package app.prirera.live.data

import android.content.Context
import java.io.File

/** All filesystem locations the app reads/writes live here. */
class Storage(context: Context) {
    /**
     * Falls back to internal files when external storage is unavailable; mkdirs results are
     * ignored.
     */
    val root: File = File(context.getExternalFilesDir(null) ?: context.filesDir, "prirera").apply { mkdirs() }
    val inbox: File = dir("inbox")
    val photos: File = dir("photos")
    val thumbs: File = dir("thumbs")
    val renders: File = dir("renders")
    val templates: File = dir("templates")
    val sessionFile: File = File(root, "session.json")

    private fun dir(name: String) = File(root, name).apply { mkdirs() }
}
