/*
 * A single-method callback, usable as a lambda, for when choosing apps completes.
 */
package callback

fun interface ChooseAppListener {
    fun onChooseComplete()
}
