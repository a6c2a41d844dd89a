package app.prirera.live.share

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/** This device's addresses on the local network. */
object NetUtils {

    /** IPv4 addresses of the interfaces that are up and not loopback, as (interface name, address). */
    fun localIpv4(): List<Pair<String, String>> = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nif ->
                nif.inetAddresses.toList().filterIsInstance<Inet4Address>().mapNotNull { a -> a.hostAddress?.let { nif.name to it } }
            }
    } catch (e: SocketException) {
        emptyList()
    }

    /** The address for a share link: the Wi-Fi interface's when there is one; null when there is none. */
    fun bestIpv4(): String? {
        val all = localIpv4()
        return (all.firstOrNull { it.first.startsWith("wlan") } ?: all.firstOrNull())?.second
    }
}
