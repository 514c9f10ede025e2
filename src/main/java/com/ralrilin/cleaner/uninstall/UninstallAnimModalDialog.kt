/*
 * Shows a non-cancelable modal dialog that closes when the state of a view model shared with the
 * host activity says so. onViewCreated starts collecting that state on the view lifecycle and
 * creates an ad manager that loads an interstitial. An Uninstalling state hands control to the
 * interstitial, and a Finished state dismisses the dialog. onDestroyView cancels any pending ad
 * show and drops the manager, so later state handling finds no manager.
 */
package com.ralrilin.cleaner.uninstall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.ralrilin.cleaner.R
import com.ralrilin.cleaner.ads.AdManager
import com.ralrilin.cleaner.ads.AdPlacement
import com.ralrilin.cleaner.uninstall.UninstallAnimModalDialogVM.UiState
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.lang.ref.WeakReference

class UninstallAnimModalDialog : AppCompatDialogFragment() {

    /**
     * Scoped to the host activity, so the instance outlives this dialog and is the same one other
     * code using the activity's view models reaches.
     */
    private val viewModel by activityViewModels<UninstallAnimModalDialogVM>()

    private var adManager: AdManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Back presses and outside taps are ignored, so the dialog closes only through the dismiss
        // calls in applyState and onUninstallFinished.
        setCancelable(false)

        return inflater.inflate(R.layout.uninstall_anim_dialog_fragment, container, false)
    }

    override fun onDestroyView() {
        adManager?.cancelPendingShow()
        adManager = null

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs in the view lifecycle scope, so it stops with the view; a StateFlow
        // hands a new collector its current value first.
        viewModel.uiState.onEach(this::applyState)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // The activity is held weakly, so the manager does not keep it alive.
        adManager = AdManager(WeakReference(activity), AdPlacement.APP_MANAGER).also {
            it.updateAdPersonalization()
            it.loadInterstitial()
        }
    }

    override fun getTheme(): Int = R.style.DialogTheme


    private fun applyState(uiState: UiState) {
        when (uiState) {
            // Idle is the resting value the view model returns to after each one-shot state, so
            // nothing happens.
            UiState.Idle -> return
            UiState.Uninstalling -> {
                // With no adManager the dialog closes at once; otherwise it closes from the
                // interstitial callback.
                adManager?.let {
                    it.showInterstitial(this::onUninstallFinished)
                } ?: dismissAllowingStateLoss()
            }

            UiState.Finished -> dismissAllowingStateLoss()
        }
    }

    /**
     * The success flag is ignored, so the dialog closes whatever the callback reports.
     */
    private fun onUninstallFinished(success: Boolean) {
        dismissAllowingStateLoss()
    }

}
