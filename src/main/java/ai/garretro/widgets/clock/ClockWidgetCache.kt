/*
 * Persists the digital clock widget's label and 12/24-hour choice as a small JSON file in a
 * caller-supplied directory. read and parse turn the file or any JSON text into Settings. Missing
 * fields fall back to DEFAULTS, and failures become null. write serialises to a temporary file and
 * then renames it onto the target. ensureFromStub returns the cached copy when it is readable.
 * Otherwise it seeds from stub text or DEFAULTS, writes that back and returns it.
 */
package ai.garretro.widgets.clock

import org.json.JSONObject
import java.io.File

/**
 * Read/write helper for the digital clock widget's cached settings at
 * `{context.filesDir}/clock-widget/settings.json`. On first launch, the cache
 * is seeded from the bundled `clock-widget-stub.json` asset so the widget has
 * something to render.
 */
internal object ClockWidgetCache {

    data class Settings(
        val label: String,
        val use24Hour: Boolean,
        val updatedAtMillis: Long,
    )

    /**
     * Supplies the value of each missing JSON field, and is the whole result when the stub is
     * absent or unparseable.
     */
    val DEFAULTS = Settings(
        label = "",
        use24Hour = true,
        updatedAtMillis = 0L,
    )

    const val CACHE_DIR = "clock-widget"
    const val FILENAME = "settings.json"

    /**
     * Returns null both for a missing file and for an unreadable or malformed one, so
     * ensureFromStub re-seeds in either case.
     */
    fun read(dir: File): Settings? {
        val file = File(dir, FILENAME)
        if (!file.exists()) return null
        return try {
            parse(file.readText())
        } catch (_: Exception) {
            null
        }
    }

    fun write(dir: File, settings: Settings): Boolean {
        return try {
            dir.mkdirs()
            val target = File(dir, FILENAME)
            // The full JSON goes to a temporary file first. The target is replaced only by the
            // rename, and the method returns the rename's result.
            val tmp = File(dir, "$FILENAME.tmp")
            tmp.writeText(
                JSONObject()
                    .put("label", settings.label)
                    .put("use24Hour", settings.use24Hour)
                    .put("updatedAtMillis", settings.updatedAtMillis)
                    .toString()
            )
            tmp.renameTo(target)
        } catch (_: Exception) {
            false
        }
    }

    fun ensureFromStub(dir: File, stubJson: String?): Settings {
        val cached = read(dir)
        if (cached != null) return cached
        // The stub's own timestamp is replaced with the current time. A null or invalid stub
        // yields DEFAULTS, whose timestamp stays 0.
        val parsed = stubJson?.let { parse(it) }?.copy(updatedAtMillis = System.currentTimeMillis())
            ?: DEFAULTS
        // The write result is ignored. If the write fails, the caller still gets the settings, and
        // the next call seeds again.
        write(dir, parsed)
        return parsed
    }

    /**
     * For example, {"label":"  Office "} gives label "Office", use24Hour true and updatedAtMillis
     * 0. Text that is not a JSON object returns null.
     */
    fun parse(json: String): Settings? {
        val obj = try {
            JSONObject(json)
        } catch (_: Exception) {
            return null
        }
        return Settings(
            label = obj.optString("label", DEFAULTS.label).trim(),
            use24Hour = if (obj.has("use24Hour")) obj.optBoolean("use24Hour", DEFAULTS.use24Hour) else DEFAULTS.use24Hour,
            updatedAtMillis = obj.optLong("updatedAtMillis", DEFAULTS.updatedAtMillis),
        )
    }
}
