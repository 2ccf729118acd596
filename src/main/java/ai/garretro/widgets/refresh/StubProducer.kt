package ai.garretro.widgets.refresh

/**
 * The stand-in producer: it knows it has nothing to say.
 *
 * Nothing here sleeps or pretends to do work; the outcome depends only on
 * whether the user is signed in.
 */
object StubProducer {

    /**
     * Decide the outcome of an attempt. Pure, so it is proven without a
     * device; the worker supplies the session.
     */
    fun produce(signedIn: Boolean): Pair<WidgetRefreshState.Outcome, String> =
        if (!signedIn) {
            // Signed-out is checked first, so a signed-out user never gets NOTHING_YET.
            // refreshLine prints detail only for FAILED, so these texts are stored but not shown
            // there.
            WidgetRefreshState.Outcome.SIGNED_OUT to "sign in to refresh widgets"
        } else {
            // No producer is running yet. It says so rather than pretend to
            // have done work.
            WidgetRefreshState.Outcome.NOTHING_YET to "no producer yet — the clock needs none"
        }
}
