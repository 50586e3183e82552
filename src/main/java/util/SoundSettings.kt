/*
 * Reads the ringer mode; silent and vibrate both give false.
 */
package util

import android.content.Context
import android.media.AudioManager

object SoundSettings {
    /** True when the ringer is in normal mode, so a notice may make a sound. */
    fun isRingerNormal(context: Context): Boolean =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode == AudioManager.RINGER_MODE_NORMAL
}
