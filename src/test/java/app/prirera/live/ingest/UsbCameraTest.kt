/*
 * Drives a Booth through plugging a USB camera, the permission prompt, importing photos, the
 * shutter and live view. A CameraStandIn process on the cable listens on the port given to
 * LoopbackUsbConnection. JUnit builds a new instance for every test, so each test gets its own
 * port, booth and page, and @After stops the booth. The checks read three things: the "usb" status
 * JSON, UsbCameraReceiver's log lines, and the ordered list of JS pushes.
 */
package app.prirera.live.ingest

import android.graphics.BitmapFactory
import app.prirera.live.Booth
import app.prirera.live.CameraStandIn
import app.prirera.live.LoopbackUsbConnection
import app.prirera.live.web.WebAppActivity.Companion.LIVE_PATH
import app.prirera.live.web.WebAppActivity.Companion.ORIGIN
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The USB camera job and live view, with the camera stand-in of stubs/ on the cable: the host's
 * plumbing is the loopback shadow of UsbDeviceConnection.
 */
@RunWith(RobolectricTestRunner::class)
class UsbCameraTest {
    /**
     * The loopback port is set before the booth is built and before the camera is started with the
     * same port.
     */
    private val port = Booth.freePort().also { LoopbackUsbConnection.port = it }
    private val booth = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort()) }
        .also { it.openPage(); it.bridge.ready() }
    private val photos = booth.graph.photos.photos

    @After fun stop() = booth.stop()

    private fun usb() = JSONObject(booth.bridge.status()).getJSONObject("usb")
    /**
     * The receiver's log is a shared flow, so a check can see lines written before it runs.
     */
    private fun logged(text: String) = UsbCameraReceiver.logLines.value.any { text in it }
    private fun arrived(name: String) = photos.value.any { it.id.endsWith("_$name") }
    /**
     * Returns the position in the push log, or -1 if there is none, so tests can compare the order
     * of pushes.
     */
    private fun pushed(kind: String, name: String) = booth.js.indexOfFirst { "__pmNative.$kind(" in it && name in it }
    /**
     * Asks the page's live-view path for a frame newer than the sequence number "after". A 204
     * means there is no frame; the !! asserts that a response came back.
     */
    private fun liveFrame(after: Long = 0) = booth.intercept("$ORIGIN$LIVE_PATH?after=$after", mainFrame = false)!!

    /** Plugged in, the permission given on the prompt, connected and the card read. */
    private fun connect() = booth.plugUsbCamera().also { device ->
        assertEquals("Tap OK on the USB permission prompt.", usb().getString("message"))
        booth.answerUsbPermission(device, granted = true)
        // The camera's card holds one photo, OLD_0001, before connecting. The tests later assert
        // that it is never imported.
        assertTrue(booth.until(30_000) { logged("Card read: 1 photo(s)") })
    }

    @Test
    fun newShotsAndTabletShutterShotsArriveOverTheCable() {
        CameraStandIn(port, "--usb").use { camera ->
            val device = connect()
            camera.shoot("DSC_0002.JPG")
            assertTrue(booth.until(30_000) { arrived("DSC_0002") && pushed("photo", "DSC_0002") >= 0 })
            // A shot taken from the tablet arrives under the name CAP_0001.
            assertTrue(booth.bridge.shutter())
            assertTrue(booth.until(30_000) { arrived("CAP_0001") })
            assertFalse(arrived("OLD_0001"))
            assertEquals(listOf("USB", "USB"), photos.value.map { it.source })

            // Pumping 2 s gives the booth time to push a fresh status to the page.
            booth.pump(2_000)
            val pushed = booth.pushes("status").last().getJSONObject("usb")
            assertEquals("USB", pushed.getString("via"))
            assertEquals("Stand-in PTP/IP Camera", pushed.getString("camera"))
            assertTrue(pushed.getBoolean("shutter"))

            // After unplugging, the camera entry is cleared and the message changes.
            booth.unplugUsbCamera(device)
            assertTrue(booth.until { usb().isNull("camera") })
            assertEquals("USB camera unplugged.", usb().getString("message"))
        }
    }

    @Test
    fun refusedPermissionConnectsNothing() {
        val device = booth.plugUsbCamera()
        booth.answerUsbPermission(device, granted = false)
        // The predicate is never true, so this waits 2 s to show that nothing connects after a
        // refusal.
        booth.until(2_000) { false }
        assertEquals("USB permission was not given. Unplug and plug the camera in again, then tap OK.", usb().getString("message"))
        assertTrue(usb().isNull("camera"))
        assertFalse(logged("Camera plugged in"))
    }

    @Test
    fun liveViewFromANikonGivesFramesAndShotsStillArrive() {
        CameraStandIn(port, "--usb", "--nikon").use { camera ->
            connect()
            assertTrue(logged("vendor 0x000A"))
            // Before live view is switched on, there is no frame to serve.
            assertEquals(204, liveFrame().statusCode)
            booth.bridge.liveView(true)
            assertTrue(booth.until { usb().getBoolean("liveOn") })
            assertTrue(usb().getBoolean("live"))

            val first = liveFrame()
            assertEquals(200, first.statusCode)
            assertEquals("image/jpeg", first.mimeType)
            // X-Seq numbers the frames. Asking with after=seq must give a later, different frame.
            val seq = first.responseHeaders["X-Seq"]!!.toLong()
            val bytes = first.data.readBytes()
            assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            val later = liveFrame(seq)
            assertEquals(200, later.statusCode)
            assertTrue(later.responseHeaders["X-Seq"]!!.toLong() > seq)
            assertFalse(bytes.contentEquals(later.data.readBytes()))

            // The page keeps asking for frames while the shot comes in between them.
            camera.shoot("DSC_0003.JPG")
            // Each poll asks for a frame, so the import has to run while live view is still being
            // read.
            assertTrue(booth.until(30_000) { liveFrame(); arrived("DSC_0003") && pushed("photo", "DSC_0003") >= 0 })
            // The "incoming" push must come before the "photo" push for the same shot.
            assertTrue(pushed("incoming", "DSC_0003") in 0 until pushed("photo", "DSC_0003"))
            assertTrue(usb().getBoolean("liveOn"))

            booth.bridge.liveView(false)
            assertTrue(booth.until { !usb().getBoolean("liveOn") })
            // With live view off, the endpoint goes back to 204.
            assertEquals(204, liveFrame().statusCode)
        }
    }
}
