/*
 * Shows a subscription offer whose try button starts a billing purchase for the first product
 * loaded by the activity-scoped BillingViewModel. onCreateView wires the close and try buttons,
 * makes links in the terms text clickable, and observes billing state and product details.
 * onSkuDetailsLoaded stores the product that launchBillingFlow later passes on, and onDestroyView
 * drops the references.
 */
package com.ralrilin.cleaner.subscriptions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.billing.localdb.AugmentedSkuDetails;
import com.ralrilin.cleaner.billing.localdb.PremiumStatus;
import com.ralrilin.cleaner.billingui.BillingViewModel;
import com.ralrilin.cleaner.completion.NativeAdFragment;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.List;

/**
 * This fragment has "Try for free" button and allows users to subscribe on default premium service
 */
public class SubscriptionsFragment
    extends NativeAdFragment {
  public static final String TAG                 = SubscriptionsFragment.class.getSimpleName();
  private             View   rootView            = null;
  private BillingViewModel  viewModel;
  /**
   * Set from the first loaded product and cleared in onDestroyView.
   */
  private AugmentedSkuDetails selectedProduct = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.subscriptions_fragment_view, container, false);

    View closeBtn = rootView.findViewById(R.id.ivClose);
    closeBtn.setOnClickListener(this::onCloseClicked);

    View tryBtn = rootView.findViewById(R.id.tvTry);
    tryBtn.setOnClickListener(this::onTryClicked);

    TextView tvDescr = rootView.findViewById(R.id.tvTerms);
    tvDescr.setMovementMethod(LinkMovementMethod.getInstance());

    // Observe data to react on subscription state changes
    viewModel = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);
    // Both observers are tied to the activity's lifecycle rather than this view's, so they stay
    // active after the view is gone unless removed; onDestroyView removes only the product-details
    // observers.
    viewModel.getBillingState().observe(requireActivity(), this::onSubscriptionStateChanged);
    viewModel.getSkuDetails().observe(requireActivity(), this::onSkuDetailsLoaded);

    return rootView;
  }

  private void onCloseClicked(View v) {
    popFragment();
  }

  private void onTryClicked(View v) {
    launchBillingFlow("tryfree");
  }

  private void launchBillingFlow(String offeringId) {
    Activity activity = getActivity();
    if (activity != null) {
      // Sets an empty Intent if the activity has none, so getIntent on it returns non-null
      // afterwards.
      if (activity.getIntent() == null) {
        activity.setIntent(new Intent());
      }

      viewModel.launchBillingFlow(activity, selectedProduct);
    }
  }

  /**
   * A null status is ignored; otherwise the purchased flag is written from the entitlement, and a
   * status that is not entitled also closes this screen.
   */
  private void onSubscriptionStateChanged(PremiumStatus premiumStatus) {
    if (premiumStatus != null) {
      if (premiumStatus.getEntitled()) {
        CleanerUtils.setProductPurchased(Application.getAppContext(), false);
      } else {
        CleanerUtils.setProductPurchased(Application.getAppContext(), true);
        popFragment();
      }
    }
  }

  private void onSkuDetailsLoaded(List<AugmentedSkuDetails> details) {
    timber.log.Timber.tag(TAG).d(details.toString());
    // An empty list keeps the earlier selection. Only the first product is used; its raw JSON is
    // parsed into SkuDetails only as a check, and a parse failure is swallowed, so the product
    // stays selected.
    if (!details.isEmpty()) {
      selectedProduct = details.get(0);

      String originalJson = details.get(0).getOriginalJson();
      if (originalJson != null) {
        try {
          new SkuDetails(originalJson);
        } catch (Exception e) {
          // invalid sku details are ignored
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    if (viewModel != null) {
      viewModel.getSkuDetails().removeObservers(requireActivity());
      viewModel = null;
    }
    selectedProduct = null;
    rootView = null;
    super.onDestroyView();
  }
}
