/*
 * Typed wrapper over one DataStore preference. The default's runtime type picks the key type, and
 * flow maps stored values with the default filling gaps. get reads the current value and set
 * writes one.
 */
package preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** One stored setting of type Boolean, Int or Long, read as [default] while unset. */
class PreferenceItem<T : Any>(
    private val dataStore: DataStore<Preferences>,
    key: String,
    private val default: T,
) {
    /**
     * Example: a default of 1 gives an Int key; a String default throws at construction.
     */
    @Suppress("UNCHECKED_CAST")
    private val key: Preferences.Key<T> = when (default) {
        is Boolean -> booleanPreferencesKey(key)
        is Int -> intPreferencesKey(key)
        is Long -> longPreferencesKey(key)
        else -> throw IllegalArgumentException("Unsupported type for $key")
    } as Preferences.Key<T>

    /**
     * this.key is needed because in property initializers key still means the constructor's String
     * parameter.
     */
    val flow: Flow<T> = dataStore.data.map { it[this.key] ?: default }

    suspend fun get(): T = flow.first()

    suspend fun set(value: T) {
        dataStore.edit { it[key] = value }
    }
}
