/*
 * Shows the templates screen, where overlay templates are imported, browsed, activated and
 * deleted. The template list and the current session come from flows on the app graph and are
 * collected as Compose state, so the grid redraws when either changes. A picked PNG goes to
 * importPicked on a coroutine, which reports progress and its outcome through the message state.
 * Setting toDelete opens a confirmation dialog. If the deleted template was the active one, the
 * first remaining template becomes active.
 */
package app.prirera.live.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.prirera.live.PrireraApp
import app.prirera.live.data.AppGraph
import app.prirera.live.render.ImageUtils
import app.prirera.live.session.Session
import app.prirera.live.template.Template
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Imports a picked PNG as a template and makes it the active one; [message] gets each step's text. */
internal suspend fun importPicked(
    context: Context,
    uri: Uri,
    message: (String) -> Unit,
    graph: AppGraph,
) {
    // The progress text is set before any file work starts, so the user sees it while the import
    // runs.
    message("Reading template…")
    // The display name is looked up on the caller's dispatcher, before the switch to IO.
    val name = displayName(context, uri)
    // importPng returns a Result, and running it on Dispatchers.IO keeps the PNG read and parse
    // off the main thread.
    val imported = withContext(Dispatchers.IO) { graph.templates.importPng(context, uri, name) }
    // On success the session switches to the new template before the message is built. On failure
    // the exception's text is shown, or "Import failed." if it has none.
    message(imported.fold(
        onSuccess = { template ->
            graph.sessions.setTemplate(template.id)
            "Imported \"${template.name}\": found ${template.slots.size} photo window(s), " +
                "${template.printLayout.label}. It is now the active template."
        },
        onFailure = { it.message ?: "Import failed." },
    ))
}

@Composable
fun TemplatesScreen() {
    val g = PrireraApp.graph
    val context = LocalContext.current
    // Both flows recompose this screen on each emission and stop being collected while the
    // lifecycle is below STARTED.
    val templates by g.templates.templates.collectAsStateWithLifecycle()
    val session by g.sessions.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Held with remember only, so the message clears when the screen leaves composition or the
    // activity is recreated.
    var message by remember { mutableStateOf<String?>(null) }
    // A non-null value is what shows the delete dialog; each way of closing it sets this back to
    // null.
    var toDelete by remember { mutableStateOf<Template?>(null) }

    // OpenDocument gives null when the user cancels. The import runs in the composition's scope,
    // so it is cancelled if the screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importPicked(context, uri, { message = it }, g) }
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { picker.launch(arrayOf("image/png")) }) { buttonLabel("Import transparent template") }
            Text(
                "Design in Canva or Photoshop at 300 dpi (2x6 strip = 600×1800 px, 4x6 = 1200×1800 px). Leave each photo window " +
                    "fully transparent and export as PNG. Windows are numbered top-to-bottom, then left-to-right: shot 1 goes " +
                    "in window 1.",
                style = MaterialTheme.typography.bodySmall, color = Color.Gray,
                modifier = Modifier.weight(1f),
            )
        }
        message?.let { Text(it, color = Gold) }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(200.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id keeps each card's remembered thumbnail attached to its template when
            // items are added or removed.
            items(templates, key = { it.id }) { template ->
                templateCard(template, g, session) { toDelete = it }
            }
        }
    }

    toDelete?.let { t ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { dialogTitle("Delete template?") },
            text = {
                Text(
                    "\"${t.name}\" will be removed from this tablet. Photos and finished prints are not affected."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    g.templates.delete(t)
                    if (session.templateId == t.id) {
                        // Reads the flow's value at click time rather than the templates snapshot
                        // captured during composition. If no template is left, the session keeps
                        // its current id.
                        g.templates.templates.value.firstOrNull()?.let { g.sessions.setTemplate(it.id) }
                    }
                }) { confirmLabel("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { dismissLabel("Cancel") } },
        )
    }
}

/** The overlay PNG with each photo window numbered. */
@Composable
private fun TemplateThumb(t: Template, modifier: Modifier) {
    // The thumbnail is letterboxed inside the given box so the template keeps its aspect ratio.
    BoxWithConstraints(modifier.background(Color(0xFF333333)), contentAlignment = Alignment.Center) {
        val ratio = t.width.toFloat() / t.height
        // Example: a 200×240 dp box and a 600×1800 px template give ratio 0.333. Since 200/240 =
        // 0.833 is greater, the box is taller than needed, so w = 240 × 0.333 = 80 dp and h = 240
        // dp.
        val w = if (maxWidth / maxHeight > ratio) maxHeight * ratio else maxWidth
        val h = w / ratio
        // Continuing that example, unit is 80/600 dp per template pixel, so a slot at x = 60 px is
        // drawn 8 dp from the left.
        val unit = w / t.width // slot coords are in template pixels

        // The grey background shows through the overlay's transparent windows, which makes the
        // photo areas visible.
        Box(Modifier.size(w, h).background(Color(0xFF6B6B6B)), contentAlignment = Alignment.TopStart) {
            // FillBounds is used because the box already has the template's aspect ratio, so
            // nothing is distorted.
            Thumb(t.overlayFile, Modifier.fillMaxSize(), 600, ContentScale.FillBounds)
            // Labels are 1-based in list order, matching the shot numbering described on the
            // import hint.
            t.slots.forEachIndexed { i, s ->
                Box(Modifier.offset(x = unit * s.x, y = unit * s.y).size(unit * s.w, unit * s.h), contentAlignment = Alignment.Center) {
                    Text("${i + 1}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Any exception from the query, a null cursor, an empty cursor or a null name all fall back to "My
 * template". Only the last extension is dropped, so "strip.v2.png" becomes "strip.v2", and a name
 * with no dot is kept whole.
 */
private fun displayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver
            .query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()?.substringBeforeLast('.') ?: "My template"

/** One cell of the template grid; marked and not offered again when it is the session's template. */
@Composable
private fun templateCard(t: Template, g: AppGraph, session: Session, onDelete: (Template) -> Unit) {
    // This is the only place activity is decided: it drives the gold border, the disabled Use
    // button and its "Active" label.
    val active = session.templateId == t.id
    Card(border = if (active) BorderStroke(2.dp, Gold) else null) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TemplateThumb(t, Modifier.fillMaxWidth().height(240.dp))
            Text(t.name, fontWeight = FontWeight.Bold)
            Text(
                "${t.printLayout.label} · ${t.slots.size} photo window(s)",
                style = MaterialTheme.typography.bodySmall, color = Color.Gray,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { g.sessions.setTemplate(t.id) }, enabled = !active) {
                    buttonLabel(if (active) "Active" else "Use")
                }
                // Built-in designs can't be deleted.
                if (!t.builtIn) TextButton(onClick = { onDelete(t) }) { buttonLabel("Delete") }
            }
        }
    }
}

/** An image file, decoded no larger than [maxEdge]; nothing while it can't be read. */
@Composable
private fun Thumb(file: File, modifier: Modifier, maxEdge: Int, contentScale: ContentScale) {
    // The file's modification time is part of the key, so a file rewritten at the same path is
    // decoded again. Decoding happens during composition, on the main thread.
    val bitmap = remember(file, file.lastModified(), maxEdge) { ImageUtils.decodeOriented(file, maxEdge)?.asImageBitmap() }
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = contentScale) }
}

/**
 * These label helpers keep button and dialog text styling in one place; only the confirm label has
 * its own colour.
 */
@Composable
private fun buttonLabel(text: String) = Text(text)

@Composable
private fun dialogTitle(text: String) = Text(text, fontWeight = FontWeight.Bold)

@Composable
private fun confirmLabel(text: String) = Text(text, color = Pm.Bad)

@Composable
private fun dismissLabel(text: String) = Text(text)
