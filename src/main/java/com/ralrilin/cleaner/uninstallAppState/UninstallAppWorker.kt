/*
 * Reads a package name from the work input and, on the main thread, starts
 * UninstallAppStateActivity in a fresh task kept out of recents, passing the name as an extra. The
 * work reports success as soon as the launch is posted, whether or not the activity actually
 * starts.
 */
package com.ralrilin.cleaner.uninstallAppState

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters

class UninstallAppWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // Null when the input has no such key; it is passed on to the activity unchanged.
        val packageName = inputData.getString("package_name")
        Handler(Looper.getMainLooper()).post {
            launchUninstallActivity(this, packageName)
        }
        return Result.success()
    }

    companion object {
        private fun launchUninstallActivity(worker: UninstallAppWorker, packageName: String?) {
            val fullScreenIntent = Intent(worker.applicationContext, UninstallAppStateActivity::class.java).also {
                it.putExtra("extra_uninstall_package_name", packageName)
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        // With NEW_TASK, CLEAR_TASK clears any existing task for the activity
                        // instead of stacking another copy on it.
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            worker.applicationContext.startActivity(fullScreenIntent)
        }
    }
}
