/*
 * Turns intents queued on a channel into short-lived values of a StateFlow that the dialog
 * observes. One coroutine in viewModelScope consumes the channel in order. Each intent sets
 * Uninstalling or Finished and then returns to Idle, so the state acts as a pulse rather than a
 * lasting value.
 */
package com.ralrilin.cleaner.uninstall

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class UninstallAnimModalDialogVM constructor(application: Application) :
    AndroidViewModel(application) {

    val uiState: StateFlow<UiState>
        get() = _uiState

    /**
     * UNLIMITED capacity means senders never suspend, and intents wait in order until the single
     * collector takes them one by one.
     */
    val intents = Channel<UserIntent>(Channel.UNLIMITED)

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)

    init {
        // Started at construction, so intents sent before anyone collects uiState are still queued
        // and handled.
        viewModelScope.launch { handleIntents() }
    }

    private suspend fun handleIntents() =
        intents.consumeAsFlow()
            .collect(object : FlowCollector<UserIntent> {
                override suspend fun emit(value: UserIntent) {
                    when (value) {
                        UserIntent.StartUninstall -> {
                            _uiState.value = UiState.Uninstalling
                            // Let collectors observe the one-shot state before going back to Idle.
                            yield()
                            _uiState.value = UiState.Idle
                        }

                        UserIntent.Dismiss -> {
                            _uiState.value = UiState.Finished
                            // Let collectors observe the one-shot state before going back to Idle.
                            yield()
                            _uiState.value = UiState.Idle
                        }
                    }
                }
            })

    sealed class UserIntent {
        object StartUninstall : UserIntent()
        object Dismiss : UserIntent()
    }

    sealed class UiState {
        object Uninstalling : UiState()
        object Finished : UiState()
        /**
         * Initial and resting value; a StateFlow skips a value equal to the current one, so
         * setting Idle while already Idle emits nothing.
         */
        object Idle : UiState()
    }

}
