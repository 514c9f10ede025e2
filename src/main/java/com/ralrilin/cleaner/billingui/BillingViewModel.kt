package com.ralrilin.cleaner.billingui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.ralrilin.cleaner.billing.localdb.AugmentedSkuDetails
import com.ralrilin.cleaner.billing.localdb.PremiumStatus
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "BillingViewModel"

    private val repository: BillingRepository =
        BillingRepository.getInstance(application)

    private val scope =
        CoroutineScope(Job() + Dispatchers.Main)

    // The repository is connected before its LiveData is read.
    init {
        repository.connect()
    }

    /**
     * Properties and init blocks run in declaration order, so these are read after connect().
     * Moving them above init would read a repository that is not yet connected.
     */
    val billingState: LiveData<PremiumStatus> = repository.getPremiumStatus()
    val skuDetails: LiveData<List<AugmentedSkuDetails>> = repository.getSkuDetails()

    fun launchBillingFlow(
        activity: Activity,
        augmentedSkuDetails: AugmentedSkuDetails?
    ) {
        repository.launchBillingFlow(activity, augmentedSkuDetails)
    }

    override fun onCleared() {
        super.onCleared()
        Timber.tag(TAG).d("onCleared")
        // Disconnects so the repository connection does not outlive this view model.
        repository.disconnect()
        scope.coroutineContext.cancel()
    }
}

/**
 *
 * [BillingViewModel] is a view model for billing APIs. It is mainly used to provide user
 * input to the [BillingRepository] and propagate changes
 *
 */
