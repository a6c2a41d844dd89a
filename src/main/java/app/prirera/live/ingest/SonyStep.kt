package app.prirera.live.ingest

/** One property-change step: set [prop] to [value], then wait [waitMs]. */
data class SonyStep(val prop: Int, val value: Int, val waitMs: Long)
