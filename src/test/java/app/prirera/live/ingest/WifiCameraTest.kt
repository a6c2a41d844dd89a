package app.prirera.live.ingest

import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import app.prirera.live.Booth
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The Wi-Fi camera job against the PTP/IP camera stand-in in stubs/, on this machine's loopback. */
@RunWith(RobolectricTestRunner::class)
class WifiCameraTest {

    @Test
    fun newShotsAndTabletShutterShotsArriveFromTheWifiCamera() {
        val card = Files.createTempDirectory("card").toFile()
        jpeg(File(card, "OLD_0001.JPG"))
        val java = File(System.getProperty("java.home"), "bin/java").path
        val camera = ProcessBuilder(java, "stubs/PtpIpCamera.java", card.path).redirectErrorStream(true)
            .redirectOutput(File("target/ptpip-camera.log")).start()
        try {
            awaitListening(PtpIp.PORT)
            joinWifi()
            val booth = Booth {
                it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort(), wifiCameraOn = true, wifiCameraHost = "127.0.0.1")
            }
            booth.openPage()
            val photos = booth.graph.photos.photos
            assertTrue(booth.until(30_000) { UsbCameraReceiver.logLines.value.any { "Card read: 1 photo(s)" in it } })

            jpeg(File(card, "DSC_0002.JPG"))
            assertTrue(booth.until(30_000) { photos.value.any { it.id.endsWith("_DSC_0002") } })

            assertTrue(booth.bridge.shutter())
            assertTrue(booth.until(30_000) { photos.value.any { it.id.endsWith("_CAP_0001") } })
            assertTrue(photos.value.none { "OLD_0001" in it.id })

            val usb = JSONObject(booth.bridge.status()).getJSONObject("usb")
            assertEquals("Wi-Fi", usb.getString("via"))
            assertEquals("Camera connected", usb.getString("wifi"))
            assertTrue(usb.getBoolean("shutter"))
            booth.stop()
            assertEquals(null, IngestService.status.value.wifiCamera)
        } finally {
            camera.destroy()
        }
    }

    /** A Wi-Fi network on the host, as the system reports one when the tablet joined the camera's Wi-Fi. */
    private fun joinWifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(42)
        @Suppress("DEPRECATION")
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
    }

    private fun awaitListening(port: Int) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(200)
        }
        error("The camera stand-in did not start")
    }

    private fun jpeg(f: File) {
        val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        val tmp = File(f.parentFile, ".${f.name}")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        tmp.renameTo(f)
    }
}
