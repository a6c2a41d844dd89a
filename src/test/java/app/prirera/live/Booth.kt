package app.prirera.live

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.prirera.live.ingest.IngestService
import app.prirera.live.ingest.UsbCameraReceiver
import app.prirera.live.web.NativeBridge
import app.prirera.live.web.WebAppActivity
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView

/**
 * The app started as its host starts it: the activity launched, the service created from the
 * intent that the activity sent. Runs the main looper as time passes; [ScriptRecorder] keeps each
 * script the activity hands to the page, since Robolectric's WebView runs none.
 */
class Booth(configure: (app.prirera.live.data.AppSettings) -> app.prirera.live.data.AppSettings = { it }) {
    val graph = PrireraApp.graph
    val activityController: ActivityController<WebAppActivity>
    val serviceController: ServiceController<IngestService>
    /** Every script the activity handed to the page, in order. */
    val js: List<String> get() = ScriptRecorder.scripts

    init {
        ScriptRecorder.scripts.clear()
        UsbCameraReceiver.logLines.value = emptyList()
        graph.settings.update(configure)
        activityController = Robolectric.buildActivity(WebAppActivity::class.java).setup()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        check(started?.component?.className == IngestService::class.java.name) { "The activity did not start the service" }
        serviceController = Robolectric.buildService(IngestService::class.java, started).create().startCommand(0, 1)
    }

    val activity: WebAppActivity get() = activityController.get()
    val web: WebView get() = activity.window.decorView.findWebView()!!
    val bridge: NativeBridge get() = shadowOf(web).getJavascriptInterface("PrireraNative") as NativeBridge

    /** What the WebView does when it opens a page: reports its start, asks for its document. */
    fun openPage(url: String = "${WebAppActivity.ORIGIN}/app/"): WebResourceResponse? {
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        return intercept(url)
    }

    /** What the WebView is answered for a request of the page. */
    fun intercept(url: String, mainFrame: Boolean = true): WebResourceResponse? =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url, mainFrame))

    /** Each [kind] push the activity made to the page (`window.__pmNative.<kind>(...)`), its argument parsed. */
    fun pushes(kind: String): List<JSONObject> = js.filter { "__pmNative.$kind(" in it }
        .map { JSONObject(it.substringAfter("__pmNative.$kind(").dropLast(1)) }

    fun request(url: String, mainFrame: Boolean = true, method: String = "GET"): WebResourceRequest =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }

    /** Runs the main looper for [ms] of app time. */
    fun pump(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Pumps until [done] holds, for at most [timeoutMs] of real time. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump(100)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val usbManager get() = shadowOf(app.getSystemService(UsbManager::class.java))

    /**
     * Plugs the USB camera in as the host does: listed by the USB manager, not yet allowed, the
     * attach intent to the activity, which hands the device to the service.
     */
    fun plugUsbCamera(): UsbDevice {
        val device = LoopbackUsbConnection.camera()
        usbManager.addOrUpdateUsbDevice(device, false)
        activityController.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        serviceController.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        return device
    }

    /** The user's answer on the USB permission prompt, as the system broadcasts it to the app. */
    fun answerUsbPermission(device: UsbDevice, granted: Boolean) {
        usbManager.addOrUpdateUsbDevice(device, granted)
        app.sendBroadcast(Intent("app.prirera.live.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    fun unplugUsbCamera(device: UsbDevice) {
        usbManager.removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun stop() {
        serviceController.destroy()
        activityController.pause().stop().destroy()
    }

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** A Wi-Fi network on the host, as the system reports one when the tablet joined the camera's Wi-Fi. */
        fun joinWifi() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val network = ShadowNetwork.newInstance(42)
            @Suppress("DEPRECATION")
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(network, caps)
        }

        private fun android.view.View.findWebView(): WebView? = when (this) {
            is WebView -> this
            is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
            else -> null
        }
    }
}

/** Records every script evaluated in a WebView (registered in robolectric.properties). */
@Implements(WebView::class)
class ScriptRecorder : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = ArrayList<String>()
    }
}
