package app.prirera.live.render

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File

/** Copies JPEGs into the shared photo collection, under Pictures/BoothHub/<album>. */
object GalleryExport {
    private const val TAG = "GalleryExport"

    /** A refused copy is logged, not thrown, so the photo or print itself is never lost. */
    fun save(context: Context, file: File, album: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/BoothHub/$album")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("MediaStore refused ${file.name}")
                try {
                    resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                        ?: error("Could not open ${file.name} in the gallery")
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                } catch (error: Exception) {
                    runCatching { resolver.delete(uri, null, null) }
                    throw error
                }
            } else {
                // Below Android 10 the copy goes to the app's own Pictures folder, which needs no permission.
                val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BoothHub/$album").apply { mkdirs() }
                file.copyTo(File(dir, file.name), overwrite = true)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Could not copy ${file.name} to the gallery", error)
        }
    }
}
