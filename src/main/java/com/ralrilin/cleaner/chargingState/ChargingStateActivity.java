/*
 * Hosts the charging-state dialog fragment and feeds it through a ChargingStateViewModel scoped to
 * this activity, which the fragment looks up through the same activity and observes. onCreate adds
 * the fragment, registers for battery-changed broadcasts and starts a BatteryScanTask. Each
 * broadcast becomes a ChargingState, and the scan result becomes the app list. Both sources write
 * to viewModel, so onCreate creates it before registering the receiver or starting the task.
 * onDestroy cancels the scan and unregisters the receiver.
 */
package com.ralrilin.cleaner.chargingState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.utils.LocaleHelper;
import com.ralrilin.cleaner.viewmodel.ChargingStateViewModel;

import java.util.List;

public class ChargingStateActivity extends AppCompatActivity
        implements ChargingStateDialogFragment.ChargingStateDialogListener {

    public final static String TAG = ChargingStateActivity.class.getSimpleName();

    private ChargingStateViewModel viewModel;
    /**
     * Kept in a field so the same receiver instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBatteryChanged(intent);
        }
    };
    private BatteryScanTask scanTask;

    private void handleBatteryChanged(Intent intent) {
        // Defaults to -1 when the extra is absent. That matches none of the three sources and
        // leaves chargingType empty, which the fragment then shows as its unknown text.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean isUsb = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean isAC = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        boolean isWireless = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level over scale gives a fraction: level 45 at scale 100 becomes 0.45 and rounds to 45
        // below.
        float batteryPct = level / (float) scale;

        int healthValue = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        String health = "";
        String chargingType = "";
        if (isUsb) {
            chargingType = getString(R.string.usb_charge);
        } else if (isAC) {
            chargingType = getString(R.string.ac_charge);
        } else if (isWireless) {
            chargingType = getString(R.string.wireless_charge);
        }
        int percentage = Math.round(batteryPct * 100);

        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        if (present) {
            // Unlisted values fall to default and leave health empty, which the fragment also
            // replaces with its unknown text.
            switch (healthValue) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    health = getString(R.string.battery_health_cold);
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    health = getString(R.string.battery_health_dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    health = getString(R.string.battery_health_good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    health = getString(R.string.battery_health_overheat);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    health = getString(R.string.battery_health_over_voltage);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    health = getString(R.string.battery_health_unspecified_failure);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    health = getString(R.string.unknownAppName);
                    break;
                default:
                    break;
            }

        } else {
            health = getString(R.string.battery_not_present);
        }
        ChargingState chargingState = new ChargingState(chargingType, health, percentage);
        updateChargingState(chargingState);
    }

    @Override
    public void onChargingDialogClosed(Fragment dialog) {
        finish();
    }

    @Override
    public void onOptimizeRequested(Fragment dialog) {

    }

    public void updateChargingState(ChargingState chargingState) {
        viewModel.setChargingState(chargingState);
    }

    /**
     * Called by BatteryScanTask on the main thread. An empty list is ignored, so the fragment's
     * optimize views stay hidden.
     */
    void showOptimizableApps(List<ListItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        viewModel.setAppList(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.onAttach(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charging_state_activity);
        // commitAllowingStateLoss lets the transaction go ahead even after state has been saved,
        // where commit would throw.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.menuFrame, new ChargingStateDialogFragment());
        transaction.addToBackStack("ChargingStateDialogFragment");
        transaction.commitAllowingStateLoss();
        // Scoped to this activity, so the fragment's lookup through getActivity returns this same
        // instance.
        viewModel = ViewModelProviders.of(this).get(ChargingStateViewModel.class);

        // ACTION_BATTERY_CHANGED is sticky, so the current state arrives right after registering,
        // not only on the next change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The application context serves the scan's package and preference lookups; the activity
        // is passed separately to receive the result.
        scanTask = new BatteryScanTask(getApplicationContext(), this);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Back is swallowed, so the screen can be left only through the dialog's close or optimize
     * buttons.
     */
    @Override
    public void onBackPressed() {
        //Explicitely don't handle back button.
    }


    @Override
    protected void onDestroy() {
        if (scanTask != null) {
            // cancel(true) may interrupt the worker thread, and the scan's loops also poll
            // isCancelled and return null.
            scanTask.cancel(true);
        }
        if (batteryReceiver != null) {
            // Unregistering a receiver that is no longer registered throws, so the field is nulled
            // and checked first.
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        viewModel = null;
        super.onDestroy();
    }
}
