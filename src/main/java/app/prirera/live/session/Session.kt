package app.prirera.live.session

/** The print in progress: the template it fills and what each of the template's slots holds. */
data class Session(val id: String, val templateId: String, val fills: List<SlotFill>) {
    /** How many slots hold a photo. */
    val filled: Int get() = fills.count { it.photoId != null }

    /** A copy with the fill of slot [index] replaced; an index outside the slots changes nothing. */
    fun withFill(index: Int, fill: SlotFill): Session =
        copy(fills = fills.mapIndexed { i, f -> if (i == index) fill else f })
}
