package app.prirera.live.template

/** Print size a template is laid out for. */
enum class PrintLayout(val label: String) {
    STRIP_2X6("2x6 strip"),
    PRINT_4X6("4x6 print")
}
