/*
 * Callbacks for the dashboard: cleaning finished and the screen ready.
 */
package listener

interface DashboardListener {
    fun onCleanFinished()

    fun onScreenReady()
}
