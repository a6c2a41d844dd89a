package app.prirera.live.ingest

import java.io.IOException
import java.io.OutputStream

/**
 * One PTP request/response transaction over a physical transport (USB bulk pipes or PTP/IP over
 * Wi-Fi): one CmdRequest out, an optional data phase each way, and one terminal Response back.
 */
internal interface PtpTransport {
    /**
     * One full transaction. [out] (if non-null) goes out as the command's data phase.
     * With [sink] non-null the DataIn phase streams there and the returned [PtpUsb.Response.data]
     * is null; otherwise it is buffered and returned.
     */
    @Throws(IOException::class)
    fun transact(code: Int, vararg params: Int, out: ByteArray? = null,
                 sink: OutputStream? = null, timeoutMs: Int = 8_000): PtpUsb.Response

    /** Called after OpenSession succeeds so the transport can restart its transaction counter. */
    fun sessionOpened()

    /** Clears any stuck state on the link and returns a short user-readable note. */
    fun resetLink(): String

    /** Human-readable description of the link. */
    fun describe(): String

    /** Whether this wire has an event channel the owner can poll for captures done on the body. */
    val hasEventChannel: Boolean

    /**
     * Block waiting on the event channel for up to [timeoutMs] and return one parsed
     * [PtpEvent], or null on timeout / a non-event frame that has been answered and skipped.
     */
    @Throws(IOException::class)
    fun readEvent(timeoutMs: Int): PtpEvent?

    /** Tears the link down. */
    fun close()
}
