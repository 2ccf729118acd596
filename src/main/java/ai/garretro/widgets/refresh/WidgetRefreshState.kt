package ai.garretro.widgets.refresh

import org.json.JSONObject
import java.io.File

/**
 * What the last attempt produced, as the home screen sees it.
 *
 * This is device-only state: it is written under `widgets/` by the worker
 * and read by the home screen. Reading is forgiving: a missing or
 * unreadable file reads as *no attempt yet*, never as a crash.
 */
object WidgetRefreshState {

    const val DIR = "widgets"
    const val FILENAME = "refresh.json"

    /**
     * The ids are the stored form. Renaming one makes files already written read back as
     * NOTHING_YET.
     */
    enum class Outcome(val id: String) {
        REFRESHED("refreshed"),
        NOTHING_YET("nothing-yet"),
        SIGNED_OUT("signed-out"),
        FAILED("failed");

        companion object {
            /**
             * An unknown or empty id falls back to NOTHING_YET rather than failing.
             */
            fun of(id: String): Outcome = entries.find { it.id == id } ?: NOTHING_YET
        }
    }

    data class State(
        val lastAttemptMillis: Long,
        val outcome: Outcome,
        /** A short human reason: the failure message, or what nothing-yet wanted. */
        val detail: String? = null,
    )

    /** Write the state of the attempt that just finished, via a temporary file. */
    fun write(root: File, state: State): Boolean = try {
        val dir = File(root, DIR)
        /**
         * The mkdirs result is ignored. If the directory is missing, writeText throws and write
         * returns false.
         */
        dir.mkdirs()
        val json = JSONObject()
            .put("lastAttemptMillis", state.lastAttemptMillis)
            .put("outcome", state.outcome.id)
            .put("detail", state.detail ?: JSONObject.NULL)
        val target = File(dir, FILENAME)
        /**
         * The text goes to a sibling file first, so a reader sees either the old target or the
         * whole new one, never a half-written file.
         */
        val tmp = File(dir, "$FILENAME.tmp")
        tmp.writeText(json.toString())
        /**
         * The rename's result is write's result.
         */
        tmp.renameTo(target)
    } catch (_: Exception) {
        false
    }

    /** `null` = no attempt has ever been made from this device. */
    fun read(root: File): State? {
        val file = File(File(root, DIR), FILENAME)
        // An absent file reads as null, the same as no attempt.
        if (!file.exists()) return null
        return try {
            parse(file.readText())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Pure, so the format is proven without a device.
     *
     * Returns `null` for text that is not a JSON object; missing fields fall
     * back to no timestamp, [Outcome.NOTHING_YET] and no detail.
     */
    fun parse(json: String): State? {
        val obj = try {
            JSONObject(json)
        } catch (_: Exception) {
            return null
        }
        // optString would turn a JSON null into the text "null". Both an explicit null and "" end
        // as a null detail.
        val detail = if (obj.isNull("detail")) "" else obj.optString("detail", "")
        return State(
            lastAttemptMillis = obj.optLong("lastAttemptMillis", 0L),
            outcome = Outcome.of(obj.optString("outcome", "")),
            detail = detail.takeIf { it.isNotEmpty() },
        )
    }
}
