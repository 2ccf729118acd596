package ai.garretro.widgets.cache

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * WidgetCache — a per-widget JSON file under `<root>/widgets/<kind>.json` holding the
 * human-readable text a widget should show.
 *
 * File-per-kind means each [Kind] is read and written through its own file only.
 */
object WidgetCache {

    /** The directory that holds one `<kind>.json` per widget. */
    const val CACHE_DIR = "widgets"

    private const val FILENAME_SUFFIX = ".json"

    /** The widget a cached snapshot belongs to — its [id] also names the per-widget file. */
    enum class Kind(val id: String) {
        /**
         * Each id names a file and must match the stored "widget" field, so renaming one leaves
         * the old file unread.
         */
        PLANNING("planning"),
        WEATHER("weather"),
        FINANCE("finance"),
        LOCATION("location"),
        EMAIL("email"),
        CALENDAR("calendar"),
        RUNNING("running"),
        ;

        /** The cache filename for this kind, e.g. `planning.json`. */
        val filename: String get() = id + FILENAME_SUFFIX
    }

    /** One renderable line — a stable [id], the [primary] text the widget shows, and an
     *  optional [secondary] line. */
    data class Row(val id: String, val primary: String, val secondary: String? = null)

    /** A published snapshot — [rows] in display order, [updatedAtMillis] and an optional [title]. */
    data class Snapshot(
        val updatedAtMillis: Long,
        val title: String? = null,
        val rows: List<Row> = emptyList(),
    )

    fun dir(root: File): File = File(root, CACHE_DIR)

    /**
     * Reads and parses the snapshot for [kind], or null when the file is absent or malformed;
     * a read never throws.
     */
    fun read(root: File, kind: Kind): Snapshot? {
        val file = File(dir(root), kind.filename)
        if (!file.exists()) return null
        return try {
            parse(kind, file.readText())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses a snapshot from its JSON [json] — the same shape [write] produces.
     * Returns null on malformed JSON or a `widget` id other than [kind]'s; a missing `rows`
     * array yields no rows, and rows with both an empty `id` and an empty `primary` are skipped.
     */
    fun parse(kind: Kind, json: String): Snapshot? = try {
        val obj = JSONObject(json)
        // A missing "widget" reads as "", which matches no kind, so such a file is rejected.
        if (obj.optString("widget", "") != kind.id) null
        else {
            val rowsArr = obj.optJSONArray("rows") ?: JSONArray()
            val rows = buildList {
                for (i in 0 until rowsArr.length()) {
                    // Entries that are not objects are skipped rather than failing the whole
                    // snapshot.
                    val r = rowsArr.optJSONObject(i) ?: continue
                    val id = r.optString("id", "")
                    val primary = r.optString("primary", "")
                    // Only rows empty in both fields are dropped, so a kept row may still have an
                    // empty id.
                    if (id.isEmpty() && primary.isEmpty()) continue
                    add(Row(id = id, primary = primary, secondary = r.optString("secondary", "").takeUnless { it.isEmpty() || r.isNull("secondary") }))
                }
            }
            // A missing timestamp becomes 0.
            Snapshot(updatedAtMillis = obj.optLong("updatedAtMillis", 0L),
                title = obj.optString("title", "").takeUnless { it.isEmpty() || obj.isNull("title") },
                rows = rows)
        }
    } catch (_: Exception) {
        // Non-object or truncated text throws here and yields null, so callers see it as absent.
        null
    }

    /**
     * Serializes [kind]'s [snapshot] to its file, replacing the whole file. Creates the cache
     * directory when absent. Returns false when writing fails.
     */
    fun write(root: File, kind: Kind, snapshot: Snapshot): Boolean {
        return try {
            // The mkdirs result is ignored; a missing directory makes writeText throw, which
            // returns false.
            val d = dir(root).apply { mkdirs() }
            val rows = JSONArray()
            snapshot.rows.forEach { row ->
                rows.put(
                    JSONObject()
                        .put("id", row.id)
                        .put("primary", row.primary)
                        .put("secondary", row.secondary ?: JSONObject.NULL),
                )
            }
            val body = JSONObject()
                .put("widget", kind.id)
                .put("updatedAtMillis", snapshot.updatedAtMillis)
                .put("title", snapshot.title ?: JSONObject.NULL)
                .put("rows", rows)
            // Write to a sibling tmp path, then rename it over the target.
            val target = File(d, kind.filename)
            // Readers see the old or the new whole file, never a partial one; the result is the
            // rename's success.
            val tmp = File(d, kind.filename + ".tmp")
            tmp.writeText(body.toString())
            tmp.renameTo(target)
        } catch (_: Exception) {
            false
        }
    }

    /** Deletes [kind]'s snapshot file. */
    fun clear(root: File, kind: Kind): Boolean = File(dir(root), kind.filename).delete()

    /** Deletes every file in the cache directory, stopping at the first failed delete. */
    fun clearAll(root: File): Boolean {
        val d = dir(root)
        // A missing directory lists as null, meaning nothing to clear; all() stops at the first
        // false.
        return d.listFiles()?.all { it.delete() } ?: true
    }
}
