/*
 * Shows the battery's charging details and an optional optimize prompt inside
 * ChargingStateActivity. onActivityCreated starts observing the activity-scoped
 * ChargingStateViewModel. Each ChargingState fills the health, charging type, percentage,
 * animation and remaining-time views. A delivered app list reveals the optimize views along with
 * the app count. The close and optimize buttons report to the host through
 * ChargingStateDialogListener, which onAttach requires the host to implement. The observers rely
 * on the view fields, which onCreateView assigns before they are registered.
 */
package com.ralrilin.cleaner.chargingState;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.main.SplashScreen;
import com.ralrilin.cleaner.viewmodel.ChargingStateViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChargingStateDialogFragment extends Fragment {

    public final static String TAG = ChargingStateDialogFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so a click after detach reports nothing.
     */
    private ChargingStateDialogListener listener;
    private View rootView;
    protected View loadingBar;
    private LottieAnimationView animationView;

    private TextView remainingTimeText;
    private TextView percentageText;
    private TextView healthText;
    private TextView chargingTypeText;
    private TextView optimizeMessageText;
    private View separatorView;
    private Button optimizeButton;
    /**
     * Holds the last delivered list; onOptimizeClick launches the cleaner only when it has at
     * least one app.
     */
    private List<ListItem> optimizableApps = null;

    /**
     * Implemented by the host activity; onAttach throws if the host does not implement it.
     */
    public interface ChargingStateDialogListener {
        void onChargingDialogClosed(Fragment dialog);

        void onOptimizeRequested(Fragment dialog);
    }

    /**
     * A null state is ignored. An empty health or charging type falls back to the unknown string,
     * and the first character is upper-cased before display.
     */
    private void showChargingState(ChargingState chargingState) {
        if (chargingState != null) {
            StringBuilder wrapper = new StringBuilder(
                    !TextUtils.isEmpty(chargingState.health) ? chargingState.health
                            : getString(R.string.unknownAppName));
            wrapper.setCharAt(0, Character.toUpperCase(wrapper.charAt(0)));
            healthText.setText(wrapper.toString());
            wrapper.setLength(0);
            wrapper.append(!TextUtils.isEmpty(chargingState.chargingType) ? chargingState.chargingType
                    : getString(R.string.unknownAppName));
            wrapper.setCharAt(0, Character.toUpperCase(wrapper.charAt(0)));
            chargingTypeText.setText(wrapper.toString());
            percentageText.setText(String.format(Locale.US, "%d%%", chargingState.percentage));
            // Scales the percentage into the animation's capped range: 100% gives 0.6611, the
            // maximum set in onCreateView, and 50% gives about 0.33.
            animationView.setProgress(0.006611f * chargingState.percentage);

            // computeChargeTimeRemaining exists only from API 28; older devices, and a device
            // with no estimate (-1), show "--".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                // The estimate is a duration in milliseconds, not a point in time: formatted in
                // UTC, 90 minutes shows "01:30" in every time zone.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                BatteryManager manager = (BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE);
                long remainingTime = manager.computeChargeTimeRemaining();
                remainingTimeText.setText(remainingTime < 0 ? "--" : String.format(Locale.US,
                        "%s",
                        simpleDateFormat.format(remainingTime)));
            } else {
                remainingTimeText.setText("--");
            }
        }
    }

    /**
     * Reveals the optimize views and shows the list size in the message, so 3 apps put 3 into the
     * text. The list is kept for onOptimizeClick.
     */
    private void showOptimizeList(List list) {
        if (list != null) {
            showOptimizeViews();
            optimizeMessageText.setText(getString(R.string.battery_state_optimize_msg, list.size()));
            this.optimizableApps = list;
        }
    }

    private void onCloseClick(View v) {
        if (listener != null) {
            listener.onChargingDialogClosed(this);
        }
    }

    /**
     * With apps to optimize, it starts SplashScreen with the battery-saver action and tells the
     * host to close, which finishes the activity. onOptimizeRequested is reported either way, even
     * when no list has arrived.
     */
    private void onOptimizeClick(View v) {
        if (optimizableApps != null && !optimizableApps.isEmpty()) {
            Intent intent = new Intent(getContext(), SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("procleaner.BATTERY_SAVER_ACTION_TYPE");
            startActivity(intent);

            if (listener != null) {
                listener.onChargingDialogClosed(this);
            }
        }
        if (listener != null) {
            listener.onOptimizeRequested(this);
        }

    }

    private void showOptimizeViews() {
        separatorView.setVisibility(View.VISIBLE);
        optimizeMessageText.setVisibility(View.VISIBLE);
        optimizeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same activity scope as ChargingStateActivity, so both share one view model.
        // Observing with the view lifecycle owner removes the observers when the view is
        // destroyed.
        ChargingStateViewModel viewModel = ViewModelProviders.of(getActivity()).get(ChargingStateViewModel.class);
        viewModel.getChargingState().observe(getViewLifecycleOwner(), chargingState -> showChargingState(chargingState));
        viewModel.getAppList().observe(getViewLifecycleOwner(), list -> showOptimizeList(list));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here, with a message naming it.
            listener = (ChargingStateDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ChargingStateDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against a container.
        rootView = inflater.inflate(R.layout.charging_state_dialog_fragment, null);
        animationView = rootView.findViewById(R.id.animIcon);
        // Caps the animation at 0.6611, the progress that showChargingState reaches at 100%.
        animationView.setMinAndMaxProgress(0.0f, 0.6611f);

        rootView.findViewById(R.id.btnClose).setOnClickListener(v -> onCloseClick(v));
        ((TextView)rootView.findViewById(R.id.btnOptimize)).setText(R.string.oopsAppNotFullyOptimizedBtnOk);
        rootView.findViewById(R.id.btnOptimize).setOnClickListener(v -> onOptimizeClick(v));

        // The start time is the moment the view is created, in the device's default time zone,
        // unlike the remaining-time duration, which is formatted in UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        String startTimeFormatted = String.format(Locale.US, "%s",
                simpleDateFormat.format(new Date(System.currentTimeMillis())));
        ((TextView)rootView.findViewById(R.id.startTimeValue)).setText(startTimeFormatted);
        remainingTimeText = rootView.findViewById(R.id.remainingTimeValue);
        percentageText = rootView.findViewById(R.id.percentageCharge);
        healthText = rootView.findViewById(R.id.batteryHealth);
        chargingTypeText = rootView.findViewById(R.id.chargingTypeValue);

        separatorView = rootView.findViewById(R.id.vSeparator);
        optimizeMessageText = rootView.findViewById(R.id.tvOptimizeMessage);
        optimizeButton = rootView.findViewById(R.id.btnOptimize);
        loadingBar = rootView.findViewById(R.id.pbOptimizeLoadingBar);
        // Below API 21 the spinner is tinted through a DrawableCompat wrapper; newer versions
        // apply an SRC_IN colour filter directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = ((ProgressBar) loadingBar).getIndeterminateDrawable();
            Drawable compatDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(compatDrawable, ContextCompat.getColor(getActivity(), R.color.lightAccent2));
            ((ProgressBar) loadingBar).setIndeterminateDrawable(DrawableCompat.unwrap(compatDrawable));
        } else {
            ((ProgressBar) loadingBar).getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.lightAccent2), PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only rootView is released here; the other view fields keep the old views until the next
        // onCreateView.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Dropping the host reference keeps later clicks from calling into a detached activity.
        listener = null;
        super.onDetach();
    }
}
