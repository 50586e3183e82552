/*
 * LiveData of three memory numbers that accepts value assignment from any thread.
 */
package preference

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/** Memory stats (total, available, can clear); a value set off the main thread reaches observers on it. */
class AppItemHolder : MutableLiveData<Triple<Long, Long, Long>>() {
    override fun setValue(value: Triple<Long, Long, Long>?) {
        // Off the main thread postValue is used, so of several quick sets only the last may reach
        // observers.
        if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value) else postValue(value)
    }
}
