package app.prirera.live.data

import android.content.Context
import app.prirera.live.render.BitmapCache
import app.prirera.live.session.SessionManager
import app.prirera.live.share.ShareServer
import app.prirera.live.template.TemplateRepository
import app.prirera.live.web.WebInbox

/** Manual DI: one graph per process. */
class AppGraph(context: Context) {
    val storage = Storage(context)
    val settings = Settings(context)
    val templates = TemplateRepository(storage)
    val photos = PhotoStore(context, storage, settings)
    /**
     * maxMemory is in bytes, so a 256 MB heap gives a limit of 53687091.
     */
    val previewCache = BitmapCache((Runtime.getRuntime().maxMemory() / 5).toInt())
    val sessions = SessionManager(context, storage, settings, templates, photos)
    val shareServer = ShareServer(storage)
    val webInbox = WebInbox(storage)

    init {
        // Every photo that PhotoStore reports fills the print in progress and is also added to webInbox.
        photos.onNewPhoto = { sessions.onNewPhoto(it); webInbox.add(it) }
    }
}
