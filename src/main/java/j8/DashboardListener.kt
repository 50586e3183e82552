package j8

interface DashboardListener {
    fun onCleanFinished()

    fun onScreenReady()
}
