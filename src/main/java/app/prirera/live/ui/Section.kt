package app.prirera.live.ui

/** Top-level sections of the app, each with its display label. */
enum class Section(val label: String) {
    LIVE("Live"),
    TEMPLATES("Templates"),
    /**
     * The displayed label "Prints" differs from the constant name GALLERY.
     */
    GALLERY("Prints"),
    SETTINGS("Settings")
}
