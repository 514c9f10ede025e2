/*
 * Keeps the activity bound to DuplicateFinderService while it is started and passes the service's
 * scan status on to subclasses. onStart starts and binds the service. When the connection hands
 * back the binder, the service reference is stored and its scanningStatus stream is subscribed,
 * with each value delivered on the main thread to setScanStatus. onStop unbinds and disposes that
 * subscription. findDuplicates has no effect until the binding has completed.
 */
package com.zaldarex.duplicatesfinder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.appcompat.app.AppCompatActivity

import com.zaldarex.duplicatesfinder.service.DuplicateFinderService
import com.zaldarex.duplicatesfinder.service.ScanViewState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

abstract class DuplicatesFinderActivity : AppCompatActivity() {

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private var service: DuplicateFinderService? = null

    private var bound = false

    private var scanStatusDisposable: Disposable? = null

    abstract fun setScanStatus(viewState: ScanViewState)

    override fun onStart() {
        super.onStart()
        tryToStartService()
    }

    override fun onStop() {
        tryToStopService()
        // The subscription is created only once a connection has been made, so it can still be
        // null here.
        if (scanStatusDisposable != null && !scanStatusDisposable!!.isDisposed) {
            scanStatusDisposable!!.dispose()
        }
        super.onStop()
    }

    private fun tryToStartService() {
        Timber.d("try to start service")
        try {
            val intent = Intent(this, DuplicateFinderService::class.java)
            // Starting the service as well as binding it keeps the service alive after onStop
            // unbinds.
            startService(intent)
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (ignore: Exception) {
        }
    }

    private fun tryToStopService() {
        try {
            // unbindService throws if the connection was never bound, for example when binding
            // failed in onStart, so the exception is swallowed.
            unbindService(connection)
        } catch (ignore: Exception) {
        }
        bound = false
    }

    private fun subscribeToScanStatus() {
        Timber.d("subscribeToScanStatus")
        // Called only from onServiceConnected, right after service is assigned, so service is
        // non-null here.
        scanStatusDisposable = service!!.scanningStatus
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { viewState: ScanViewState -> setScanStatus(viewState) })
    }

    fun findDuplicates() {
        // A call made before the connection exists is dropped, not queued.
        if (service != null) {
            service!!.startScan()
        }
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, serviceBinder: IBinder) {
            // The cast expects the service to return its LocalBinder, which only works for a
            // binding in the same process.
            val binder = serviceBinder as DuplicateFinderService.LocalBinder
            service = binder.service
            bound = true

            subscribeToScanStatus()
        }

        // The status subscription is not disposed here and stays active until onStop.
        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
            service = null
        }
    }
}
