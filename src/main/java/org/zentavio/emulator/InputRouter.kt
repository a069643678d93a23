package org.zentavio.emulator

/**
 * Decides whether input is routed to the UI or passed through to the game.
 */
object InputRouter {
    /**
     * The callback runs on whichever thread writes.
     */
    @Volatile
    var routeToUi: Boolean = true
        set(value) {
            // Same-value writes return early, so the callback fires only on real changes.
            if (field == value) return
            field = value
            onRouteChanged?.invoke(value)
        }

    /** Fired whenever [routeToUi] actually changes (edge-triggered, not per-frame). */
    var onRouteChanged: ((routeToUi: Boolean) -> Unit)? = null

    /** Callback for a pause request. */
    var onPauseRequested: (() -> Unit)? = null

    /** Handler for the system back button; returns true if handled. */
    var onSystemBack: (() -> Boolean)? = null
}
