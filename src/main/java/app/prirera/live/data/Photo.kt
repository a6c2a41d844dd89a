/*
 * One captured photo: its id, image file, thumbnail file, source and time.
 */
package app.prirera.live.data

import java.io.File

data class Photo(val id: String, val file: File, val thumb: File, val source: String, val time: Long)
