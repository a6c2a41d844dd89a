package app.prirera.live.ingest

// PTP event: its code and one parameter.
data class PtpEvent(val code: Int, val param: Int)
