package app.prirera.live.ingest

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Network
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Bridge between the camera and the rest of the app: picks photos up over PTP
 * (USB cable or Wi-Fi), reports status, and forwards tablet commands (shutter, Live View).
 */
class UsbCameraReceiver(
    context: Context,
    private val tmpDir: File,
    private val onFile: (tmp: File, originalName: String, source: String) -> Unit,
) {
    /**
     * When the system returns no UsbManager, openDevice is skipped and connect reports that the
     * camera could not be opened.
     */
    private val usbManager = context.getSystemService(UsbManager::class.java)

    /**
     * The one active connection. disconnect clears it, and the worker's finally block clears it
     * only while it still points at that worker's Conn, so an ending worker does not clear a newer
     * connection.
     */
    @Volatile
    private var current: Conn? = null

    /** Until then downloads run whole instead of being sliced between live frames. */
    @Volatile
    private var urgentUntil = 0L

    /**
     * Publishes the most recently constructed receiver through the companion; a second receiver
     * replaces the reference.
     */
    init {
        instance = this
    }

    /** What the current connection is about. */
    private class Conn(
        val key: String,
        val via: String,
        val ptp: PtpTransport,
        val info: PtpDeviceInfo?,
        val name: String,
    ) {
        /**
         * Cleared by disconnect or when the worker ends. The worker loop, interruptLoop, sonyTx
         * retries and the download loops check it, so clearing it stops them at their next check,
         * not at once.
         */
        @Volatile
        var running = true
        /**
         * Shared between threads: values other than POKE are object handles from the event thread,
         * while POKE only wakes the worker from its 150 ms wait.
         */
        val hints = LinkedBlockingQueue<Int>()
        /**
         * Counts tablet shutter presses since the worker last looked; getAndSet(0) folds them into
         * one shoot call, so three taps before a pass give one shot.
         */
        val shutter = AtomicInteger()
        /** Photos in transfer, in arrival order. */
        val pending = ArrayList<Pending>()
        /**
         * Transfer rate fed to LiveScheduler.sliceBytes and updated after every slice in
         * downloadSlice.
         */
        var rate = LiveScheduler.START_RATE
        /**
         * Turns true once any event or hint has delivered a handle, which stretches the card poll
         * from 2.5 s to 20 s.
         */
        var eventsWork = false
        @Volatile
        var liveOn = false
        /**
         * Earliest time startLive is tried again: 4 s after a refusal, or 1.5 s after a Nikon ends
         * Live View on its own.
         */
        var liveRetryAt = 0L
        /**
         * Consecutive IOExceptions in the worker loop; reset after each clean pass, and the fourth
         * in a row ends the connection.
         */
        var failures = 0
        /**
         * Guidance shown in place of "Ready" after the card scan; set when a Sony lacks PC Remote
         * or its handshake fails.
         */
        var help: String? = null
        /** When a RAW file last arrived, to tell RAW-only from RAW + JPEG. */
        var rawAt = 0L
        /** When a JPEG last finished, to see whether the RAW file was a pair or the only file. */
        var lastJpegAt = 0L
        /** When a photo last came out of the camera. */
        var lastShotAt = 0L
        /** A failed PC Remote handshake leaves the Sony on the card-only path. */
        @Volatile
        var sonyFailed = false
        /**
         * True only for a camera offering the PC Remote operations whose handshake has not failed;
         * any other Sony is read from the card like a plain PTP camera.
         */
        val sony: Boolean get() = sonyRemote && !sonyFailed
        /** Ask the Sony for a new shot on the next pass, without waiting for the poll interval. */
        @Volatile
        var sonyHint = false
        /**
         * Time of the last Sony poll, compared with the interval chosen in sonyPoll.
         */
        var sonyLastPoll = 0L
        /** Whether the camera reports the "shots waiting" property at all. */
        var sonyCountKnown = false
        /** Until then a shot from the tablet shutter is expected. */
        var sonyWatchUntil = 0L
        var sonyProtocol = 0

        /**
         * Every brand check reads the parsed device info, so without device info all of them are
         * false and the camera gets no live view, no tablet shutter and the standard event path.
         */
        val nikon: Boolean get() = info?.isNikon == true
        val nikonEvents: Boolean get() = nikon && info?.supports(PtpUsb.OC_NIKON_CHECK_EVENT) == true
        val canon: Boolean get() = info?.isCanonEos == true
        val sonyRemote: Boolean get() = info?.isSonyRemote == true
        /**
         * A Sony needs a working PC Remote session; a Nikon needs both the start and the frame
         * operation; a Canon needs viewfinder data and SetPropEx, which is used to route the
         * viewfinder output to the host.
         */
        val liveSupported: Boolean get() = when {
            info?.isSony == true -> sony
            nikon -> info != null && info.supports(PtpUsb.OC_NIKON_START_LIVE_VIEW) &&
                info.supports(PtpUsb.OC_NIKON_GET_LIVE_VIEW_IMAGE)
            canon -> info != null && info.supports(PtpUsb.OC_CANON_EOS_GET_VIEWFINDER_DATA) &&
                info.supports(PtpUsb.OC_CANON_EOS_SET_PROP_EX)
            else -> false
        }
        /**
         * For a Sony only the PC Remote session counts. Any other camera qualifies through either
         * Nikon capture operation, a Canon release operation when it is a Canon, or the standard
         * InitiateCapture, the same set shoot chooses from.
         */
        val shutterSupported: Boolean get() = info != null && when {
            info.isSony -> sony
            else -> info.supports(PtpUsb.OC_NIKON_CAPTURE_REC_IN_MEDIA) || info.supports(PtpUsb.OC_NIKON_CAPTURE) ||
                canon && (info.supports(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE_ON) ||
                    info.supports(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE)) ||
                info.supports(PtpUsb.OC_INITIATE_CAPTURE)
        }

        /** Windowed read for this file, or null to read it whole. */
        fun partialOp(ram: Boolean): Int? {
            // Sony shots always come whole through the fixed shot handle.
            if (sony) return null
            // Objects in Canon camera memory can only be sliced with the Canon partial read; card
            // objects prefer the standard GetPartialObject and fall back to the Canon one. Null
            // makes downloadRest use GetObject and makes serviceDownloads treat the file as not
            // sliceable.
            return if (ram) {
                if (canon && info?.supports(PtpUsb.OC_CANON_EOS_GET_PARTIAL_OBJECT) == true)
                    PtpUsb.OC_CANON_EOS_GET_PARTIAL_OBJECT else null
            } else when {
                info?.supports(PtpUsb.OC_GET_PARTIAL_OBJECT) == true -> PtpUsb.OC_GET_PARTIAL_OBJECT
                canon && info?.supports(PtpUsb.OC_CANON_EOS_GET_PARTIAL_OBJECT) == true -> PtpUsb.OC_CANON_EOS_GET_PARTIAL_OBJECT
                else -> null
            }
        }
    }

    /** A photo moving from the camera to the tablet. */
    private class Pending(
        val handle: Int,
        val name: String,
        val size: Long,
        val tmp: File,
        val ghost: Boolean,
        val ram: Boolean = false,
    ) {
        /**
         * Bytes already written to tmp; each slice appends here, and downloadRest compares it with
         * size to see whether the file is complete.
         */
        var offset = 0L
        /**
         * Set when the Pending is created, so the "ms after the shot" in done's log counts from
         * the moment the shot was queued.
         */
        val since = System.currentTimeMillis()
    }

    val connected: Boolean get() = current != null

    /** Network path: the camera joined the same network and knows this tablet. */
    @Synchronized
    fun connectWifi(host: String, guid: ByteArray, network: Network?) {
        // Does nothing while any connection exists, whereas connect replaces the old one.
        // Exceptions from PtpIp.connect reach the caller.
        if (current != null) return
        val ptp = PtpIp.connect(host, guid, "Booth Hub", network)
        log("Wi-Fi camera found at $host: ${ptp.cameraName.ifBlank { "camera" }}")
        // When no session opens, the transport is closed and the caller gets an IOException;
        // status is not reported here.
        if (!open(ptp, "wifi:$host", "Wi-Fi", ptp.cameraName.ifBlank { "Wi-Fi camera" })) {
            ptp.close()
            throw IOException("The camera did not open a session")
        }
    }

    /** Cable path: the device arrived, try to open it. */
    @Synchronized
    fun connect(device: UsbDevice) {
        // The same device node again keeps the running connection; any other existing connection,
        // Wi-Fi included, is dropped first.
        if (current?.key == device.deviceName) return
        disconnect()
        val vendor = device.manufacturerName.orEmpty()
        val model = device.productName ?: device.deviceName
        // Both ids as four lowercase hex digits, e.g. vendor 0x1234 and product 0xab give
        // "1234:00ab".
        val usbId = String.format("%04x:%04x", device.vendorId, device.productId)
        log("Camera plugged in: $vendor $model (USB $usbId)")

        // Prefers the still-image interface; a device without one is tried on interface 0.
        val camIf = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }
            ?: device.getInterface(0) // no still-image interface: try the first one

        val conn = usbManager?.openDevice(device)
        if (conn == null) {
            report(null, "Could not open the USB camera. Unplug it and plug it in again.")
            return
        }
        // Passing true asks Android to detach any kernel driver bound to the interface before
        // claiming it.
        if (!conn.claimInterface(camIf, true)) {
            conn.close()
            report(null, "Another app is using the camera. Close other camera apps, then plug it in again.")
            return
        }
        // The PtpUsb constructor throws IOException for a device it cannot use; the interface is
        // released and the device closed before reporting.
        val ptp = try { PtpUsb(conn, camIf) } catch (e: IOException) {
            conn.releaseInterface(camIf); conn.close()
            report(null, "This USB device is not a PTP camera: ${e.message}")
            return
        }
        ptp.onNote = { log(it) }
        // The USB vendor id goes along so open can store it in the device info.
        if (!open(ptp, device.deviceName, "USB", device.productName ?: "USB camera", device.vendorId)) {
            ptp.close()
            report(null, "Camera did not respond. Turn the camera off and on, then plug it in again.")
        }
    }

    /**
     * Returns false without touching current when no session opens, leaving the caller to close
     * the transport; on success it publishes the Conn and starts the worker and, where needed, the
     * event thread.
     */
    private fun open(ptp: PtpTransport, key: String, via: String, fallbackName: String, usbVendor: Int = 0): Boolean {
        log("Link: ${ptp.describe()}")

        // Two attempts; the second one after resetting the link.
        var info: PtpDeviceInfo? = null
        var opened = false
        // Device info is read once; when the first attempt fails to read it, the second attempt
        // after the link reset tries again.
        for (attempt in 1..2) {
            if (attempt == 2) {
                // A failing resetLink is only logged, its message shown in place of the result,
                // and the 600 ms pause gives the link time to settle.
                val reset = runCatching { ptp.resetLink() }.getOrElse { it.message }
                log("Resetting the link and trying again ($reset)")
                Thread.sleep(600)
            }
            if (info == null) {
                info = try {
                    ptp.transact(PtpUsb.OC_GET_DEVICE_INFO, timeoutMs = 4_000).data?.let { PtpDeviceInfo.parse(it) }
                } catch (e: Exception) {
                    log("Device info failed: ${e.message}")
                    null
                }
            }
            try {
                // Session id 1.
                var open = ptp.transact(PtpUsb.OC_OPEN_SESSION, 1, timeoutMs = 4_000)
                // A camera still holding a session from an earlier connection answers
                // SessionAlreadyOpen; closing and reopening gives a fresh session, and if the
                // reopen also says already open that is accepted below.
                if (open.code == PtpUsb.RC_SESSION_ALREADY_OPEN) {
                    // Session already open: close it and open it again.
                    runCatching { ptp.transact(PtpUsb.OC_CLOSE_SESSION, timeoutMs = 2_000) }
                    open = ptp.transact(PtpUsb.OC_OPEN_SESSION, 1, timeoutMs = 4_000)
                }
                log("Open session: ${hex(open.code)}")
                if (open.ok || open.code == PtpUsb.RC_SESSION_ALREADY_OPEN) {
                    opened = true
                    break
                }
            } catch (e: Exception) {
                log("Open session failed: ${e.message}")
            }
        }
        if (!opened) return false
        ptp.sessionOpened()
        // The USB vendor id is kept beside the vendor extension id of the device info.
        if (info != null && usbVendor != 0) info = info.copy(usbVendorId = usbVendor)
        var model = info?.displayModel ?: ""
        // With brand "Nikon" and displayModel "D750" the name becomes "Nikon D750"; a model
        // already starting with the brand, ignoring case, stays as it is. Without info the string
        // is " ", which trims to blank, so fallbackName is used.
        if (info == null || !model.startsWith(info.brand, ignoreCase = true)) model = "${info?.brand ?: ""} $model"
        val name = model.trim().ifBlank { fallbackName }

        val conn = Conn(key, via, ptp, info, name)
        if (info != null) {
            val alias =
                if (info.isSony && info.displayModel != info.model) " (${info.model})" else ""
            // Only the log label; Nikons with the check-event operation and Canons are polled by
            // the worker, all others rely on the event channel or card polling.
            val events = when {
                !conn.nikonEvents && !conn.canon -> "standard events"
                else -> "camera events"
            }
            log("$name$alias · firmware ${info.version} · vendor ${hex(info.vendorId)} · " +
                "${info.operations.size} operations")
            log("${info.brand}: $events · live view: ${conn.liveSupported} · " +
                "tablet shutter: ${conn.shutterSupported} · event channel: ${ptp.hasEventChannel}")
        }
        // Set before the threads start so disconnect, shutter and setLive already see this
        // connection.
        current = conn
        report(name, "Connected. Reading the memory card…", conn)
        thread(name = "camera", isDaemon = true) { worker(conn) }
        // Nikon and Canon events over USB are read by the worker itself.
        if (ptp.hasEventChannel && (!conn.nikonEvents && !conn.canon || via == "Wi-Fi"))
            // Over Wi-Fi this thread runs even for Nikon and Canon, beside the worker's own event
            // polling; both feed the same known set, so a handle is imported once.
            thread(name = "camera-events", isDaemon = true) { interruptLoop(conn) }
        return true
    }

    @Synchronized
    fun disconnect() {
        // Only signals the worker; its finally block ends Live View, closes the session and the
        // transport, so the camera is released after this returns. report(null, null) clears the
        // status fields.
        val conn = current ?: return
        current = null
        conn.running = false
        conn.hints.offer(POKE) // wake the worker
        report(null, null)
    }

    /**
     * Matches by device node name, so an unplugged device other than the current one is ignored.
     */
    fun onDetached(device: UsbDevice) {
        if (current?.key == device.deviceName) {
            disconnect()
            log("Camera unplugged")
            report(null, "USB camera unplugged.")
        }
    }

    /**
     * liveWanted and liveTouch sit in the companion and apply to whatever connection is current.
     * liveFrame also refreshes liveTouch, so Live View stays on only while frames are asked for
     * within LIVE_IDLE_MS.
     */
    fun setLive(on: Boolean) {
        liveWanted = on
        if (on) liveTouch = System.currentTimeMillis()
        current?.hints?.offer(POKE) // wake the loop
    }

    /**
     * Returns false without a connection or shutter support; true means the press was queued for
     * the worker, not that a photo was taken.
     */
    fun shutter(): Boolean {
        val conn = current ?: return false
        if (!conn.shutterSupported) return false
        conn.shutter.incrementAndGet()
        conn.hints.offer(POKE)
        return true
    }

    private fun worker(conn: Conn) {
        try {
            // Brand handshakes run before the card scan; a Sony whose handshake fails leaves
            // conn.sony false, so the card is scanned below.
            if (conn.canon) canonStart(conn)
            if (conn.info?.isSony == true) sonyStart(conn)
            // Handles already seen: the card contents at start, then every imported handle, so
            // events and card polls reporting the same object import it once.
            val known = HashSet<Int>()
            val scanStart = System.currentTimeMillis()
            if (conn.sony) {
                log("Sony PC Remote: the memory card is not read; new shots come straight from camera memory")
            } else {
                // Photos already on the card are not new shots.
                allHandles(conn)?.let { known.addAll(it) }
                log("Card read: ${known.size} photo(s) already there, ignored (${System.currentTimeMillis() - scanStart} ms)")
            }
            report(conn.name, conn.help ?: "Ready. Take a photo to test.", conn)
            var lastEvents = 0L
            // Starting at now puts the first card poll one interval after the scan.
            var lastPoll = System.currentTimeMillis()
            val newHandles = ArrayList<Int>()

            while (conn.running) {
                val tick = System.currentTimeMillis()
                try {
                    // The shutter goes first so a press is not delayed by frames or downloads.
                    if (conn.shutter.getAndSet(0) > 0) shoot(conn)

                    // Live View only while the tablet keeps asking for frames.
                    val want = liveWanted && tick - liveTouch < LIVE_IDLE_MS && conn.liveSupported
                    // Refusals set liveRetryAt, so a camera that keeps refusing is asked again
                    // only every few seconds.
                    if (want && !conn.liveOn && tick >= conn.liveRetryAt) startLive(conn)
                    if (!want && conn.liveOn) stopLive(conn)

                    // Nikon events every 120 ms and Canon events every 150 ms; both share
                    // lastEvents.
                    if (conn.nikonEvents && tick - lastEvents >= 120) {
                        lastEvents = tick
                        val ev = conn.ptp.transact(PtpUsb.OC_NIKON_CHECK_EVENT)
                        if (ev.ok) for (e in PtpUsb.parseNikonEvents(ev.data)) onEvent(conn, e, newHandles)
                    }
                    if (conn.canon && tick - lastEvents >= 150) {
                        lastEvents = tick
                        canonEvents(conn, newHandles)
                    }
                    if (conn.sony) sonyPoll(conn, tick)
                    // Drains every queued hint; a real handle marks events as working.
                    while (true) {
                        val h = conn.hints.poll() ?: break
                        if (h != POKE) {
                            conn.eventsWork = true
                            newHandles.add(h)
                        }
                    }

                    // Card poll for shots the events did not report; rarer while events work.
                    if (!conn.sony && tick - lastPoll >= (if (conn.eventsWork) 20_000L else 2_500L)) {
                        lastPoll = tick
                        // Only handles missing from known are added; the loop below records them.
                        allHandles(conn)?.forEach { h -> if (h !in known) newHandles.add(h) }
                    }
                    // SDRAM_HANDLE skips the known check because the same placeholder stands for
                    // every new in-memory Nikon shot, so recording it would import only the first.
                    for (h in newHandles.distinct()) {
                        if (!conn.running) break
                        if (h != SDRAM_HANDLE && !known.add(h)) continue
                        importObject(conn, h)
                    }
                    newHandles.clear()

                    // No JPEG arrived after a RAW: the camera works in RAW-only mode.
                    if (conn.rawAt > 0 && tick - conn.rawAt > 4_000) {
                        // Example: a RAW at t and its JPEG finishing at t + 1 s leave lastJpegAt
                        // after rawAt and no warning; a RAW with no finished JPEG within 4 s shows
                        // the RAW-only message.
                        if (conn.lastJpegAt < conn.rawAt) {
                            report(conn.name, "The camera sent a RAW file only. Set Image quality to JPEG (or RAW + JPEG).", conn)
                        }
                        // Cleared so each RAW triggers at most one check.
                        conn.rawAt = 0
                    }

                    // During Live View each pass takes one frame, then lets the scheduler copy at
                    // most one slice or the whole queue. When idle the wait takes one hint and
                    // offers it back, so the next drain still sees it while the wait itself caps
                    // the loop at about one pass per 150 ms.
                    if (conn.liveOn) {
                        grabFrame(conn)
                        serviceDownloads(conn)
                    } else {
                        serviceDownloads(conn)
                        // While idle, wait for the events/shutter queue for a moment
                        conn.hints.poll(150, TimeUnit.MILLISECONDS)?.let { conn.hints.offer(it) }
                    }
                    // Any pass without IOException ends a failure streak.
                    conn.failures = 0
                } catch (e: IOException) {
                    conn.failures++
                    log("USB error (${conn.failures}): ${e.message}")
                    // Three errors in a row each get a 400 ms pause and another pass; the fourth
                    // ends the loop.
                    if (conn.failures < 4) { Thread.sleep(400); continue }
                    // Message chosen by link type.
                    report(null, if (conn.via == "USB") "USB camera connection lost. Unplug it and plug it in again."
                                 else "Wi-Fi camera connection lost. Reconnecting…")
                    break
                }
            }
        } catch (e: Throwable) {
            // Any other error, including from the brand handshakes, ends the worker with a status
            // message.
            Log.e(TAG, "USB camera thread stopped", e)
            log("Stopped: ${e.message}")
            report(null, "USB camera connection lost. Unplug it and plug it in again.")
        } finally {
            // Stops the event thread and any loops still checking running before cleanup.
            conn.running = false
            // A Sony gets no stop command; a Canon has its viewfinder routed back to the camera, a
            // Nikon gets End Live View, and a failure there does not stop the cleanup.
            if (conn.liveOn && !conn.sony) runCatching {
                if (conn.canon) conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_PROP_EX,
                    out = PtpUsb.canonPropEx(PtpUsb.DPC_CANON_EOS_EVF_OUTPUT_DEVICE, PtpUsb.CANON_EVF_CAMERA), timeoutMs = 2_000)
                else conn.ptp.transact(PtpUsb.OC_NIKON_END_LIVE_VIEW, timeoutMs = 2_000)
            }
            conn.liveOn = false
            // Clearing the frame leaves liveFrame callers waiting until a new connection produces
            // frames.
            setFrame(null)
            // Photos still in transfer will not arrive
            conn.pending.forEach {
                // Partial temp files are deleted, and photos already announced through onIncoming
                // are reported as failed.
                it.tmp.delete()
                if (it.ghost) onIncomingFailed?.invoke(it.name)
            }
            conn.pending.clear()
            // Close session and close transport are guarded separately so one failing does not
            // skip the other.
            runCatching { conn.ptp.transact(PtpUsb.OC_CLOSE_SESSION, timeoutMs = 2_000) }
            runCatching { conn.ptp.close() }
            // Identity check, so an old worker does not clear a newer connection.
            if (current === conn) current = null
        }
    }

    /**
     * A standard object event carries the handle; the Nikon in-memory event has none, so the
     * SDRAM_HANDLE placeholder is queued. Other codes are ignored.
     */
    private fun onEvent(conn: Conn, e: PtpEvent, newHandles: MutableList<Int>) {
        when (e.code) {
            PtpUsb.EC_OBJECT_ADDED -> { conn.eventsWork = true; newHandles.add(e.param); log("New shot on the camera (object ${hex(e.param)})") }
            PtpUsb.EC_NIKON_OBJECT_ADDED_IN_SDRAM -> { conn.eventsWork = true; newHandles.add(SDRAM_HANDLE); log("New shot in camera memory") }
        }
    }

    // ---- Canon EOS ----

    /** Remote and event mode; the objects reported right away are not new shots. */
    private fun canonStart(conn: Conn) {
        // When the first remote-mode value is refused, a second is tried; only the codes are
        // logged and startup continues either way.
        var rc = conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_REMOTE_MODE, 1)
        if (!rc.ok) rc = conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_REMOTE_MODE, 0x15)
        val ev = conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_EVENT_MODE, 1)
        log("Canon remote mode: ${hex(rc.code)} · event mode: ${hex(ev.code)}")
        // The first event read drains what the camera reports at once, so existing objects are not
        // taken as new shots; errors there are ignored.
        runCatching { canonEvents(conn, ArrayList(), first = true) }
    }

    /**
     * DeviceBusy is skipped silently and retried on the next 150 ms tick. The capture destination
     * is logged whenever reported, with value 4 shown as camera memory.
     */
    private fun canonEvents(conn: Conn, newHandles: MutableList<Int>, first: Boolean = false) {
        val resp = conn.ptp.transact(PtpUsb.OC_CANON_EOS_GET_EVENT, timeoutMs = 6_000)
        if (!resp.ok) { if (resp.code != PtpUsb.RC_DEVICE_BUSY) log("Canon events: ${hex(resp.code)}"); return }
        val ev = PtpUsb.parseCanonEvents(resp.data)
        ev.props[PtpUsb.DPC_CANON_EOS_CAPTURE_DESTINATION]?.let {
            log("Canon saves photos to ${if (it == 4) "camera memory (sent to the tablet)" else "the memory card"} (${hex(it)})")
        }
        if (first) return
        for (o in ev.objects) {
            conn.eventsWork = true
            // Objects in camera memory are copied through canonFromMemory right away; card objects
            // go through newHandles and importObject.
            if (o.inRam) canonFromMemory(conn, o)
            else { newHandles.add(o.handle); log("New shot on the camera (object ${hex(o.handle)})") }
        }
    }

    /** A photo that sits in camera memory and is fetched over the wire; RAW files are released unread. */
    private fun canonFromMemory(conn: Conn, o: CanonObject) {
        // A RAW in camera memory is marked for the RAW-only check and released with
        // TransferComplete unread, so it leaves camera memory.
        if (!o.isJpeg) {
            log("Skipped ${o.name.ifBlank { "a RAW file" }} (not a JPEG)")
            conn.rawAt = System.currentTimeMillis()
            runCatching { conn.ptp.transact(PtpUsb.OC_CANON_EOS_TRANSFER_COMPLETE, o.handle) }
            return
        }
        // toUInt prints the handle unsigned, e.g. handle -2 gives IMG_4294967294.JPG.
        val name = o.name.ifBlank { "IMG_${o.handle.toUInt()}.JPG" }
        log("New shot in camera memory: $name")
        conn.lastShotAt = System.currentTimeMillis()
        // onIncoming fires only during Live View, and the Pending's ghost flag is the same liveOn
        // value, so onIncomingFailed fires only for announced photos.
        if (conn.liveOn) onIncoming?.invoke(name)
        // ram = true selects the Canon partial read, and done or failed send TransferComplete for
        // this handle.
        conn.pending += Pending(o.handle, name, o.size,
            File(tmpDir, "usb_${o.handle.toUInt()}_${System.nanoTime()}.part"), conn.liveOn, ram = true)
        serviceDownloads(conn)
    }

    // ---- Sony PC Remote ----

    /** Transaction retried while the camera answers DeviceBusy. */
    private fun sonyTx(
        conn: Conn,
        code: Int,
        params: IntArray,
        out: ByteArray? = null,
        sink: OutputStream? = null,
        timeoutMs: Int = 8_000,
        tries: Int = 8,
    ): PtpUsb.Response {
        // Up to tries attempts with pauses of 100, 200, 300, then 400 ms; with the default 8 that
        // is at most 2.2 s of sleeping. It stops early when the connection stops and may return a
        // response that is still busy.
        var r = conn.ptp.transact(code, *params, out = out, sink = sink, timeoutMs = timeoutMs)
        var attempt = 1
        while (r.code == PtpUsb.RC_DEVICE_BUSY && attempt < tries && conn.running) {
            Thread.sleep(minOf(attempt * 100L, 400L))
            r = conn.ptp.transact(code, *params, out = out, sink = sink, timeoutMs = timeoutMs)
            attempt++
        }
        return r
    }

    /** SDIO connect in three phases plus the extended device info; all must succeed. */
    private fun sonyStart(conn: Conn) {
        // Without the PC Remote operations the camera stays on the card path; conn.sony is already
        // false, so no handshake is tried.
        if (!conn.sonyRemote) {
            conn.help = SONY_PC_REMOTE_HELP
            log("${conn.name}: the camera does not offer the PC Remote (SDIO) operations; " +
                "it is in MTP / Mass Storage mode. Photos on the card only, no live view or tablet shutter.")
            log(SONY_PC_REMOTE_HELP)
            return
        }
        try {
            // All three phases and the extended info are sent regardless of earlier results and
            // judged together below.
            val phase1 = sonyTx(conn, PtpUsb.OC_SONY_SDIO_CONNECT, intArrayOf(1, 0, 0), timeoutMs = 5_000)
            val phase2 = sonyTx(conn, PtpUsb.OC_SONY_SDIO_CONNECT, intArrayOf(2, 0, 0), timeoutMs = 5_000)
            // Protocol 300 first, then 200.
            var asked = PtpUsb.SONY_PROTOCOL_300
            var extInfo = sonyTx(conn, PtpUsb.OC_SONY_GET_EXT_DEVICE_INFO, intArrayOf(asked), timeoutMs = 5_000)
            // When protocol 300 is refused, the request is repeated with 200.
            if (!extInfo.ok) {
                log("${conn.name}: protocol ${hex(asked)} refused (${hex(extInfo.code)}); trying ${hex(PtpUsb.SONY_PROTOCOL_200)}")
                asked = PtpUsb.SONY_PROTOCOL_200
                extInfo = sonyTx(conn, PtpUsb.OC_SONY_GET_EXT_DEVICE_INFO, intArrayOf(asked), timeoutMs = 5_000)
            }
            val phase3 = sonyTx(conn, PtpUsb.OC_SONY_SDIO_CONNECT, intArrayOf(3, 0, 0), timeoutMs = 5_000)

            log("${conn.name}: SDIO connect phase 1 ${hex(phase1.code)}, phase 2 ${hex(phase2.code)}, " +
                "ext info ${hex(extInfo.code)} (asked ${hex(asked)}), phase 3 ${hex(phase3.code)}")

            val ext = if (extInfo.ok) PtpUsb.parseSonyExtInfo(extInfo.data) else null
            // All three phases and a parsed extended info are required; anything else marks the
            // handshake failed.
            if (phase1.ok && phase2.ok && phase3.ok && ext != null) {
                conn.sonyProtocol = ext.version
                log("${conn.name}: SDIO connect ok, protocol ${hex(ext.version)} · " +
                    "${ext.props.size} properties, ${ext.controls.size} controls")
                // Warns only when the camera lists controls and the shutter control appears in
                // neither list.
                if (ext.controls.isNotEmpty() && PtpUsb.DPC_SONY_S2_RELEASE !in ext.controls && PtpUsb.DPC_SONY_S2_RELEASE !in ext.props)
                    log("${conn.name}: the shutter control ${hex(PtpUsb.DPC_SONY_S2_RELEASE)} is not listed; " +
                        "the tablet shutter may not work")

                // Right after the handshake the properties may come back empty; try a few times.
                var props: Map<Int, Long> = emptyMap()
                var lastPropsCode = 0
                // Up to 10 reads with 200 ms between them, about 2 s of pauses plus transaction
                // time, stopping at the first non-empty result.
                for (attempt in 0 until 10) {
                    val r = sonyTx(conn, PtpUsb.OC_SONY_GET_ALL_EXT_DEVICE_PROP_INFO, IntArray(0), timeoutMs = 6_000)
                    lastPropsCode = r.code
                    if (r.ok) {
                        props = PtpUsb.parseSonyProps(r.data)
                        if (props.isNotEmpty()) break
                    }
                    Thread.sleep(200)
                }
                // Decides how sonyPoll finds new shots: by the waiting count when the property
                // exists, otherwise by asking the shot handle directly.
                conn.sonyCountKnown = props.containsKey(PtpUsb.DPC_SONY_OBJECT_IN_MEMORY)
                if (props.isEmpty()) {
                    log("${conn.name}: properties (${hex(PtpUsb.OC_SONY_GET_ALL_EXT_DEVICE_PROP_INFO)}) not read " +
                        "(${hex(lastPropsCode)}); new shots are found by asking the shot handle")
                } else {
                    val waiting = PtpUsb.sonyShotsWaiting(props[PtpUsb.DPC_SONY_OBJECT_IN_MEMORY])
                    val count = if (conn.sonyCountKnown) "$waiting"
                        else "not reported (${hex(PtpUsb.DPC_SONY_OBJECT_IN_MEMORY)} missing; asking the shot handle instead)"
                    log("${conn.name}: ${props.size} properties read · shots waiting in camera memory: $count")
                }
                // Check camera memory on the very first pass.
                conn.sonyHint = true
                // Success returns here, skipping the failure path.
                return
            }
            sonyHandshakeFailed(conn, "the camera refused the PC Remote handshake")
        } catch (e: IOException) {
            // Only IOException counts as no answer; other errors reach the worker and end the
            // connection.
            sonyHandshakeFailed(conn, "no answer (${e.message})")
        }
    }

    private fun sonyHandshakeFailed(conn: Conn, why: String) {
        // sonyFailed makes conn.sony false, which turns off live view, the tablet shutter and Sony
        // polling and lets the worker read the card instead.
        conn.sonyFailed = true
        conn.help = SONY_PC_REMOTE_HELP
        log("${conn.name}: PC Remote handshake failed: $why")
        log(SONY_PC_REMOTE_HELP)
    }

    /** Shots waiting in camera memory, or null when the camera does not tell. */
    private fun sonyWaiting(conn: Conn): Int? {
        // Null when the count property is unknown or the read fails; sonyPoll then probes the shot
        // handle.
        if (!conn.sonyCountKnown) return null
        val resp = sonyTx(conn, PtpUsb.OC_SONY_GET_ALL_EXT_DEVICE_PROP_INFO, IntArray(0), timeoutMs = 6_000)
        if (!resp.ok) { log("Sony properties: ${hex(resp.code)}"); return null }
        return PtpUsb.parseSonyProps(resp.data)[PtpUsb.DPC_SONY_OBJECT_IN_MEMORY]?.let { PtpUsb.sonyShotsWaiting(it) }
    }

    /**
     * Polls every 150 ms for 10 s after a tablet shutter press, every 300 ms when the count is
     * reported, otherwise every second; sonyHint skips the wait once.
     */
    private fun sonyPoll(conn: Conn, now: Long) {
        val watching = now < conn.sonyWatchUntil
        val interval = when { watching -> 150L; conn.sonyCountKnown -> 300L; else -> 1_000L }
        if (!conn.sonyHint && now - conn.sonyLastPoll < interval) return
        conn.sonyHint = false
        conn.sonyLastPoll = now
        var got = 0
        // Up to 12 shots per pass. It stops when the camera reports none waiting or a fetch finds
        // nothing; with no count the fetch runs quietly, so an empty probe is not logged.
        while (conn.running && got < 12) {
            val waiting = sonyWaiting(conn)
            if (waiting != null && waiting <= 0 || !sonyFetch(conn, waiting == null)) break
            got++
        }
        // A fetched shot ends the watch. A watch whose end has passed with nothing fetched reports
        // once; 0 means no watch.
        if (got > 0) conn.sonyWatchUntil = 0
        else if (conn.sonyWatchUntil in 1..now) {
            conn.sonyWatchUntil = 0
            report(conn.name, "No photo came from the Sony after the tablet shutter. " +
                "Set PC Remote › Still Img. Save Dest. to PC Only or PC+Camera, and check focus.", conn)
        }
    }

    /** Fetches the newest shot from camera memory; false when there was none. */
    private fun sonyFetch(conn: Conn, quiet: Boolean): Boolean {
        // Twelve tries give the camera a little over 3 s of busy answers while it stores the shot.
        val r = sonyTx(conn, PtpUsb.OC_GET_OBJECT_INFO, intArrayOf(PtpUsb.SONY_SHOT_HANDLE), tries = 12)
        val data = r.data
        if (r.ok && data != null) {
            val meta = PtpObjectInfo.parse(data)
            // Empty object info means nothing is waiting.
            if (meta.size <= 0L && meta.name.isBlank()) return false
            // Returns whether the drop worked, so the poll goes on to the next shot only after a
            // RAW has left camera memory.
            if (!meta.isJpeg) {
                // Read a non-JPEG into nothing so it leaves camera memory.
                val dropped = sonyTx(conn, PtpUsb.OC_GET_OBJECT, intArrayOf(PtpUsb.SONY_SHOT_HANDLE), sink = DISCARD, timeoutMs = 30_000)
                log("Skipped ${meta.name.ifBlank { "a RAW file" }} (${meta.size / 1024} KB, not a JPEG; dropped ${hex(dropped.code)})")
                conn.rawAt = System.currentTimeMillis()
                return dropped.ok
            }
            val name = meta.name.ifBlank { "SONY_${System.currentTimeMillis()}.JPG" }
            log("New shot in camera memory: $name (${meta.size / 1024} KB)")
            conn.lastShotAt = System.currentTimeMillis()
            if (conn.liveOn) onIncoming?.invoke(name)
            // The Sony handle is fixed, so the shot is copied whole right away through
            // downloadRest, outside the scheduler. The result is true even when the copy fails,
            // since a shot was found.
            val p = Pending(PtpUsb.SONY_SHOT_HANDLE, name, meta.size,
                File(tmpDir, "usb_sony_${System.nanoTime()}.part"), conn.liveOn)
            conn.pending += p
            if (downloadRest(conn, p)) done(conn, p) else failed(conn, p)
            return true
        }
        if (!quiet) log("Sony shot info: ${hex(r.code)}")
        return false
    }

    /**
     * The first frame is the test: liveOn is set only when a JPEG could be taken from the
     * response; otherwise a retry follows 4 s later.
     */
    private fun sonyStartLive(conn: Conn) {
        val r = sonyTx(conn, PtpUsb.OC_GET_OBJECT, intArrayOf(PtpUsb.SONY_LIVE_VIEW_HANDLE), timeoutMs = 4_000, tries = 10)
        val jpeg = if (r.ok) PtpUsb.sonyLiveViewJpeg(r.data) else null
        log("Start live view (Sony): ${hex(r.code)}, frame ${jpeg?.let { "${it.size / 1024} KB" } ?: "none"}")
        if (jpeg != null) {
            setFrame(jpeg)
            conn.liveOn = true
            report(conn.name, "Live view on.", conn)
        } else {
            conn.liveRetryAt = System.currentTimeMillis() + 4_000
            report(conn.name, "The camera sent no live view (${hex(r.code)}). " +
                "Set the mode dial to a photo mode (not movie), and leave the menu or playback.", conn)
        }
    }

    /**
     * One transaction per frame without busy retries; short pauses of 30 ms on busy or empty and
     * 100 ms on other errors keep the loop from spinning.
     */
    private fun sonyGrabFrame(conn: Conn) {
        val resp = conn.ptp.transact(PtpUsb.OC_GET_OBJECT, PtpUsb.SONY_LIVE_VIEW_HANDLE, timeoutMs = 4_000)
        if (resp.ok) {
            val jpeg = PtpUsb.sonyLiveViewJpeg(resp.data)
            if (jpeg != null) setFrame(jpeg) else Thread.sleep(30)
        } else if (resp.code == PtpUsb.RC_DEVICE_BUSY) {
            Thread.sleep(30)
        } else {
            log("Live frame (Sony): ${hex(resp.code)}")
            Thread.sleep(100)
        }
    }

    /**
     * Every step of the sequence is sent even after a failure, so pressed buttons are released;
     * the log line reads the first four codes.
     */
    private fun sonyShoot(conn: Conn) {
        val codes = ArrayList<String>()
        var ok = true
        for (step in PtpUsb.sonyShutterSequence()) {
            // The step's value goes as a 16-bit payload for the control property.
            val r = sonyTx(conn, PtpUsb.OC_SONY_CONTROL_DEVICE, intArrayOf(step.prop), PtpUsb.sonyU16(step.value), timeoutMs = 4_000)
            codes.add(hex(r.code))
            if (!r.ok) ok = false
            if (step.waitMs > 0L) Thread.sleep(step.waitMs)
        }
        log("Sony shutter: S1 down ${codes[0]}, S2 down ${codes[1]}, S2 up ${codes[2]}, S1 up ${codes[3]}")
        if (!ok) {
            report(conn.name, "The camera did not take the photo (${codes.joinToString("/")}). " +
                "Check focus, the mode dial, or that PC Remote is on.", conn)
        }
        // Watch camera memory closely for the shot.
        conn.sonyWatchUntil = System.currentTimeMillis() + 10_000
        conn.sonyHint = true
    }

    /**
     * Ends when the connection stops or after 20 errors in total, since the count is never reset.
     * A read timeout returns null and loops, rechecking running each second.
     */
    private fun interruptLoop(conn: Conn) {
        var errors = 0
        while (conn.running && errors < 20) {
            try {
                val e = conn.ptp.readEvent(1_000) ?: continue
                if (e.code == PtpUsb.EC_OBJECT_ADDED) {
                    // The handle goes to the worker through hints; a Sony event instead sets
                    // sonyHint and wakes the worker.
                    conn.hints.offer(e.param)
                    log("Camera event: new shot (${hex(e.param)})")
                }
                if (conn.sony && e.code == PtpUsb.EC_SONY_OBJECT_ADDED) {
                    conn.sonyHint = true
                    conn.hints.offer(POKE)
                    log("Sony event: new shot in camera memory (${hex(e.param)})")
                }
            } catch (t: Throwable) {
                errors++
                Thread.sleep(500)
            }
        }
    }

    /**
     * Null only when the storage list fails; a storage whose handle list fails is skipped. The
     * result includes folders, which importObject drops.
     */
    private fun allHandles(conn: Conn): List<Int>? {
        val st = conn.ptp.transact(PtpUsb.OC_GET_STORAGE_IDS)
        if (!st.ok) { log("Storage list: ${hex(st.code)}"); return null }
        val out = ArrayList<Int>()
        for (sid in PtpUsb.parseU32Array(st.data)) {
            if (sid and 0xFFFF == 0) continue // no card in this slot
            // Format and association arguments of 0, which in PTP ask for every object in that
            // storage.
            val h = conn.ptp.transact(PtpUsb.OC_GET_OBJECT_HANDLES, sid, 0, 0, timeoutMs = 30_000)
            if (h.ok) PtpUsb.parseU32Array(h.data).forEach { out.add(it) }
        }
        return out
    }

    /**
     * The handle is already in known, so if this gives up the card poll does not offer it again.
     */
    private fun importObject(conn: Conn, handle: Int) {
        // Right after the event the camera may still answer DeviceBusy; ask again a few times.
        var info: PtpObjectInfo? = null
        // Up to 12 tries 250 ms apart, about 3 s, while the camera answers DeviceBusy; any other
        // error code gives up at once.
        for (attempt in 0 until 12) {
            val r = conn.ptp.transact(PtpUsb.OC_GET_OBJECT_INFO, handle)
            val data = r.data
            if (r.ok && data != null) { info = PtpObjectInfo.parse(data); break }
            if (r.code != PtpUsb.RC_DEVICE_BUSY) { log("Object ${hex(handle)} info: ${hex(r.code)}"); return }
            Thread.sleep(250)
        }
        val meta = info ?: return
        // Folders from the card listing are not photos.
        if (meta.isFolder) return
        // A RAW only marks the time for the RAW-only check.
        if (!meta.isJpeg) {
            log("Skipped ${meta.name} (not a JPEG)")
            conn.rawAt = System.currentTimeMillis()
            return
        }
        val name = meta.name.ifBlank { "USB_${handle.toUInt()}.JPG" }

        // Announce the name before the copy.
        conn.lastShotAt = System.currentTimeMillis()
        if (conn.liveOn) onIncoming?.invoke(name)
        // ghost follows liveOn, so failures are reported only for photos announced through
        // onIncoming.
        conn.pending += Pending(handle, name, meta.size,
            File(tmpDir, "usb_${handle.toUInt()}_${System.nanoTime()}.part"), conn.liveOn)
        // Copies right away when the scheduler allows; otherwise the Pending waits for later
        // passes.
        serviceDownloads(conn)
    }

    /**
     * Works only on the head of the queue, in arrival order. WAIT leaves it; SLICE copies one
     * slice per call so the worker gets back to live frames; FULL copies the whole queue while the
     * connection runs. Files of unknown size (0) or without a partial read cannot be sliced.
     */
    private fun serviceDownloads(conn: Conn) {
        val job = conn.pending.firstOrNull() ?: return
        val canSlice = conn.partialOp(job.ram) != null && job.size > 0
        // True for 30 s after needFullPhotos.
        val urgent = System.currentTimeMillis() < urgentUntil
        when (LiveScheduler.mode(conn.liveOn, urgent, System.currentTimeMillis(), conn.lastShotAt, canSlice)) {
            LiveScheduler.Mode.WAIT -> return
            LiveScheduler.Mode.SLICE -> {
                if (!downloadSlice(conn, job, LiveScheduler.sliceBytes(conn.rate))) failed(conn, job)
                else if (job.offset >= job.size) done(conn, job)
            }
            LiveScheduler.Mode.FULL -> while (conn.running) {
                val next = conn.pending.firstOrNull() ?: break
                if (downloadRest(conn, next)) done(conn, next) else failed(conn, next)
            }
        }
    }

    /** One slice of a file, appended after what has already arrived. */
    private fun downloadSlice(conn: Conn, job: Pending, bytes: Int): Boolean {
        // The request is capped at what remains, e.g. size 5,000,000, offset 4,500,000 and a
        // 1,048,576-byte slice ask for 500,000 bytes.
        val want = minOf(bytes.toLong(), job.size - job.offset).toInt()
        val started = System.currentTimeMillis()
        var got = 0L
        var code = 0
        for (attempt in 0 until 3) {
            // Appends once data exists and truncates on the first slice; the channel position
            // before and after measures what the sink wrote.
            FileOutputStream(job.tmp, job.offset > 0).use { out ->
                val before = out.channel.position()
                // The Canon or standard partial read chosen in partialOp, with the standard one if
                // none is offered.
                code = conn.ptp.transact(conn.partialOp(job.ram) ?: PtpUsb.OC_GET_PARTIAL_OBJECT, job.handle, job.offset.toInt(), want,
                    sink = out, timeoutMs = 15_000).code
                got = out.channel.position() - before
            }
            // Success needs both RC_OK and some bytes.
            if (code == PtpUsb.RC_OK && got > 0) break
            // Drop the partial slice so the next try starts at the same offset.
            if (got > 0) {
                // Truncating back to offset keeps the file in step with offset after a failed
                // attempt.
                runCatching { RandomAccessFile(job.tmp, "rw").use { it.setLength(job.offset) } }
            }
            got = 0
            Thread.sleep(150)
        }
        // Three failed attempts, 150 ms apart, fail the slice.
        if (got <= 0) {
            log("Copy ${job.name} at ${job.offset}: ${hex(code)}")
            return false
        }
        job.offset += got
        // Bytes and elapsed time of the successful attempt set the next slice size.
        conn.rate = LiveScheduler.updateRate(conn.rate, got, System.currentTimeMillis() - started)
        return true
    }

    /** The rest of a file: in slices where the camera supports them, otherwise with GetObject. */
    private fun downloadRest(conn: Conn, job: Pending): Boolean {
        // 1 MiB slices until complete; false when a slice fails or the connection stops first.
        val partial = conn.partialOp(job.ram)
        if (partial != null && job.size > 0) {
            while (job.offset < job.size && conn.running) {
                if (!downloadSlice(conn, job, 1_048_576)) return false
            }
            return job.offset >= job.size
        }
        // Without a partial read the whole object is fetched; the stream truncates, so each retry
        // rewrites the file, with pauses of 400, 800 and 1200 ms.
        for (attempt in 0 until 3) {
            val r = FileOutputStream(job.tmp).use { out ->
                conn.ptp.transact(PtpUsb.OC_GET_OBJECT, job.handle, sink = out, timeoutMs = 20_000)
            }
            // An empty file counts as a failure even with RC_OK.
            if (r.ok && job.tmp.length() > 0) { job.offset = job.tmp.length(); return true }
            log("Copy ${job.name}: ${hex(r.code)}, retrying")
            Thread.sleep((attempt + 1) * 400L)
        }
        return false
    }

    /**
     * Removes the job, releases Canon camera memory, records lastJpegAt for the RAW-only check and
     * gives tmp to onFile.
     */
    private fun done(conn: Conn, job: Pending) {
        conn.pending.remove(job)
        if (job.ram) runCatching { conn.ptp.transact(PtpUsb.OC_CANON_EOS_TRANSFER_COMPLETE, job.handle) }
        conn.lastJpegAt = System.currentTimeMillis()
        val kb = job.tmp.length() / 1024
        log("Copied ${job.name} ($kb KB, ${System.currentTimeMillis() - job.since} ms after the shot)")
        // Above 6,000 KB the note suggests a smaller image size; e.g. 7,500 KB shows as 7 MB.
        val note = if (kb > 6_000) {
            "Last photo: ${job.name} (${kb / 1024} MB). For faster transfer set Image size to S on the camera."
        } else {
            "Ready. Last photo: ${job.name}"
        }
        report(conn.name, note, conn)
        val n = job.name
        // ".jpg" is appended when the name does not end in .jpg or .jpeg, ignoring case:
        // "DSC_0001.JPG" stays, "shot" becomes "shot.jpg".
        onFile(
            job.tmp,
            if (n.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }) n else "$n.jpg",
            if (conn.via != "USB") "Nikon Wi-Fi" else "USB",
        )
    }

    /**
     * Removes the job, releases Canon camera memory, deletes the partial file and reports an
     * announced photo as failed.
     */
    private fun failed(conn: Conn, job: Pending) {
        conn.pending.remove(job)
        if (job.ram) runCatching { conn.ptp.transact(PtpUsb.OC_CANON_EOS_TRANSFER_COMPLETE, job.handle) }
        job.tmp.delete()
        IngestService.note("Camera: could not copy ${job.name}")
        if (job.ghost) onIncomingFailed?.invoke(job.name)
    }

    fun needFullPhotos() {
        // For 30 s the scheduler treats downloads as urgent, so they run whole instead of being
        // sliced between frames.
        urgentUntil = System.currentTimeMillis() + 30_000
        current?.hints?.offer(POKE) // wake the loop right now
    }

    /** Waits while the camera reports DeviceBusy, where it supports the ready check. */
    private fun waitReady(conn: Conn, maxMs: Long) {
        // Cameras without DeviceReady return at once; others are polled every 50 ms until not busy or
        // maxMs passes.
        if (conn.info?.supports(PtpUsb.OC_NIKON_DEVICE_READY) != true) return
        val end = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < end) {
            if (conn.ptp.transact(PtpUsb.OC_NIKON_DEVICE_READY).code != PtpUsb.RC_DEVICE_BUSY) return
            Thread.sleep(50)
        }
    }

    /**
     * Chooses the Sony, Canon or Nikon way of starting.
     */
    private fun startLive(conn: Conn) {
        if (conn.sony) { sonyStartLive(conn); return }
        if (conn.canon) {
            // A failed EVF mode write is logged as -1 and ignored; success depends only on routing
            // the output to the host.
            val mode = runCatching {
                conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_PROP_EX,
                    out = PtpUsb.canonPropEx(PtpUsb.DPC_CANON_EOS_EVF_MODE, 1)).code
            }.getOrDefault(-1)
            val out = conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_PROP_EX,
                out = PtpUsb.canonPropEx(PtpUsb.DPC_CANON_EOS_EVF_OUTPUT_DEVICE, PtpUsb.CANON_EVF_HOST))
            log("Start live view (Canon): mode ${hex(mode)}, output ${hex(out.code)}")
            if (out.ok) {
                conn.liveOn = true
                report(conn.name, "Live view on.", conn)
            } else {
                conn.liveRetryAt = System.currentTimeMillis() + 4_000
                report(conn.name, "The camera refused live view (${hex(out.code)}). " +
                    "Set the mode dial to photo (not video), and leave the menu or playback.", conn)
            }
            return
        }
        val resp = conn.ptp.transact(PtpUsb.OC_NIKON_START_LIVE_VIEW)
        log("Start live view: ${hex(resp.code)}")
        // DeviceBusy counts as started; waitReady then waits up to 4 s before frames are asked
        // for.
        if (!resp.ok && resp.code != PtpUsb.RC_DEVICE_BUSY) {
            conn.liveRetryAt = System.currentTimeMillis() + 4_000
            report(conn.name, "The camera refused live view (${hex(resp.code)}). " +
                "Leave the menu or playback, and switch to photo mode.", conn)
        } else {
            waitReady(conn, 4_000)
            conn.liveOn = true
            report(conn.name, "Live view on.", conn)
        }
    }

    /**
     * A Sony only stops pulling frames; a Canon gets its output routed back to the camera and a
     * Nikon gets End Live View, both with failures ignored. The frame is cleared and status
     * returns to Ready.
     */
    private fun stopLive(conn: Conn) {
        if (conn.sony) {
            log("End live view (Sony): frames stopped")
        } else {
            runCatching {
                if (conn.canon) conn.ptp.transact(PtpUsb.OC_CANON_EOS_SET_PROP_EX,
                    out = PtpUsb.canonPropEx(PtpUsb.DPC_CANON_EOS_EVF_OUTPUT_DEVICE, PtpUsb.CANON_EVF_CAMERA))
                else conn.ptp.transact(PtpUsb.OC_NIKON_END_LIVE_VIEW)
            }.onSuccess { log("End live view: ${hex(it.code)}") }
        }
        conn.liveOn = false
        setFrame(null)
        report(conn.name, "Ready.", conn)
    }

    private fun grabFrame(conn: Conn) {
        if (conn.sony) { sonyGrabFrame(conn); return }
        if (conn.canon) {
            // Canon frames are not-ready or busy for a while after starting; those codes get a 40
            // ms pause without logging, other errors 100 ms.
            val resp = conn.ptp.transact(PtpUsb.OC_CANON_EOS_GET_VIEWFINDER_DATA, 0x0020_0000, 0, 0, timeoutMs = 4_000)
            if (resp.ok) PtpUsb.canonViewfinderJpeg(resp.data)?.let { setFrame(it) }
            else if (resp.code != PtpUsb.RC_CANON_NOT_READY && resp.code != PtpUsb.RC_DEVICE_BUSY) {
                log("Live frame: ${hex(resp.code)}")
                Thread.sleep(100)
            } else {
                Thread.sleep(40)
            }
            return
        }
        val resp = conn.ptp.transact(PtpUsb.OC_NIKON_GET_LIVE_VIEW_IMAGE, timeoutMs = 4_000)
        when {
            resp.ok -> PtpUsb.extractJpeg(resp.data)?.let { setFrame(it) }
            // Only the flags change here: with liveRetryAt 1.5 s ahead, the worker restarts Live
            // View if the tablet still wants it.
            resp.code == PtpUsb.RC_NIKON_NOT_LIVE_VIEW -> {
                conn.liveOn = false
                conn.liveRetryAt = System.currentTimeMillis() + 1_500
                log("Live view ended by the camera")
            }
            resp.code == PtpUsb.RC_DEVICE_BUSY -> Thread.sleep(30)
            else -> { log("Live frame: ${hex(resp.code)}"); Thread.sleep(100) }
        }
    }

    private fun shoot(conn: Conn) {
        // Without device info nothing is sent.
        val caps = conn.info ?: return
        // A Sony without PC Remote is never fired.
        if (caps.isSony) {
            if (conn.sony) sonyShoot(conn)
            return
        }
        // The first supported operation in this order is used.
        val res = when {
            // Canon: half press, full press, then release both.
            conn.canon && caps.supports(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE_ON) -> {
                val half = conn.ptp.transact(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE_ON, 1, 0)
                val full = conn.ptp.transact(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE_ON, 2, 0)
                runCatching { conn.ptp.transact(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE_OFF, 2) }
                runCatching { conn.ptp.transact(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE_OFF, 1) }
                log("Canon shutter: half ${hex(half.code)}, full ${hex(full.code)}")
                full
            }
            conn.canon && caps.supports(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE) -> conn.ptp.transact(PtpUsb.OC_CANON_EOS_REMOTE_RELEASE)
            caps.supports(PtpUsb.OC_NIKON_CAPTURE_REC_IN_MEDIA) -> conn.ptp.transact(PtpUsb.OC_NIKON_CAPTURE_REC_IN_MEDIA, -1, 0)
            caps.supports(PtpUsb.OC_NIKON_CAPTURE) -> conn.ptp.transact(PtpUsb.OC_NIKON_CAPTURE, -1)
            else -> conn.ptp.transact(PtpUsb.OC_INITIATE_CAPTURE, 0, 0)
        }
        log("Tablet shutter: ${hex(res.code)}")
        if (!res.ok) {
            report(conn.name, "The camera did not take the photo (${hex(res.code)}). " +
                "Check focus, or that the card is not full.", conn)
        }
        // Waits up to 5 s for the camera to leave busy so the next transactions are not refused.
        waitReady(conn, 5_000)
    }

    /**
     * A null camera clears every flag, whatever conn is; via defaults to "USB" when no Conn is
     * given.
     */
    private fun report(camera: String?, message: String?, conn: Conn? = null) {
        message?.let { log(it) }
        IngestService.status.update {
            it.copy(
                usbCamera = camera,
                usbMessage = message,
                usbLive = camera != null && conn?.liveSupported == true,
                usbLiveOn = camera != null && conn?.liveOn == true,
                usbShutter = camera != null && conn?.shutterSupported == true,
                cameraVia = if (camera != null) conn?.via ?: "USB" else null,
            )
        }
    }

    companion object {
        private const val TAG = "UsbCamera"
        /** Live View stops when no frame was asked for this long. */
        private const val LIVE_IDLE_MS = 6_000L
        /** Wakes the worker without carrying an object handle. */
        private const val POKE = Int.MIN_VALUE
        /** Stands for a shot waiting in camera memory rather than on the card. */
        private const val SDRAM_HANDLE = 0xFFFF0001.toInt()
        const val SONY_PC_REMOTE_HELP = "Sony: set USB Connection Mode to PC Remote on the camera."

        /**
         * Set in init; the setter is private.
         */
        @Volatile
        var instance: UsbCameraReceiver? = null
            private set

        /** Fired when a new photo is seen during Live View, before the copy. */
        @Volatile
        var onIncoming: ((String) -> Unit)? = null

        /** Fired when such a photo could not be copied. */
        @Volatile
        var onIncomingFailed: ((String) -> Unit)? = null

        @Volatile
        private var liveWanted = false
        @Volatile
        private var liveTouch = 0L

        /**
         * frame and frameSeq are guarded by frameLock. Only non-null frames advance frameSeq, so
         * clearing the frame does not look like a new one.
         */
        private var frame: ByteArray? = null
        private var frameSeq = 0L
        private val frameLock = Object()

        /** Swallows what it is given. */
        private val DISCARD = object : OutputStream() {
            override fun write(b: Int) {}
            override fun write(b: ByteArray, off: Int, len: Int) {}
        }

        /**
         * The last 80 log lines with timestamps.
         */
        val logLines = MutableStateFlow<List<String>>(emptyList())
        /**
         * SimpleDateFormat is not thread-safe, so each use locks it.
         */
        private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)

        /**
         * notifyAll wakes every liveFrame waiter to recheck the sequence.
         */
        private fun setFrame(f: ByteArray?) {
            synchronized(frameLock) {
                frame = f
                if (f != null) frameSeq++
                (frameLock as java.lang.Object).notifyAll()
            }
        }

        /** The next frame after [after], or null when none came within [waitMs]. */
        fun liveFrame(after: Long, waitMs: Long): Pair<Long, ByteArray>? {
            // Asking for a frame keeps Live View alive in the worker.
            liveTouch = System.currentTimeMillis()
            val deadline = System.currentTimeMillis() + waitMs
            synchronized(frameLock) {
                // Example: after = 41 with frameSeq 41 waits; the next setFrame makes it 42 and
                // returns (42, bytes), and the caller passes 42 next time. After a clear the frame
                // is null, so it waits.
                while (frameSeq <= after || frame == null) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) return null
                    (frameLock as java.lang.Object).wait(left)
                }
                return frameSeq to frame!!
            }
        }

        /**
         * Each line goes both to Logcat and to logLines, oldest lines dropped first.
         */
        fun log(msg: String) {
            Log.i(TAG, msg)
            val line = "${synchronized(stamp) { stamp.format(Date()) }}  $msg"
            logLines.update { (it + line).takeLast(80) }
        }

        /**
         * Four hex digits minimum; negative values print all eight, e.g. -1 gives 0xFFFFFFFF.
         */
        private fun hex(v: Int): String = String.format("0x%04X", v)

        /** A Sony that shows up as a mass storage device. */
        fun isSonyMassStorage(d: UsbDevice): Boolean = d.vendorId == PtpUsb.USB_VID_SONY &&
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }

        /**
         * A device qualifies by its device class or by any still-image interface.
         */
        fun isCamera(d: UsbDevice): Boolean =
            d.deviceClass == UsbConstants.USB_CLASS_STILL_IMAGE ||
                (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }
    }
}
