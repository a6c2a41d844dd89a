/*
 * Drives WebAppActivity through Booth: serving the app page offline, pushing status and photos to
 * it, and its JavaScript bridge for printing, saving, sharing, copying, opening links and
 * settings, plus the back button and permission requests. PrintRecorder replaces
 * PrintManager.print, recording each job name with the bitmap taken out of the adapter, and
 * returns no job; its list is static and so is cleared each time a test's booth is built. Bridge
 * calls only act for the app's own ORIGIN, which is why most tests call openPage first, and a test
 * loading a foreign page expects every call refused. started pops the next activity Robolectric
 * recorded as started, so each check consumes one.
 */
package app.prirera.live.web

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebView
import app.prirera.live.Booth
import app.prirera.live.ui.SettingsActivity
import app.prirera.live.web.WebAppActivity.Companion.ORIGIN
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** What the print framework is handed: job name and the bitmap inside PrintHelper's adapter. */
@Implements(PrintManager::class)
class PrintRecorder {
    /**
     * Returns no PrintJob; callers get null where a real manager would give a job.
     */
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attrs: PrintAttributes?): PrintJob? {
        // Reads the adapter's private mBitmap field by reflection; an adapter class without that
        // field makes this throw NoSuchFieldException.
        jobs += name to adapter.javaClass.getDeclaredField("mBitmap").apply { isAccessible = true }.get(adapter) as Bitmap
        return null
    }
    companion object { val jobs = ArrayList<Pair<String, Bitmap>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintRecorder::class])
class WebAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val booth = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort()) }
        .also { PrintRecorder.jobs.clear() }

    @After fun stop() = booth.stop()

    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip

    /** A JPEG, red on its left half and blue on its right. */
    private fun jpeg(w: Int, h: Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Fills blue, then paints red over x from 0 to w/2, so for 300 px the left 150 columns are
        // red.
        Canvas(bmp).apply { drawColor(Color.BLUE); drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = Color.RED }) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Loose thresholds, since JPEG compression shifts colours slightly.
     */
    private fun isRed(c: Int) = Color.red(c) > 200 && Color.blue(c) < 60

    @Test fun appPageServedOfflineAndGivenTheStatus() {
        val page = booth.openPage()!!
        // This header tells the built-in asset apart from a saved copy.
        assertEquals("built-in", page.responseHeaders["X-Prirera-Page"])
        // The page must be the asset file byte for byte, read from the module's source folder.
        assertArrayEquals(File("src/main/assets/web/index.html").readBytes(), page.data.readBytes())
        // A copy under filesDir/web takes over from the built-in asset and is marked "saved".
        File(booth.activity.filesDir, "web/index.html").apply { parentFile!!.mkdirs() }.writeText("<p>saved</p>")
        val saved = booth.intercept("$ORIGIN/app/")!!
        assertEquals("saved", saved.responseHeaders["X-Prirera-Page"])
        assertEquals("<p>saved</p>", saved.data.reader().readText())
        // Only main-frame requests for exactly ORIGIN/app/ are answered; another host, a deeper
        // path or a sub-frame get null and go to the network.
        assertNull(booth.intercept("https://other.example/app/"))
        assertNull(booth.intercept("$ORIGIN/app/settings"))
        assertNull(booth.intercept("$ORIGIN/app/", mainFrame = false))
        // The live frame URL answers 204 with no body in this setup.
        assertEquals(204, booth.intercept("$ORIGIN/__native/live.jpg")!!.statusCode)

        // ready pushes a status at once; after 2000 ms of pumping exactly one more has been
        // pushed.
        booth.bridge.ready()
        val ftp = booth.pushes("status").last().getJSONObject("ftp")
        assertTrue(ftp.getBoolean("on"))
        assertEquals(booth.graph.settings.current.ftpPort, ftp.getInt("port"))
        val before = booth.pushes("status").size
        booth.pump(2000)
        assertEquals(before + 1, booth.pushes("status").size)
    }

    @Test fun photoPushedServedAndResentUntilAcked() {
        booth.openPage(); booth.bridge.ready()
        // The upload goes through PhotoStore.submit like any transport's file, with "Wi-Fi" as its
        // source.
        val upload = File(booth.activity.cacheDir, "upload.tmp").apply { writeBytes(jpeg(320, 240)) }
        booth.graph.photos.submit(upload, "IMG_0001.JPG", "Wi-Fi")
        assertTrue(booth.until { booth.pushes("photo").isNotEmpty() })
        val photo = booth.pushes("photo").single()
        // The pushed url is a path and is served from ORIGIN; an unknown photo name gives 404.
        val served = booth.intercept(ORIGIN + photo.getString("url"))!!
        assertEquals(200, served.statusCode)
        assertEquals(320, BitmapFactory.decodeStream(served.data).width)
        assertEquals(404, booth.intercept("$ORIGIN/__native/photo/nothing.jpg")!!.statusCode)

        // Reloading the page and saying ready again pushes the unacked photo a second time.
        booth.openPage(); booth.bridge.ready()
        assertEquals(2, booth.pushes("photo").size)
        // After the photo's id is acked, a further reload pushes nothing new, so the count stays
        // at 2.
        booth.bridge.ack(photo.getString("id"))
        booth.openPage(); booth.bridge.ready(); booth.pump()
        assertEquals(2, booth.pushes("photo").size)
    }

    @Test fun printDoublesStripsAndTurnsLandscapeSheets() {
        booth.openPage()
        // Sends a JPEG as base64, pumps so the print runs, requires a true answer and returns the
        // latest recorded job.
        fun print(w: Int, h: Int, name: String = "") = booth.bridge.print(b64(jpeg(w, h)), name, true)
            .also { booth.pump() }.let { assertTrue(it); PrintRecorder.jobs.last() }
        // A 300x900 strip is printed twice side by side as 600x900: x 350 is in the red half of
        // the second copy and x 550 in its blue half.
        val (job, strip) = print(300, 900, "Strip 1")
        assertEquals("Strip 1" to (600 to 900), job to (strip.width to strip.height))
        assertTrue(isRed(strip.getPixel(350, 450)) && !isRed(strip.getPixel(550, 450)))
        // An empty name gives the default job name, and a 400x600 portrait photo is left at its
        // size.
        val (blank, photo) = print(400, 600)
        assertEquals("Booth Hub" to (400 to 600), blank to (photo.width to photo.height))
        // A 900x600 landscape sheet is turned to 600x900 so its red left half lands at the top:
        // red at y 100, not at y 800.
        val (_, landscape) = print(900, 600)
        assertEquals(600 to 900, landscape.width to landscape.height)
        assertTrue(isRed(landscape.getPixel(300, 100)) && !isRed(landscape.getPixel(300, 800)))
        // Input that is not base64 gives false and adds no job, leaving the three above.
        assertFalse(booth.bridge.print("*not base64*", "", false))
        assertEquals(3, PrintRecorder.jobs.size)
    }

    @Test fun saveGoesToGalleryOrDownloadsAndShareToAChooser() {
        booth.openPage()
        val resolver = booth.activity.contentResolver
        val image = jpeg(40, 40)
        val written = ByteArrayOutputStream()
        // The first gallery row is expected at the URI ending in /1; bytes the bridge writes there
        // are collected in written.
        shadowOf(resolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        assertTrue(booth.bridge.saveFile(b64(image), "print/1.jpg", "image/jpeg"))
        assertTrue(booth.bridge.saveFile(b64("%PDF".toByteArray()), "guide.pdf", "application/pdf"))
        // Destructures the first two inserts: the image went to the gallery, the PDF to Downloads.
        val (gallery, downloads) = shadowOf(resolver).insertStatements
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.uri)
        assertEquals("Pictures/BoothHub/Prints", gallery.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The slash in "print/1.jpg" becomes an underscore in the display name, with the file put
        // under the Prints folder.
        assertEquals("print_1.jpg", gallery.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(image, written.toByteArray())
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, downloads.uri)
        assertEquals("Download/BoothHub", downloads.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // Two files, each with name, base64 body and MIME type, sent as one JSON request with a
        // caption.
        val files = """[{"name":"a.jpg","b64":"${b64(image)}","mime":"image/jpeg"},{"name":"b.jpg","b64":"${b64(image)}","mime":"image/jpeg"}]"""
        assertTrue(booth.bridge.share("""{"files":$files,"text":"Our booth"}"""))
        booth.pump()
        val chooser = started()!!
        // Sharing opens a chooser wrapping a single SEND_MULTIPLE intent with both files and the
        // caption as text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("a.jpg", "b.jpg"), uris.map { it.lastPathSegment })
        // Files are copied to cacheDir/share and handed out as content URIs of the app's own file
        // authority, one per file name.
        assertTrue(uris.all { it.scheme == "content" && it.authority == "app.prirera.live.files" })
        assertArrayEquals(image, File(booth.activity.cacheDir, "share/b.jpg").readBytes())
        assertEquals("Our booth", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun copyOpenStatusAndSettingsFromOurPage() {
        // Clears activities started while the page loaded, so started sees only what the bridge
        // calls below start.
        booth.openPage(); booth.pump(); shadowOf(app).clearNextStartedActivities()
        assertTrue(booth.bridge.copyText("booth code 42"))
        assertEquals("booth code 42", clip()!!.getItemAt(0).text)
        // javascript: and file: links start nothing; an http link opens with ACTION_VIEW and its
        // exact URL.
        booth.bridge.openExternal("javascript:alert(1)")
        booth.bridge.openExternal("file:///etc/passwd")
        assertNull(started())
        booth.bridge.openExternal("http://localhost/help")
        assertEquals(Intent.ACTION_VIEW to "http://localhost/help", started()!!.let { it.action to it.dataString })
        assertEquals(booth.graph.settings.current.ftpPort, JSONObject(booth.bridge.status()).getJSONObject("ftp").getInt("port"))
        // openSettings starts SettingsActivity.
        booth.bridge.openSettings()
        assertEquals(SettingsActivity::class.java.name, started()!!.component!!.className)
    }

    @Test fun foreignPageGetsNothingFromTheBridge() {
        // With a page of another origin loaded, every bridge call must be refused.
        booth.openPage("https://evil.example/"); booth.pump(); shadowOf(app).clearNextStartedActivities()
        val bridge = booth.bridge
        val image = b64(jpeg(300, 900))
        assertFalse(bridge.print(image, "x", true))
        assertFalse(bridge.saveFile(image, "x.jpg", "image/jpeg"))
        assertFalse(bridge.share("""{"text":"x"}"""))
        assertFalse(bridge.copyText("x"))
        // status gives an empty JSON object rather than the booth's state.
        assertEquals("{}", bridge.status())
        bridge.openExternal("https://127.0.0.1/")
        bridge.openSettings()
        bridge.ready()
        // Even after 2500 ms of pumping there is no started activity, print job, MediaStore
        // insert, clip or status push.
        booth.pump(2500)
        assertNull(started())
        assertTrue(PrintRecorder.jobs.isEmpty() && shadowOf(booth.activity.contentResolver).insertStatements.isEmpty())
        assertNull(clip())
        assertTrue(booth.pushes("status").isEmpty())
    }

    @Test fun backButtonAsksThePageFirst() {
        booth.openPage()
        // Presses back, then answers the page's JavaScript check with answer; "true" means the
        // page handled it and the task stays, "false" moves the task to the back.
        fun back(answer: String): Boolean {
            booth.activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(booth.web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            return shadowOf(booth.activity).isTaskMovedToBack
        }
        assertFalse(back("true"))
        assertTrue(back("false"))
    }

    /**
     * Records as answer whether the request was granted, with which resources, or denied; "none"
     * means neither was called.
     */
    private class Request(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = "granted " + resources.joinToString() }
        override fun deny() { answer = "denied" }
    }

    @Test fun cameraOnlyForOurPage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        booth.openPage()
        val chrome = shadowOf(booth.web).webChromeClient
        fun ask(origin: String, vararg wanted: String) = Request(origin, *wanted).also { chrome.onPermissionRequest(it); booth.pump() }.answer
        // Only video capture from ORIGIN is granted; another origin, audio capture and MIDI sysex
        // are denied.
        assertEquals("granted $RESOURCE_VIDEO_CAPTURE", ask("$ORIGIN/", RESOURCE_VIDEO_CAPTURE))
        assertEquals("denied", ask("https://evil.example/", RESOURCE_VIDEO_CAPTURE))
        assertEquals("denied", ask("$ORIGIN/", RESOURCE_AUDIO_CAPTURE))
        assertEquals("denied", ask("$ORIGIN/", RESOURCE_MIDI_SYSEX))
        // Once a foreign page is loaded, even a request naming ORIGIN is denied, so the page
        // actually shown is checked too.
        booth.openPage("https://evil.example/")
        assertEquals("denied", ask("$ORIGIN/", RESOURCE_VIDEO_CAPTURE))
    }
}
