package app.prirera.live

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's USB plumbing (registered in robolectric.properties): each transfer of a
 * [UsbDeviceConnection] goes to the camera stand-in in its USB mode (stubs/PtpIpCamera.java --usb)
 * on loopback [port], one connection a pipe ('B' bulk, 'I' interrupt, 'C' one control request),
 * a transfer a frame [u32 length][bytes]. It carries bytes only; the camera answers.
 */
@Implements(UsbDeviceConnection::class)
class LoopbackUsbConnection {
    private var bulk: Pipe? = null
    private var interrupt: Pipe? = null

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean =
        runCatching { bulk = Pipe('B'); interrupt = Pipe('I') }.isSuccess

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean {
        close()
        return true
    }

    @Implementation
    fun close() {
        bulk?.close()
        interrupt?.close()
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val pipe = (if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) interrupt else bulk) ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) pipe.write(buffer, length)
        else pipe.read(buffer, length, timeout)
    }

    /** A request without a data stage: its setup packet out, the camera's s32 answer back. */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        runCatching {
            Pipe('C').use { control ->
                val setup = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(requestType.toByte())
                    .put(request.toByte()).putShort(value.toShort()).putShort(index.toShort()).putShort(length.toShort())
                control.write(setup.array(), 8)
                val answer = ByteArray(4)
                if (control.read(answer, 4, timeout) == 4) ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN).int else -1
            }
        }.getOrDefault(-1)

    /** One pipe: a loopback connection whose incoming transfers wait in a queue for the reads. */
    private class Pipe(name: Char) : Closeable {
        private val socket = Socket("127.0.0.1", port).apply { tcpNoDelay = true }
        private val output = DataOutputStream(socket.getOutputStream().buffered())
        private val transfers = LinkedBlockingQueue<ByteArray>()
        /** What a short read left of the current transfer. */
        private var rest: ByteBuffer? = null

        init {
            output.write(name.code)
            output.flush()
            thread(isDaemon = true, name = "usb-pipe-$name") {
                val input = DataInputStream(socket.getInputStream().buffered())
                try {
                    while (true) transfers.put(ByteArray(Integer.reverseBytes(input.readInt())).also { input.readFully(it) })
                } catch (e: IOException) {
                    transfers.put(CLOSED)
                }
            }
        }

        @Synchronized
        fun write(b: ByteArray, length: Int): Int = runCatching {
            output.writeInt(Integer.reverseBytes(length))
            output.write(b, 0, length)
            output.flush()
            length
        }.getOrDefault(-1)

        /** The next transfer, or as much of it as [length] takes; -1 on a timeout or a closed pipe. */
        fun read(b: ByteArray, length: Int, timeoutMs: Int): Int {
            val r = rest?.takeIf { it.hasRemaining() }
                ?: ByteBuffer.wrap(transfers.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1)
            if (r.array() === CLOSED) {
                transfers.put(CLOSED)
                return -1
            }
            val n = minOf(length, r.remaining())
            r.get(b, 0, n)
            rest = r
            return n
        }

        override fun close() = socket.close()
    }

    companion object {
        /** The stand-in's loopback port. */
        @Volatile
        var port = 15741
        private val CLOSED = ByteArray(0)

        /** A still-image-class camera with bulk-in, bulk-out and interrupt endpoints, as the host lists it. */
        fun camera(): UsbDevice {
            val ptp = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1).apply {
                setEndpoints(arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8),
                ))
            }
            val config = UsbConfiguration(1, "PTP", 0xC0, 1).apply { setInterfaces(arrayOf(ptp)) }
            return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in", "USB camera", "1.00",
                arrayOf(config), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        }
    }
}
