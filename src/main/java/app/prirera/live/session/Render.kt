package app.prirera.live.session

import java.io.File

/** A finished print, saved as [file]; its id is the session's. */
data class Render(val id: String, val file: File, val time: Long)
