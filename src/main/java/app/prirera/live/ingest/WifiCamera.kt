package app.prirera.live.ingest

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.Inet4Address
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.update

/**
 * Keeps trying to reach the camera over Wi-Fi. While the receiver isn't connected, it
 * dials the fixed host (or, if none is set, the Wi-Fi network's default gateway) through
 * the receiver and reports progress in the ingest status note.
 */
class WifiCamera(
    private val ctx: Context,
    private val receiver: UsbCameraReceiver,
    private val fixedHost: String,
) {
    /**
     * Written by stop() on the caller's thread and read by the loop thread, so it must be
     * volatile.
     */
    @Volatile private var running = true
    private var last = ""

    fun start() {
        thread(isDaemon = true, name = "wifi-camera") { loop() }
    }

    fun stop() {
        running = false
        IngestService.status.update { it.copy(wifiCamera = null) }
    }

    companion object {
        /** The first Wi-Fi network and its IPv4 default-gateway address.
         *  null = not on Wi-Fi. */
        @SuppressLint("MissingPermission")
        fun wifiNetwork(ctx: Context): Pair<Network, String?>? {
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
            for (n in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val gw = cm.getLinkProperties(n)?.routes
                    ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                    ?.gateway?.hostAddress
                // The first Wi-Fi network is returned even when it has no IPv4 default route; the
                // gateway is then null.
                return n to gw
            }
            return null
        }

        /** Stable 16-byte identity: a random GUID, persisted on first use and
         *  reused on every reconnect. */
        @Throws(IOException::class)
        fun guid(ctx: Context): ByteArray {
            val p = ctx.getSharedPreferences("wifi_camera", Context.MODE_PRIVATE)
            p.getString("guid", null)?.let { h ->
                return ByteArray(16) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            }
            val g = ByteArray(16).also { SecureRandom().nextBytes(it) }
            p.edit().putString("guid", g.joinToString("") { "%02x".format(it) }).apply()
            return g
        }
    }

    private fun loop() {
        val guid = guid(ctx)
        var fails = 0
        say("Looking for the camera on Wi-Fi…")
        while (running) {
            // Already connected: keep the link and check again later.
            if (receiver.connected) {
                say("Camera connected")
                fails = 0
                Thread.sleep(2000)
                continue
            }
            val net = wifiNetwork(ctx)
            // A non-blank fixed host always wins over the gateway.
            val host = fixedHost.trim().ifEmpty { net?.second ?: "" }
            if (net == null) {
                say("Join the camera's Wi-Fi on this tablet")
            } else if (host.isEmpty()) {
                say("Waiting for the camera's address…")
            } else {
                try {
                    receiver.connectWifi(host, guid, net.first)
                    say("Camera connected")
                    fails = 0
                } catch (e: Exception) {
                    fails++
                    say("No camera at $host yet. On the camera: Connect to smart device > Wi-Fi connection. (${e.message})")
                }
            }
            // After more than 10 failures in a row, retry every 6 s instead of 2.5 s; any
            // successful connect resets the count.
            Thread.sleep(if (fails > 10) 6000 else 2500)
        }
    }

    private fun say(msg: String) {
        // After stop() clears the note, a late message from the loop is dropped instead of
        // bringing it back. Repeats are skipped so the status isn't rewritten every cycle.
        if (!running || msg == last) return
        last = msg
        UsbCameraReceiver.log("Wi-Fi: $msg")
        IngestService.status.update { it.copy(wifiCamera = msg) }
    }
}
