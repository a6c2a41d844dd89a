package app.prirera.live.session

/**
 * What one slot shows: a photo (null for an empty slot), enlarged by [zoom] (1..4) and shifted by
 * [ox] and [oy] (-1..1, from one edge of the spare image to the other; 0 is centred).
 */
data class SlotFill(val photoId: String? = null, val zoom: Float = 1f, val ox: Float = 0f, val oy: Float = 0f)
