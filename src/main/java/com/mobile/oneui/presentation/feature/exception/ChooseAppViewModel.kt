/*
 * Lists the launchable apps not yet excepted, for the choose-app screen. It saves the user's picks
 * to the exception repository and then signals completion through doneEvents.
 */
package com.mobile.oneui.presentation.feature.exception

import android.content.Context
import android.content.Intent
import base.BaseViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import model.AppItem
import model.AppItemSource
import repository.ExceptionRepository

class ChooseAppViewModel(
    private val io: CoroutineDispatcher,
    private val context: Context,
    private val exceptionRepository: ExceptionRepository,
) : BaseViewModel(io) {
    /** The launchable installed apps that are not excepted yet, unchecked. */
    val apps = flow {
        val excepted = exceptionRepository.getSources().map { it.packageName }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // queryIntentActivities returns one entry per launcher activity, so an app with two yields
        // two names; distinct keeps one, and excepted packages are then removed.
        emit(context.packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it !in excepted }
            .map { AppItem(it, 0L, false) })
    }.flowOn(io)

    /**
     * Without replay or buffer, an event emitted while nothing collects is dropped.
     */
    val doneEvents = MutableSharedFlow<Unit>()

    fun save(items: List<AppItemSource>) {
        scope.launch(io) {
            exceptionRepository.add(items)
            // Emitted only after the add finishes, so the event means the picks are stored.
            doneEvents.emit(Unit)
        }
    }
}
