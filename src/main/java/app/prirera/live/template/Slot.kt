package app.prirera.live.template

/** One webcam slot, in template-canvas pixels (top-left origin, no rotation). */
data class Slot(val x: Int, val y: Int, val w: Int, val h: Int) {
    override fun toString(): String = "Slot(x=$x, y=$y, w=$w, h=$h)"
}
