/*
 * Shows the app's settings as one scrolling Compose page and writes each edit straight back. The
 * screen reads three flows (the stored settings, the ingest service's status and the USB camera
 * log) and redraws whenever one changes. Every control passes a copy of AppSettings with one field
 * changed to save(), which updates the store and then calls IngestService.restart. Photo access is
 * plain local state that is read again after the permission prompt answers and on each resume. The
 * field helpers keep their own text, which is reset whenever the stored value changes.
 */
package app.prirera.live.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.prirera.live.PrireraApp
import app.prirera.live.data.AppSettings
import app.prirera.live.ingest.FolderWatcher
import app.prirera.live.ingest.IngestService
import app.prirera.live.ingest.UsbCameraReceiver

/** The app's settings and its templates, opened from the page's settings button. */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PrireraTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { SettingsScreen() }
            }
        }
    }
}

@Composable
private fun SettingsScreen() {
    val context = LocalContext.current
    val g = PrireraApp.graph
    // collectAsStateWithLifecycle collects only while the activity is at least started, so the
    // page shows the last collected values until it comes back.
    val s by g.settings.state.collectAsStateWithLifecycle()
    val status by IngestService.status.collectAsStateWithLifecycle()
    val log by UsbCameraReceiver.logLines.collectAsStateWithLifecycle()
    // Nothing pushes permission changes to this state, so it is read again after the prompt and on
    // each resume.
    var photoAccess by remember { mutableStateOf(FolderWatcher.hasAccess(context)) }

    // Each change is saved and applied to the running receivers.
    fun save(change: (AppSettings) -> AppSettings) {
        // Every keystroke in a text field and every switch flip comes through here, so each one
        // causes its own restart.
        g.settings.update(change)
        IngestService.restart(context)
    }

    // The granted flag is ignored and hasAccess is checked again; it tests only the full read
    // permission, so on Android 14 a grant of selected photos alone still shows the button.
    val askPhotoAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        photoAccess = FolderWatcher.hasAccess(context)
        IngestService.restart(context)
    }
    // Access may have been changed in the system settings while the user was away.
    LifecycleResumeEffect(Unit) {
        photoAccess = FolderWatcher.hasAccess(context)
        settingsPauseOrDispose()
    }

    // The column scrolls as a whole, which is why the template grid at its end needs a fixed
    // height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        heading("Wi-Fi (FTP)")
        numberField("FTP port", s.ftpPort) { p -> save { it.copy(ftpPort = p) } }
        textField("FTP user", s.ftpUser) { v -> save { it.copy(ftpUser = v) } }
        textField("FTP password", s.ftpPass) { v -> save { it.copy(ftpPass = v) } }
        // The running note and the error come from separate status fields, so both, one or neither
        // can show.
        if (status.ftpRunning) Text("Receiver running", color = Ok)
        status.ftpError?.let { Text(it, color = Bad) }

        heading("Share page")
        numberField("HTTP port", s.httpPort) { p -> save { it.copy(httpPort = p) } }

        heading("Camera over Wi-Fi")
        switchRow("Connect to the camera over Wi-Fi", s.wifiCameraOn) { on -> save { it.copy(wifiCameraOn = on) } }
        textField("Camera address (blank: the Wi-Fi gateway)", s.wifiCameraHost) { v -> save { it.copy(wifiCameraHost = v) } }
        status.wifiCamera?.let { Text(it) }

        heading("SnapBridge")
        switchRow("Watch the SnapBridge folder", s.watchFolderOn) { on -> save { it.copy(watchFolderOn = on) } }
        textField("Folder name", s.watchFolder) { v -> save { it.copy(watchFolder = v) } }
        if (photoAccess) Text("Photo access is on", color = Ok)
        else Button(onClick = { askPhotoAccess.launch(FolderWatcher.permission) }) { Text("Allow photo access") }
        // The same line turns green or red depending on status.folderOk, not on whether the watch
        // switch is on.
        status.folderWatch?.let { Text(it, color = if (status.folderOk) Ok else Bad) }

        heading("Prints")
        switchRow("Start the next print when all slots are full", s.autoNextWhenFull) { on -> save { it.copy(autoNextWhenFull = on) } }
        switchRow("Two strips on one sheet", s.stripTwoUp) { on -> save { it.copy(stripTwoUp = on) } }
        switchRow("Save originals to the gallery", s.saveOriginalsToGallery) { on -> save { it.copy(saveOriginalsToGallery = on) } }

        heading("Camera log")
        // An empty log gets a placeholder, so the heading never stands alone.
        if (log.isEmpty()) Text("Nothing yet.", color = Pm.Muted)
        log.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = Pm.Muted) }

        heading("Templates")
        // The template grid scrolls by itself, so it gets a height of its own inside this column.
        Box(Modifier.fillMaxWidth().height(720.dp)) { TemplatesScreen() }
    }
}

@Composable
private fun heading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium, color = Gold)

@Composable
private fun textField(label: String, value: String, onChange: (String) -> Unit) {
    // The state is keyed on the stored value: typing shows at once, and when the saved value comes
    // back through the settings flow the state is rebuilt from it, so a change made elsewhere
    // replaces what was typed.
    var text by remember(value) { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onChange(it) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A number field; the value is saved whenever the text is a whole number. */
@Composable
private fun numberField(label: String, value: Int, onChange: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Only text that parses is saved: "8080" saves 8080, while "" or "80a" saves nothing, so the
    // stored port and the remembered key stay as they were and the unparsed text stays on screen.
    OutlinedTextField(
        value = text,
        onValueChange = { t -> text = t; t.toIntOrNull()?.let(onChange) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun switchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The switch shows the stored value, not local state, so it moves only once the saved
        // settings come back through the flow.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
