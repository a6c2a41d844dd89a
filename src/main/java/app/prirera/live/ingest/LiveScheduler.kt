package app.prirera.live.ingest

/**
 * Decides what to do with the link on each turn:
 *
 *  * WAIT  — live view is on, but a shot was taken less than [IDLE_GAP_MS] ago, or no slice can be sent now.
 *  * SLICE — live view is on, the idle gap has passed and a slice can be sent: send one slice sized by
 *            [sliceBytes] to the measured link rate.
 *  * FULL  — live view is off, or the request is urgent.
 */
object LiveScheduler {
    enum class Mode { WAIT, SLICE, FULL }

    /** After a shot, wait this long before sending live-view slices again. */
    const val IDLE_GAP_MS = 2500L
    /**
     * At START_RATE a slice is 2000 × 35 = 70,000 bytes, inside 49,152..1,048,576.
     */
    const val SLICE_MS = 35
    const val MIN_SLICE = 48 * 1024
    const val MAX_SLICE = 1024 * 1024
    const val START_RATE = 2_000.0        // bytes/ms seed (~2 MB/s)

    fun mode(liveOn: Boolean, urgent: Boolean, now: Long, lastShotAt: Long, canSlice: Boolean): Mode =
        when {
            // Checked first, so an off or urgent request is FULL even right after a shot.
            !liveOn || urgent          -> Mode.FULL
            (now - lastShotAt) < IDLE_GAP_MS -> Mode.WAIT
            canSlice                   -> Mode.SLICE
            else                       -> Mode.WAIT
        }

    /** Slice byte size for [sliceMs] at the given bytes/ms rate, bounded to [MIN_SLICE]..[MAX_SLICE]. */
    fun sliceBytes(rate: Double, sliceMs: Int = SLICE_MS): Int =
        (rate * sliceMs).toLong().coerceIn(MIN_SLICE.toLong(), MAX_SLICE.toLong()).toInt()

    /** Fold a completed slice's size + measured time into a smoothed bytes/ms rate. */
    fun updateRate(rate: Double, bytes: Long, ms: Long): Double {
        if (bytes <= 0) return rate
        // A zero or negative time counts as 1 ms, so the division never hits zero.
        val measured = bytes.toDouble() / ms.coerceAtLeast(1L)
        // Example: rate 2000 and measured 1000 give 0.6 × 2000 + 0.4 × 1000 = 1600.
        return 0.6 * rate + 0.4 * measured
    }
}
