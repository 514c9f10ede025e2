/*
 * Runs a duplicate-image scan in two stages and reports its state to bound clients. A client
 * binds, takes the instance from LocalBinder, may set a ScanListener and then calls startScan. The
 * comparison stage emits progress events and finally a grouped result, which runDuplicateSearch
 * maps before finishScan publishes the count, tells the listener and stops the service. State goes
 * out through a BehaviorSubject, and disposable holds the subscription of the stage started last.
 */
package com.zaldarex.duplicatesfinder.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.CompareProgress
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult
import com.zaldarex.duplicatesfinder.model.interactor.ImageInteractor
import dupes.core.app.AppComponent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

class DuplicateFinderService : Service() {
    inner class LocalBinder : Binder() {
        val service: DuplicateFinderService
            get() = this@DuplicateFinderService
    }

    /**
     * Starts at Idle and replays the latest state, so a client that subscribes late still receives
     * the current Found, Progress or Error.
     */
    private val stateSubject =
        BehaviorSubject.createDefault<ScanViewState>(ScanViewState.Idle)
    val scanningStatus: Observable<ScanViewState>
        get() = stateSubject
    private val binder = LocalBinder()
    private lateinit var imageInteractor: ImageInteractor
    private var app: AppComponent? = null
    /**
     * Holds one listener at most; setListener replaces it, and while it is null the callbacks are
     * skipped.
     */
    private var listener: ScanListener? = null

    private var disposable: Disposable? = null
    private var startTime: Long = 0

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        app = AppComponent.create(this)
        imageInteractor = AppComponent.getImageInteractor()

        timber.log.Timber.d("onCreate service")
        // When duplicates are stored from an earlier scan, clients start at Found with their
        // count; otherwise the state stays Idle.
        val images = imageInteractor.getPhotoDuplicates()
        if (images != null && !images.isEmpty()) {
            stateSubject.onNext(
                ScanViewState.Found(
                    images.size
                )
            )
        }
    }

    override fun onDestroy() {
        // A scan still running ends with the service, so it does not call into it afterwards.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int
    ): Int {
        timber.log.Timber.i("Received start id $startId: $intent")
        // The system does not recreate this service after killing it, and a scan starts only
        // through startScan.
        return START_NOT_STICKY
    }

    fun startScan() {
        // Cancels a scan still running in either stage, so the old scan stops publishing into the
        // shared subject.
        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable!!.dispose()
            }
        }
        // Read by finishScan to log how long the scan took.
        startTime = System.currentTimeMillis()
        disposable = imageInteractor.compare()
            .doOnSubscribe { subscription ->
                stateSubject.onNext(ScanViewState.Scanning)
                // Runs on the io thread, since subscribeOn below moves the subscription there, and
                // the stored groups are cleared before scanning begins.
                imageInteractor.cleanStorage()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<CompareProgress>() {
                // An event with currentImage set counts as progress; otherwise a non-null result
                // starts the mapping stage, and an event with neither is dropped.
                override fun onNext(value: CompareProgress) {
                    if (value.currentImage != null) {
                        val progress = value.currentImage!!
                        stateSubject.onNext(
                            ScanViewState.Progress(
                                value.totalImages,
                                progress
                            )
                        )
                        if (listener != null) {
                            listener!!.onProgress(
                                value.currentImage!!,
                                value.totalImages
                            )
                        }
                    } else if (value.result != null) {
                        runDuplicateSearch(value.result!!)
                    }
                }

                override fun onError(e: Throwable) {
                    stateSubject.onNext(ScanViewState.Error(e))
                }

                // Completion changes nothing here, because the final Found state comes from the
                // mapping stage.
                override fun onComplete() {}
            })
    }

    private fun runDuplicateSearch(mediaFiles: List<Set<BaseImageModel>>) {
        // Tracked like the comparison, so a new scan or onDestroy cancels it as well.
        disposable = imageInteractor.mapImages(mediaFiles)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ images ->
                finishScan(
                    images
                )
            }, { throwable -> stateSubject.onNext(ScanViewState.Error(throwable)) })
    }

    private fun finishScan(images: List<GroupingResult>) {
        // Integer division truncates, so a scan of 2500 ms logs as 2 seconds.
        Timber.d("Scan completed in:" + (System.currentTimeMillis() - startTime) / 1000 + " seconds")
        stateSubject.onNext(ScanViewState.Found(images.size))
        if (listener != null) {
            listener!!.onScanCompleted()
        }
        // Stops the service once results are published; clients still bound keep it alive until
        // they unbind.
        stopSelf()
    }

    /**
     * Reads the stored groups directly, so it works without subscribing, and it may return null.
     */
    fun getImages(): List<GroupingResult>? {
        return imageInteractor.getPhotoDuplicates()
    }

    fun setListener(listener: ScanListener) {
        this.listener = listener
    }
}
