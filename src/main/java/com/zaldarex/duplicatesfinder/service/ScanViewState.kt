/*
 * States a scan moves through, from Idle to Scanning and Progress, then Found or Error, as
 * published by the service.
 */
package com.zaldarex.duplicatesfinder.service

sealed class ScanViewState {
    object Idle: ScanViewState()
    object Scanning: ScanViewState()
    class Progress(
        private val processed: Int,
        private val total: Int
    ): ScanViewState()
    class Found(private val count: Int): ScanViewState()
    class Error(private val throwable: Throwable): ScanViewState()
}
