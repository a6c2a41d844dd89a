/*
 * Opens SettingsActivity under Robolectric with the accessibility manager shadowed to report an
 * enabled service, then finds the AndroidComposeView and keeps its node provider, so the screen is
 * read and driven through Compose semantics. open has to run first in each test, because it sets
 * decor and screen, which nodes, texts and draw all use. nodes walks the provider depth-first from
 * the host id and keys every node by its virtual id; tests pick elements out by text or by the
 * actions they offer. One test types a new FTP port and checks that the FTP greeting moves there;
 * the other checks headings, template cards and that a real picture was drawn.
 */
package app.prirera.live.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import android.view.accessibility.AccessibilityNodeProvider
import app.prirera.live.Booth
import java.io.File
import java.net.ConnectException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen driven as an accessibility service would: through its Compose view's node provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1920dp")
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val booth = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort()) }
    private lateinit var decor: View
    private lateinit var screen: AccessibilityNodeProvider

    @After fun stop() = booth.stop()

    private fun open() {
        // These switches make the manager report touch exploration and one enabled service, so the
        // Compose view fills its provider with nodes.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).apply {
            setEnabled(true); setTouchExplorationEnabled(true)
            setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo()))
        }
        decor = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
        booth.pump(500)
        // Depth-first search for the first view whose class simple name is AndroidComposeView;
        // gives null if the tree has none, which makes the !! below fail.
        fun View.compose(): View? = if (javaClass.simpleName == "AndroidComposeView") this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).compose() } }
        screen = decor.compose()!!.accessibilityNodeProvider
    }

    /** Virtual id to node, for every node now on screen. */
    private fun nodes(): Map<Int, AccessibilityNodeInfo> = LinkedHashMap<Int, AccessibilityNodeInfo>().apply {
        // Each node is stored before its children are visited, so the map's order follows the
        // screen's tree; a null node ends that branch.
        fun walk(id: Int) { screen.createAccessibilityNodeInfo(id)?.let { put(id, it); it.childIds().forEach(::walk) } }
        walk(AccessibilityNodeProvider.HOST_VIEW_ID)
    }
    private fun texts() = nodes().values.mapNotNull { it.text?.toString() }
    /**
     * getChildId packs the host view and virtual id together; getVirtualDescendantId takes back
     * the virtual part that createAccessibilityNodeInfo wants.
     */
    private fun AccessibilityNodeInfo.childIds() = (0 until childCount).map { AccessibilityNodeInfo.getVirtualDescendantId(getChildId(it)) }

    /** Draws the screen into a bitmap (graphicsMode NATIVE gives real pixels). */
    private fun draw(): Bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    /**
     * Writes into a target folder relative to the working directory, which must already exist.
     */
    private fun Bitmap.save(name: String) = File("target/$name").outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }

    @Test fun ftpPortTypedOnTheScreenMovesTheServer() {
        val old = booth.graph.settings.current.ftpPort
        val new = Booth.freePort()
        open()
        val all = nodes()
        // The port field is the node that accepts ACTION_SET_TEXT and has a child whose text is
        // the label "FTP port".
        val field = all.entries.first { (_, n) -> n.actionList.any { it.id == ACTION_SET_TEXT } && n.childIds().any { all[it]?.text?.toString() == "FTP port" } }.key
        val typed = Bundle().apply { putCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "$new") }
        assertTrue(screen.performAction(field, ACTION_SET_TEXT, typed))
        booth.pump()
        assertEquals(new, booth.graph.settings.current.ftpPort)
        // The changed setting must queue a service start with the restart action; the test
        // delivers that intent itself, since Robolectric records started services without running
        // them.
        val restart = shadowOf(app).nextStartedService
        assertEquals("app.prirera.live.RESTART_RECEIVER", restart.action)
        booth.serviceController.withIntent(restart).startCommand(0, 2)
        Socket("127.0.0.1", new).use { s ->
            s.soTimeout = 5000
            // A listening FTP server opens with a line starting with reply code 220.
            assertTrue(s.getInputStream().bufferedReader().readLine().startsWith("220"))
        }
        // Nothing listens on the old port any more, so connecting there must fail.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", old).close() }
    }

    @Test fun screenShowsItsSectionsAndACardPerTemplate() {
        open()
        val shot = draw().apply { save("settings-screen.png") }
        val seen = texts()
        val headings = listOf("Wi-Fi (FTP)", "Share page", "Camera over Wi-Fi", "SnapBridge", "Prints", "Camera log", "Templates")
        assertTrue("missing: ${headings - seen}", seen.containsAll(headings))
        val names = booth.graph.templates.templates.value.map { it.name }
        // Exactly four templates are expected, each with exactly one card title on screen and only
        // one card marked Active.
        assertEquals(4, names.size)
        names.forEach { assertEquals("cards named $it", 1, seen.count { t -> t == it }) }
        assertEquals(1, seen.count { it == "Active" })
        // Samples every eighth pixel in both directions; more than 20 distinct colours rules out
        // an empty or single-colour drawing.
        val colors = (0 until shot.height step 8).flatMap { y -> (0 until shot.width step 8).map { shot.getPixel(it, y) } }.toSet()
        assertTrue("a blank screenshot", colors.size > 20)
    }
}
