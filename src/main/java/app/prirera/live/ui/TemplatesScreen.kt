package app.prirera.live.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.prirera.live.data.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun importTemplate(
    context: Context,
    uri: Uri,
    message: MutableState<String>,
    graph: AppGraph,
) {
    message.value = "Reading template…"
    val name = displayName(context, uri)
    // Only the import runs on the IO dispatcher; message updates stay on the caller's context.
    val imported = withContext(Dispatchers.IO) {
        runCatching { graph.templateImporter.import(context, uri, name) }
    }
    // The session switches templates only on success; a failure shows its message, or a fallback
    // when it has none.
    message.value = imported.fold(
        onSuccess = { templateImport ->
            graph.sessions.setTemplate(templateImport.id)
            "Imported \"${templateImport.name}\": found ${templateImport.slots.size} photo window(s), " +
                "${templateImport.printLayout.label}. It is now the active template."
        },
        onFailure = { it.message ?: "Import failed." },
    )
}
