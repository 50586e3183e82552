/*
 * Millisecond constants: a day is 86,400,000 ms and a minute is 60,000 ms.
 */
package util

object TimeUtil {
    val dayMillis = 24 * 60 * 60 * 1000L

    fun minuteMillis() = 60 * 1000L
}
