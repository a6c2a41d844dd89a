/*
 * Wraps the web app in a WebView and adds native work around it: the ingest service, USB attach
 * intents, the camera and file pickers, kiosk immersion and locally served responses. Control
 * enters through onCreate, which starts the service, builds the WebView and loads the app. Each
 * navigation resets pageIsOurs and detaches the photo inbox. Native events then reach the page
 * only through evaluateJavascript calls into window.__pmNative, gated by pageIsOurs. A coroutine
 * tied to the STARTED state pushes statusJson every two seconds, and shouldInterceptRequest
 * answers the /__native/ paths from memory or files.
 */
package app.prirera.live.web

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.prirera.live.PrireraApp
import app.prirera.live.data.AppGraph
import app.prirera.live.ingest.IngestService
import app.prirera.live.ingest.IngestStatus
import app.prirera.live.ingest.UsbCameraReceiver
import app.prirera.live.share.NetUtils

import java.io.ByteArrayInputStream
import java.io.FileInputStream

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the Prirera web app in a WebView and adds what a page can't do:
 * the ingest foreground service, USB camera intents, notifications,
 * keep-screen-on, kiosk immersion and an offline shell.
 *
 * Native events are pushed through `window.__pmNative`, each call guarded so
 * a missing handler is a no-op. Camera capture is granted only to our origin,
 * and only while [pageIsOurs].
 */
class WebAppActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any callback can use it; saveState, destroy and every js call
     * assume it exists.
     */
    private lateinit var web: WebView

    /** True while the current page is on our host. */
    @Volatile var pageIsOurs = false
        private set

    /**
     * The pending WebView file-chooser callback; at most one is kept, and it is cleared as soon as
     * it is answered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Converts the picker's result code and intent into the Uri array the page expects; a
     * cancelled picker yields null through parseResult.
     */
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        )
        // Clearing it stops a later chooser from answering this callback a second time.
        fileCallback = null
    }
    /**
     * The result is ignored; notifications are requested once and the app runs either way.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // ---- camera permission for getUserMedia -----------------------------------
    private var cameraRequest: PermissionRequest? = null
    /**
     * Finishes a getUserMedia request that had to wait for the Android CAMERA permission.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val r = cameraRequest ?: return@registerForActivityResult
            // Cleared before answering so that onPermissionRequestCanceled cannot act on a request
            // that is already settled.
            cameraRequest = null
            // pageIsOurs is checked again because the page may have navigated away while the
            // system dialog was open.
            if (granted && pageIsOurs) r.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else r.deny()
        }

    /**
     * Read on every access, so the shared graph is never cached in this activity.
     */
    private val graph: AppGraph get() = PrireraApp.graph

    companion object {
        const val ORIGIN = "https://webapp.example"
        const val HOST = "webapp.example"
        /** In-WebView pseudo path the page polls for the live preview frame. */
        const val LIVE_PATH = "/__native/live.jpg"
    }

    /**
     * Hides both system bars and lets a swipe show them briefly; passing false brings them back.
     */
    fun setKiosk(on: Boolean) {
        val c = WindowCompat.getInsetsController(window, window.decorView)
        if (on) {
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            c.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * The order matters here: the service is started and USB handled before the WebView exists,
     * and the WebView must exist before setContentView and restoreState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)

        // The ingest service is started here, independently of the page.
        IngestService.start(this)
        // A USB attach intent that launched the activity is handled here; one that arrives while
        // it runs goes through onNewIntent.
        handleUsbIntent(intent) // cold start from USB_DEVICE_ATTACHED

        // Remote debugging is on only for builds whose manifest is marked debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        web = WebView(this).apply {
            setBackgroundColor(0xFF0C0B0A.toInt()) // dark background before first paint
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true          // localStorage
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false // autoplay without a gesture
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = false
                allowContentAccess = false
                // Mark our engine in the UA.
                userAgentString = "$userAgentString PrireraLiveApp/1"
            }
            // Exposes NativeBridge to page scripts as window.PrireraNative.
            addJavascriptInterface(NativeBridge(this@WebAppActivity), "PrireraNative")
            webViewClient = Client()
            webChromeClient = Chrome()
        }

        // Edge-to-edge: pad the WebView by the system-bar/IME insets so the app
        // never draws under the system bars.
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF0C0B0A.toInt())
            // The WebView fills the padded root.
            addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val b = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
                )
                // The padding is applied to the root, so the WebView shrinks above the keyboard
                // instead of being covered by it.
                v.setPadding(b.left, b.top, b.right, b.bottom)
                // Returning CONSUMED stops the WebView from applying the same insets a second
                // time.
                WindowInsetsCompat.CONSUMED
            }
        }
        setContentView(root)

        // restoreState returns null when the bundle holds no usable WebView state, and the app URL
        // is loaded fresh in that case.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl("$ORIGIN/app/")
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // evaluateJavascript returns a JSON string, so only a page result of true comes back
            // as "true". A false result, a missing handler or a null all send the task to the
            // back.
            override fun handleOnBackPressed() {
                // Give the page first refusal; if it doesn't handle back,
                // send the task to the background.
                web.evaluateJavascript(
                    "(window.__pmNative&&window.__pmNative.back)?window.__pmNative.back():false"
                ) { res ->
                    if (res != "true") moveTaskToBack(true)
                }
            }
        })

        // Push the status to the page every 2 s while the activity is started.
        lifecycleScope.launch {
            // The loop is cancelled when the activity drops below STARTED and starts again on the
            // next start, so a stopped activity pushes nothing.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { pushStatus(); delay(2_000) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles a camera attached while the activity is already running.
        handleUsbIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves history and page state for the restoreState call in onCreate.
        web.saveState(outState)
    }

    override fun onDestroy() {
        // The callbacks are detached before destroy so that no late event can reach a destroyed
        // WebView.
        graph.webInbox.attach(null)
        UsbCameraReceiver.onIncoming = null
        UsbCameraReceiver.onIncomingFailed = null
        web.destroy()
        super.onDestroy()
    }

    // ---- page → native events (after navigation committed) -------------------

    /** Attaches the engine callbacks to the current page. */
    fun onPageReady() {
        // Inbox photos are pushed without a pageIsOurs check. onPageStarted detaches this
        // callback, so it lives only until the next navigation starts.
        graph.webInbox.attach { json ->
            runOnUiThread { js("window.__pmNative&&window.__pmNative.photo($json)") }
        }
        // These USB callbacks survive navigation. The pageIsOurs check inside them is what keeps
        // events away from foreign pages.
        UsbCameraReceiver.onIncoming = { name ->
            val n = JSONObject().put("name", name)
            runOnUiThread {
                if (pageIsOurs) js("window.__pmNative&&window.__pmNative.incoming&&window.__pmNative.incoming($n)")
            }
        }
        UsbCameraReceiver.onIncomingFailed = { name ->
            val n = JSONObject().put("name", name)
            runOnUiThread {
                if (pageIsOurs) js("window.__pmNative&&window.__pmNative.incomingFailed&&window.__pmNative.incomingFailed($n)")
            }
        }
        pushStatus()
    }

    /**
     * Builds a snapshot with ftp, usb, folder, last, received and waiting keys. ips lists the
     * second element of each localIpv4 pair, via falls back to "USB", and absent values become
     * JSON null rather than missing keys.
     */
    fun statusJson(): JSONObject {
        val st: IngestStatus = IngestService.status.value
        val s = graph.settings.current
        return JSONObject()
            .put("ftp", JSONObject()
                .put("on", st.ftpRunning).put("error", st.ftpError ?: JSONObject.NULL)
                .put("ips", JSONArray().apply { NetUtils.localIpv4().forEach { put(it.second) } })
                .put("port", s.ftpPort).put("user", s.ftpUser))
            .put("usb", JSONObject()
                .put("camera", st.usbCamera ?: JSONObject.NULL)
                .put("message", st.usbMessage ?: JSONObject.NULL)
                .put("live", st.usbLive).put("liveOn", st.usbLiveOn)
                .put("shutter", st.usbShutter)
                .put("via", st.cameraVia ?: "USB")
                .put("wifi", st.wifiCamera ?: JSONObject.NULL))
            // Folder-watch source, if any.
            .put("folder", if (st.folderWatch == null) JSONObject.NULL
                else JSONObject().put("text", st.folderWatch).put("ok", st.folderOk))
            .put("last", st.lastEvent ?: JSONObject.NULL)
            .put("received", graph.photos.receivedThisRun.value)
            .put("waiting", graph.webInbox.waiting())
    }

    fun pushStatus() {
        // The status object is spliced in as a JavaScript object literal, so the page gets it
        // already parsed.
        if (pageIsOurs) js("window.__pmNative&&window.__pmNative.status(${statusJson()})")
    }

    /**
     * Fire-and-forget: the result is discarded.
     */
    private fun js(code: String) {
        web.evaluateJavascript(code, null)
    }

    private fun handleUsbIntent(intent: Intent?) {
        // Intents with any other action, or with no action, are ignored.
        if (intent?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        val dev = IntentCompat.getParcelableExtra(
            intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java
        ) ?: return
        // The activity only passes the device on; the service owns the connection.
        IngestService.connectUsb(this, dev)
    }

    // ---- client / chrome -----------------------------------------------------

    private fun isOurs(uri: Uri?) =
        uri != null && uri.scheme == "https" && uri.host == HOST

    /**
     * Grants camera capture only when the resource is video, the current page is ours and the
     * request's own origin is ours. Everything else is denied.
     */
    private inner class Chrome : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread {
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && pageIsOurs &&
                    isOurs(request.origin)
                ) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // Only one camera request can wait at a time, so an older one is denied
                        // before the new request replaces it.
                        cameraRequest?.deny()
                        cameraRequest = request
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                } else request.deny() // MIDI etc. stays denied
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            // Forgets a request the page withdrew, so the permission result finds nothing to
            // grant.
            if (cameraRequest == request) cameraRequest = null
        }

        override fun onShowFileChooser(
            view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
        ): Boolean {
            // Answers any earlier chooser with null so that it is not left pending.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            return try {
                pickFile.launch(params.createIntent())
                true
            } catch (e: Exception) {
                // A picker that cannot be launched clears the stored callback and answers null
                // right away.
                fileCallback = null
                callback.onReceiveValue(null)
                false
            }
        }
    }

    /**
     * Decides which navigations stay inside the WebView and serves the /__native/ paths and the
     * offline shell.
     */
    private inner class Client : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Detach the engine callbacks whenever a new page starts loading.
            pageIsOurs = isOurs(Uri.parse(url))
            // Only the photo inbox is detached here. onPageReady attaches it again for the new
            // page.
            graph.webInbox.attach(null)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            val path = u.path ?: ""
            // Our own pages stay inside the WebView, except the /e/, /g/ and
            // /dl/ links.
            val ours = isOurs(u) && !path.startsWith("/e/") &&
                !path.startsWith("/g/") && !path.startsWith("/dl/")
            // Returning false lets the WebView load the URL itself.
            if (ours) return false
            // Everything else goes to an external viewer.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }
            return true
        }

        /**
         * Returning null lets the network handle the request. Requests to other hosts always get
         * null.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val u = request.url
            if (!isOurs(u)) return null
            val path = u.path ?: ""

            // Live preview frame after sequence `after`; 204 when there is none.
            if (path == LIVE_PATH) {
                // A missing or non-numeric after becomes 0; for example, after=abc asks for frames
                // after 0.
                val after = u.getQueryParameter("after")?.toLongOrNull() ?: 0L
                // The result pairs a sequence number with JPEG bytes. The number is sent back in
                // X-Seq, so a later poll can pass it as after.
                val f = UsbCameraReceiver.liveFrame(after, 700)
                    ?: return WebResourceResponse(
                        "image/jpeg", null, 204, "No frame",
                        mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0))
                    )
                return WebResourceResponse(
                    "image/jpeg", null, 200, "OK",
                    mapOf("Cache-Control" to "no-store", "X-Seq" to f.first.toString()),
                    ByteArrayInputStream(f.second)
                )
            }

            // Native-held photos.
            if (path.startsWith(WebInbox.PATH)) {
                // The name is the rest of the path, so /__native/photo/a.jpg looks up "a.jpg".
                // When webInbox has no such file, the response is 404.
                val f = graph.webInbox.file(path.removePrefix(WebInbox.PATH))
                    ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                        emptyMap(), ByteArrayInputStream("".toByteArray()))
                return WebResourceResponse(
                    "image/jpeg", null, 200, "OK",
                    mapOf("Cache-Control" to "no-store"), FileInputStream(f)
                )
            }

            // Offline shell: main-frame GETs of the app document are served
            // through OfflinePage.
            if (request.isForMainFrame && request.method == "GET" &&
                (path.isEmpty() || path == "/" || path == "/index.html" ||
                    path == "/app" || path == "/app/" || path == "/app/index.html")
            ) {
                // Only exact document paths are served this way: /app/ matches, but /app/settings
                // does not.
                return OfflinePage.serve(this@WebAppActivity, u.toString())
            }
            return null
        }
    }
}
