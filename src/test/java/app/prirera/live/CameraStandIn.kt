package app.prirera.live

import android.graphics.Bitmap
import android.graphics.Color
import java.io.Closeable
import java.io.File
import java.net.Socket
import java.nio.file.Files

/**
 * The camera stand-in of stubs/ run as a process on this machine, given [options] (its mode and
 * port); its memory card is a new folder that holds one old shot, OLD_0001.JPG.
 */
class CameraStandIn(port: Int, vararg options: String) : Closeable {
    val card: File = Files.createTempDirectory("card").toFile().also { shoot(File(it, "OLD_0001.JPG")) }
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/PtpIpCamera.java",
        card.path, *options, "$port").redirectErrorStream(true).redirectOutput(File("target/camera-$port.log")).start()

    init {
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "The camera stand-in did not start" }
            Thread.sleep(200)
        }
    }

    /** A new shot on the card, as the camera writes it. */
    fun shoot(name: String) = shoot(File(card, name))

    private fun shoot(f: File) {
        val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        val tmp = File(f.parentFile, ".${f.name}")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        tmp.renameTo(f)
    }

    override fun close() = process.destroy()
}
