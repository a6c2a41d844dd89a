package app.prirera.live.ingest

import app.prirera.live.Booth
import app.prirera.live.CameraStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Wi-Fi camera job against the PTP/IP camera stand-in in stubs/, on this machine's loopback. */
@RunWith(RobolectricTestRunner::class)
class WifiCameraTest {

    @Test
    fun newShotsAndTabletShutterShotsArriveFromTheWifiCamera() {
        CameraStandIn(PtpIp.PORT).use { camera ->
            Booth.joinWifi()
            val booth = Booth {
                it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort(), wifiCameraOn = true, wifiCameraHost = "127.0.0.1")
            }
            booth.openPage()
            val photos = booth.graph.photos.photos
            // The card read is logged in UsbCameraReceiver's log even over Wi-Fi. One photo,
            // OLD_0001, is found and never imported.
            assertTrue(booth.until(30_000) { UsbCameraReceiver.logLines.value.any { "Card read: 1 photo(s)" in it } })

            camera.shoot("DSC_0002.JPG")
            assertTrue(booth.until(30_000) { photos.value.any { it.id.endsWith("_DSC_0002") } })

            assertTrue(booth.bridge.shutter())
            assertTrue(booth.until(30_000) { photos.value.any { it.id.endsWith("_CAP_0001") } })
            assertTrue(photos.value.none { "OLD_0001" in it.id })

            val usb = JSONObject(booth.bridge.status()).getJSONObject("usb")
            // The Wi-Fi connection is reported inside the same "usb" status object, with "via" set
            // to Wi-Fi.
            assertEquals("Wi-Fi", usb.getString("via"))
            assertEquals("Camera connected", usb.getString("wifi"))
            assertTrue(usb.getBoolean("shutter"))
            booth.stop()
            // Stopping the booth clears the service's Wi-Fi camera status.
            assertEquals(null, IngestService.status.value.wifiCamera)
        }
    }
}
