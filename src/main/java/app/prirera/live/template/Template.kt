/*
 * Describes a template's size, photo slots, print layout and folder, with conversion to and from
 * JSON. toJson writes every field except dir, which fromJson takes from its caller. layoutFor
 * chooses a print layout from an aspect ratio.
 */
package app.prirera.live.template

import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

data class Template(
    val id: String,
    val name: String,
    val width: Int,
    val height: Int,
    val slots: List<Slot>,
    val printLayout: PrintLayout,
    val builtIn: Boolean,
    val dir: File,
) {
    /**
     * The overlay path is derived from dir on each access rather than stored.
     */
    val overlayFile: File get() = File(dir, "overlay.png")

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("width", width)
        put("height", height)
        put("printLayout", printLayout.name)
        put("builtIn", builtIn)
        put("slots", JSONArray(slots.map { s ->
            JSONObject().apply {
                put("x", s.x); put("y", s.y); put("w", s.w); put("h", s.h)
            }
        }))
    }

    companion object {
        /**
         * Missing id, width, height, slots or slot coordinates make org.json throw JSONException,
         * whereas name and builtIn fall back to defaults.
         */
        fun fromJson(dir: File, j: JSONObject): Template = Template(
            slots = j.getJSONArray("slots").let { arr ->
                (0 until arr.length()).map { i ->
                    val s = arr.getJSONObject(i)
                    Slot(s.getInt("x"), s.getInt("y"), s.getInt("w"), s.getInt("h"))
                }
            },
            printLayout = runCatching { PrintLayout.valueOf(j.getString("printLayout")) }
                .getOrDefault(PrintLayout.PRINT_4X6),
            id = j.getString("id"),
            name = j.optString("name", "Template"),
            width = j.getInt("width"),
            height = j.getInt("height"),
            builtIn = j.optBoolean("builtIn", false),
            dir = dir,
        )

        /**
         * For example, 600x1800 has ratio 3.0, which selects STRIP_2X6, while 1200x1800 has ratio
         * 1.5, which selects PRINT_4X6. Orientation does not matter because the longer side is
         * always divided by the shorter.
         */
        fun layoutFor(w: Int, h: Int): PrintLayout =
            if (max(w, h).toFloat() / min(w, h) in 2.6f..3.4f) PrintLayout.STRIP_2X6
            else PrintLayout.PRINT_4X6
    }
}
