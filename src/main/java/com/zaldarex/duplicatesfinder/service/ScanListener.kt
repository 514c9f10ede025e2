/*
 * Callbacks a client sets to follow scan progress and completion.
 */
package com.zaldarex.duplicatesfinder.service

interface ScanListener {
    fun onProgress(
        totalProcessed: Int,
        mediaTotal: Int
    )

    fun onScanCompleted()
}
