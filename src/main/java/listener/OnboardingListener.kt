/*
 * Single-method callback, usable as a lambda, that reports a chosen theme mode.
 */
package listener

fun interface OnboardingListener {
    fun onThemeChanged(mode: Int)
}
