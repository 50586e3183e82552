// Stand-in for the remote-config service: there is no server here, so a fetch brings no new values
// and every key reads as "" (no defaults are set).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    /** No value was ever fetched and no defaults are set, so every key reads "". */
    fun getString(key: String): String = ""

    /** Completes at once with false: nothing new was activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    companion object {
        // New instance per call; Firebase returns one shared default instance.
        fun getInstance() = FirebaseRemoteConfig()
    }
}
