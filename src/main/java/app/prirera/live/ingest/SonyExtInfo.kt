package app.prirera.live.ingest

/** What the camera reports it can do. */
data class SonyExtInfo(
    val version: Int,
    val props: Set<Int>,
    val controls: Set<Int>,
)
