/*
 * Runs a foreground service that keeps the photo receivers alive: an FTP server, the HTTP share
 * server, a watched folder, a Wi-Fi camera link and USB cameras. onCreate first promotes the
 * service to the foreground, then takes wake and Wi-Fi locks, builds the USB receiver and
 * registers broadcast receivers, and finally starts the servers and scans for USB devices that are
 * already attached. Every source hands finished files to receive, which submits them to the shared
 * photo queue and records a note. State is published through the companion's status flow, which
 * outlives any one instance and is reset when the service is destroyed. Other code drives the
 * service through the companion helpers; all but stop send an intent that arrives in
 * onStartCommand.
 */
package app.prirera.live.ingest

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import app.prirera.live.PrireraApp
import app.prirera.live.R
import app.prirera.live.data.AppGraph
import app.prirera.live.web.WebAppActivity

import java.io.File

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The background receiver, run as a foreground service with an ongoing notification.
 *
 * What it listens for: FTP (Wi-Fi transfer), USB cameras, a Wi-Fi camera link and the
 * SnapBridge folder. Everything that arrives is submitted to the shared photo queue and
 * reported through [status].
 */
class IngestService : Service() {

    /**
     * Read from the app-wide singleton on every access instead of being cached in the service.
     */
    private val graph: AppGraph get() = PrireraApp.graph

    private var ftp: FtpServer? = null
    private var usb: UsbCameraReceiver? = null
    private var wifiCam: WifiCamera? = null
    private var folder: FolderWatcher? = null
    /**
     * Guards the unregister calls in onDestroy, because onCreate can return before either receiver
     * is registered.
     */
    private var receiversRegistered = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        try {
            // Must come first: a service launched with startForegroundService has to call
            // startForeground promptly, or the system stops the app.
            goForeground()
        } catch (e: Exception) {
            // Fail cleanly instead of leaving a half-started receiver.
            Log.e(TAG, "Could not start receiver in foreground", e)
            // usb stays null on this path, which is how onStartCommand recognises the bailed-out
            // state.
            stopSelf()
            return
        }
        acquireLocks()
        usb = UsbCameraReceiver(this, graph.storage.inbox) { tmp, name, source ->
            receive(tmp, name, source)
        }
        // Listens for the broadcast sent by this app's own PendingIntent in handleDevice, so it is
        // not exported.
        ContextCompat.registerReceiver(
            this, permissionReceiver, IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this, plugReceiver,
            IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiversRegistered = true
        // Runs only after usb exists, because startWifiCamera returns early without it.
        startServers()
        scanUsb()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nothing to do if onCreate bailed out before the receivers were built.
        if (usb == null) return START_NOT_STICKY
        // ACTION_RESTART re-reads settings; any other non-null intent is checked for a USB device
        // extra. A plain start intent carries no extra, so nothing extra happens and onCreate's
        // setup stands.
        when {
            intent?.action == ACTION_RESTART -> startServers()
            intent != null -> IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)?.let { handleDevice(it) }
        }
        // After the system kills the process, START_STICKY recreates the service with a null
        // intent, so onCreate alone restarts everything.
        return START_STICKY
    }

    override fun onDestroy() {
        if (receiversRegistered) {
            // Wrapped so that a failing unregister does not skip the shutdown steps that follow.
            runCatching { unregisterReceiver(permissionReceiver) }
            runCatching { unregisterReceiver(plugReceiver) }
        }
        ftp?.stop()
        folder?.stop()
        wifiCam?.stop()
        usb?.disconnect()
        graph.shareServer.stop()
        runCatching { wakeLock?.release() }
        runCatching { wifiLock?.release() }
        // Resets the shared flow so observers do not keep showing a running receiver after the
        // service is gone.
        status.value = IngestStatus()
        super.onDestroy()
    }

    // ---- servers -------------------------------------------------------------------------

    private fun startServers() {
        val s = graph.settings.current
        // Stops the old server before building a new one so its port is free when the server is
        // rebuilt with new settings.
        ftp?.stop(); ftp = null
        try {
            ftp = FtpServer(
                port = s.ftpPort,
                user = s.ftpUser,
                pass = s.ftpPass,
                inbox = graph.storage.inbox,
                onFile = { tmp, name -> receive(tmp, name, "Wi-Fi") },
                log = ::note,
            ).also {
                it.start()
                status.update { st -> st.copy(ftpRunning = true, ftpError = null) }
            }
        } catch (e: Exception) {
            ftp = null
            // Any start failure is reported as a busy port. The share server, folder watch and
            // Wi-Fi camera below still start.
            status.update { it.copy(ftpRunning = false, ftpError = "Port ${s.ftpPort} is busy (${e.message}). Change the FTP port in Settings.") }
        }
        graph.shareServer.start(s.httpPort)
        startFolderWatch()
        startWifiCamera()
    }

    /** Starts the Wi-Fi camera link when it is turned on in Settings. */
    private fun startWifiCamera() {
        val s = graph.settings.current
        wifiCam?.stop(); wifiCam = null
        // Turned off in settings leaves wifiCam null; it also stays null when usb is null, because
        // the link is built on the USB receiver.
        if (!s.wifiCameraOn) return
        val u = usb ?: return
        wifiCam = WifiCamera(this, u, s.wifiCameraHost).also { it.start() }
    }

    /** Watches the SnapBridge folder when it is turned on in Settings. */
    private fun startFolderWatch() {
        val s = graph.settings.current
        folder?.stop(); folder = null
        if (!s.watchFolderOn) {
            status.update { it.copy(folderWatch = null, folderOk = false) }
            return
        }
        // Trims the setting and falls back to a default when it is blank; for example "  DCIM "
        // becomes "DCIM", while "   " gives the default.
        val name = s.watchFolder.trim().ifEmpty { "SnapBridge" }
        if (!FolderWatcher.hasAccess(this)) {
            // Separates partial photo access from no access so the status message tells the user
            // which setting to change.
            val why = if (FolderWatcher.limitedOnly(this))
                "only some photos are allowed. In Settings, give Booth Hub access to all photos."
            else "photo access is off. Turn it on in Settings > SnapBridge."
            status.update { it.copy(folderWatch = "$name folder: $why", folderOk = false) }
            return
        }
        folder = FolderWatcher(this, graph.storage.inbox, name) { tmp, nm -> receive(tmp, nm, "SnapBridge") }
            .also { it.start() }
        status.update { it.copy(folderWatch = "$name folder: watching for new shots", folderOk = true) }
    }

    private fun receive(tmp: File, name: String, source: String) {
        // All sources land in the same queue.
        graph.photos.submit(tmp, name, source)
        // note also updates lastEvent in status, so each arrival appears as the latest notice.
        note("$source: $name")
    }

    // ---- USB -----------------------------------------------------------------------------

    /** Devices that were already plugged in before the service started. */
    private fun scanUsb() {
        val usbManager = getSystemService(USB_SERVICE) as UsbManager
        var already = false
        // A camera in its real class wins; otherwise a Sony caught in Mass Storage mode
        // is still reported, with the fix.
        for (device in usbManager.deviceList.values) {
            // The first pass takes the first device in a real camera class, even if a mass-storage
            // device comes earlier in the map. Only one device is handled, because of the break.
            if (UsbCameraReceiver.isCamera(device)) { handleDevice(device); already = true; break }
        }
        if (!already) {
            for (device in usbManager.deviceList.values) {
                if (UsbCameraReceiver.isSonyMassStorage(device)) { handleDevice(device); break }
            }
        }
    }

    private fun handleDevice(device: UsbDevice) {
        if (!UsbCameraReceiver.isCamera(device)) {
            if (UsbCameraReceiver.isSonyMassStorage(device)) {
                // Formats the ids as four hex digits each; for example vendorId 0x1234 and
                // productId 0xab give "1234:00ab".
                val id = "%04x:%04x".format(device.vendorId, device.productId)
                UsbCameraReceiver.log("Sony camera in Mass Storage mode (USB $id). ${UsbCameraReceiver.SONY_PC_REMOTE_HELP}")
                status.update { it.copy(usbMessage = UsbCameraReceiver.SONY_PC_REMOTE_HELP) }
            }
            return
        }
        val usbManager = getSystemService(USB_SERVICE) as UsbManager
        if (usbManager.hasPermission(device)) {
            connectInBackground(device)
            return
        }
        // The answer comes back through permissionReceiver.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getBroadcast(
            this, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            flags,
        )
        // The answer arrives asynchronously in permissionReceiver, which then calls
        // connectInBackground.
        usbManager.requestPermission(device, pending)
        status.update { it.copy(usbMessage = "Tap OK on the USB permission prompt.") }
    }

    /** Connects on a daemon thread so the calling (broadcast) thread is not blocked. */
    private fun connectInBackground(device: UsbDevice) {
        thread(isDaemon = true, name = "usb-connect") {
            try {
                usb?.connect(device)
            } catch (t: Throwable) {
                Log.e(TAG, "USB connect failed", t)
                // Catches Throwable, so any failure, not just an exception, clears the camera and
                // shows its message in status.
                status.update { it.copy(usbCamera = null, usbMessage = "USB camera error: ${t.message}") }
            }
        }
    }

    // The receivers forward USB events to the long-lived [UsbCameraReceiver].
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            // A missing permission flag counts as denied.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connectInBackground(device)
            } else {
                status.update { it.copy(usbMessage = "USB permission was not given. Unplug and plug the camera in again, then tap OK.") }
            }
        }
    }

    private val plugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> handleDevice(device)
                // Detach is passed straight to the USB receiver. Attach goes through handleDevice,
                // which filters by class and asks for permission.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> usb?.onDetached(device)
            }
        }
    }

    // ---- foreground + wake ---------------------------------------------------------------

    private fun goForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists is harmless; low importance keeps the ongoing
        // notification silent.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Camera receiver", NotificationManager.IMPORTANCE_LOW),
        )
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, WebAppActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_camera)
            .setContentTitle("Booth Hub is receiving photos")
            .setContentText("Wi-Fi (FTP), USB and SnapBridge receivers are on")
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
        // The connected-device foreground type is given only on Android 10 and later; earlier
        // versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private fun acquireLocks() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Not reference counted, so the single release in onDestroy frees it. The timeout is 12 h,
        // or 43,200,000 ms, so it ends by itself even if onDestroy never runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrireraLive:receiver")
            .apply { setReferenceCounted(false); acquire(12 * 60 * 60 * 1000L) }
        @Suppress("DEPRECATION")
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
        wifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PrireraLive:wifi")
            ?.apply { setReferenceCounted(false); acquire() }
    }

    companion object {
        private const val TAG = "PrireraLive"
        private const val CHANNEL_ID = "receiver"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_RESTART = "app.prirera.live.RESTART_RECEIVER"
        private const val ACTION_USB_PERMISSION = "app.prirera.live.USB_PERMISSION"

        /**
         * Held in the companion so the UI can observe it without binding, because onBind returns
         * null.
         */
        val status = MutableStateFlow(IngestStatus())

        fun start(ctx: Context) {
            // Uses startForegroundService, which depends on onCreate calling startForeground
            // promptly.
            ContextCompat.startForegroundService(ctx, Intent(ctx, IngestService::class.java))
        }

        /** Ask the running service to re-read its settings and restart its servers. */
        fun restart(ctx: Context) {
            // If the service is not running, this starts it: onCreate starts the servers, then
            // onStartCommand starts them a second time.
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, IngestService::class.java).setAction(ACTION_RESTART),
            )
        }

        /** Hand a USB camera to the service so it is connected under the foreground service. */
        fun connectUsb(ctx: Context, device: UsbDevice) {
            // Arrives in onStartCommand as the device extra and goes through handleDevice.
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, IngestService::class.java).putExtra(UsbManager.EXTRA_DEVICE, device),
            )
        }

        fun stop(ctx: Context) {
            // Leads to onDestroy, which stops every receiver and releases both locks.
            ctx.stopService(Intent(ctx, IngestService::class.java))
        }

        /** Logs a message and shows it as the latest notice in [status]. */
        fun note(message: String) {
            Log.i(TAG, message)
            status.update { it.copy(lastEvent = message) }
        }
    }
}
