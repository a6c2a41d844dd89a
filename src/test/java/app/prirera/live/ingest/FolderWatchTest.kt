/*
 * Checks that the SnapBridge folder watch imports new photos and explains in its status when it is
 * off. Each test writes small JPEGs under a SnapBridge folder in DCIM or Pictures, starts a Booth
 * with the watch on, and reads the "folder" object from the bridge's status JSON. It then waits on
 * the photos flow. Permissions must be granted before start() because the status is read right
 * after the booth comes up.
 */
package app.prirera.live.ingest

import android.Manifest
import android.graphics.Bitmap
import android.os.Environment
import app.prirera.live.Booth
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SnapBridge folder watch, started by IngestService when it is on in Settings. */
@RunWith(RobolectricTestRunner::class)
class FolderWatchTest {
    /**
     * Writes a real 32x24 JPEG so the file decodes as an image. The SnapBridge subfolder is
     * created first, since it may not exist on a fresh emulated storage.
     */
    private fun shot(dir: String, name: String) =
        File(Environment.getExternalStoragePublicDirectory(dir), "SnapBridge/$name").apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

    /**
     * Grants go to the Robolectric application and stay for the rest of the test, so later boots
     * in the same test see them too.
     */
    private fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)

    /**
     * Both ports are fresh free ports so that test runs do not clash. The watch is switched on, as
     * the Settings screen would do, and the page is opened before the booth is returned.
     */
    private fun start() = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort(), watchFolderOn = true) }
        .also { it.openPage() }

    /**
     * The status is read fresh on each call, so two calls can observe a change in between.
     */
    private fun folderStatus(booth: Booth) = JSONObject(booth.bridge.status()).getJSONObject("folder")

    @Test
    fun newShotInWatchedFolderIsIngested() {
        // With full photo access the status is expected to report "ok" and the watch to be active.
        grant(Manifest.permission.READ_MEDIA_IMAGES)
        // This file exists before the watch starts. The test later expects exactly one photo,
        // which shows that files already present are not imported.
        shot(Environment.DIRECTORY_DCIM, "OLD_0001.JPG")
        val booth = start()
        try {
            assertEquals("SnapBridge folder: watching for new shots", folderStatus(booth).getString("text"))
            assertTrue(folderStatus(booth).getBoolean("ok"))
            // The new shot goes into Pictures while the old one sits in DCIM, so the watch must
            // cover both SnapBridge folders.
            shot(Environment.DIRECTORY_PICTURES, "DSC_0002.JPG")
            val photos = booth.graph.photos.photos
            assertTrue(booth.until { photos.value.isNotEmpty() })
            assertEquals(listOf("SnapBridge"), photos.value.map { it.source })
            // The photo id ends with "_" plus the file name without its extension; only the prefix
            // varies.
            assertTrue(photos.value.single().id.endsWith("_DSC_0002"))
        } finally { booth.stop() }
    }

    @Test
    fun statusSaysWhyWatchIsOff() {
        var booth = start()
        try {
            assertEquals("SnapBridge folder: photo access is off. Turn it on in Settings > SnapBridge.", folderStatus(booth).getString("text"))
            assertEquals(false, folderStatus(booth).getBoolean("ok"))
            shot(Environment.DIRECTORY_DCIM, "DSC_0003.JPG")
            // The predicate is never true, so this only waits the full 5 s to give a watcher time
            // to wrongly pick the file up.
            booth.until(5_000) { false }
            assertEquals(0, booth.graph.photos.photos.value.size)
        } finally { booth.stop() }

        // Partial, user-selected access still does not count as "ok", and the text differs from
        // the no-access case.
        grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        booth = start()
        try {
            assertTrue(folderStatus(booth).getString("text").startsWith("SnapBridge folder: only some photos are allowed."))
            assertEquals(false, folderStatus(booth).getBoolean("ok"))
        } finally { booth.stop() }
    }
}
