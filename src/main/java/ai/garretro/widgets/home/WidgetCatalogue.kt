package ai.garretro.widgets.home

/**
 * The catalogue a placement picks from. It lists every widget, including
 * those not shipped yet, which are announced by their state rather than
 * hidden.
 *
 * This list is only what the picker *shows*.
 */
object WidgetCatalogue {

    /**
     * The label is null only for SHIPPED; the other states carry the text that announces them.
     */
    enum class State(val label: String?) {
        SHIPPED(null),
        NEXT("Next"),
        LATER("Not yet"),
    }

    /** A drawn thumbnail for the two clock widgets; other entries have none. */
    enum class Preview { NONE, DIGITAL, ANALOG }

    data class Entry(
        val id: String,
        val name: String,
        val line: String,
        val state: State,
        val preview: Preview = Preview.NONE,
    )

    /**
     * Entries are grouped SHIPPED, then NEXT, then LATER, and ids are distinct. Only the two
     * clocks set a preview; the rest fall back to NONE.
     */
    val entries: List<Entry> = listOf(
        Entry("clock-digital", "Clock · digital", "Time and date, ticking itself. Needs no data and no network.", State.SHIPPED, Preview.DIGITAL),
        Entry("clock-analog", "Clock · analog", "The same clock as a dial. Resize it to taste.", State.SHIPPED, Preview.ANALOG),
        Entry("planning", "Planning", "Today, coming up, and the year's trips.", State.NEXT),
        Entry("weather", "Weather", "The day's outlook and the next few days.", State.NEXT),
        Entry("calendar", "Calendar", "Your next events, across every calendar you have.", State.LATER),
        Entry("email", "Email", "Unread counts and recent senders. Never a message body.", State.LATER),
        Entry("running", "Running", "The last run and the next planned session.", State.LATER),
        Entry("location", "Location", "Where each person is, as an avatar circle.", State.LATER),
        Entry("finance", "Finance", "Balances — if Finance is part of your access.", State.LATER),
    )
}
