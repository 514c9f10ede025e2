/*
 * Runs a Wi‑Fi tools screen with three jobs: it looks up a test host when created, opens
 * CheckSpeedActivity once that lookup has ended, and scans the local network for devices. It also
 * shows ping, download and upload results. Each network operation goes through the NetworkManager
 * instance taken in onCreateView and reports back through a callback that updates the view fields.
 * The speed checks form a chain of ping, then download, then upload, and each step starts the next
 * on success. The start button returns to idle when the chain finishes or any step fails.
 * onCreateView must run before the other methods, because it binds every view field they use.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.NetworkManager;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.optimizableElements.OptimizableLinearElementsAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetworkManagerFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> {

    private final static int RC_CHECK_SPEED = 212;

    RecyclerView rvConnectionInfo;
    ScrollView svRoot;
    FrameLayout flNative;

    LinearLayout llFindHost;

    TextView tvHost;
    TextView tvStartTest;

    TextView tvPingTitle;
    TextView tvPing;
    TextView tvDownloadTitle;
    TextView tvDownload;
    TextView tvUploadTitle;
    TextView tvUpload;

    TextView tvScanDevicesButton;
    LinearLayout llDeviceList;
    RecyclerView rvDevices;
    ProgressBar pbScanDevices;
    TextView tvDevicesNotFound;
    DevicesRecyclerAdapter deviceRecyclerAdapter;

    NetworkManager networkManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_network_manager, container, false);

        // The same instance is asked again in onResume for its stored ping, download and upload
        // results.
        networkManager = NetworkManager.getInstance();


        rvConnectionInfo = v.findViewById(R.id.rvConnectionInfo);
        svRoot = v.findViewById(R.id.svRoot);
        flNative = v.findViewById(R.id.flNative);

        tvStartTest = v.findViewById(R.id.tvStartTestButton);
        tvHost = v.findViewById(R.id.tvHost);
        llFindHost = v.findViewById(R.id.llFindHost);
        tvPingTitle = v.findViewById(R.id.tvPingTitle);
        tvPing = v.findViewById(R.id.tvPing);
        tvDownloadTitle = v.findViewById(R.id.tvDownloadTitle);
        tvDownload = v.findViewById(R.id.tvDownload);
        tvUploadTitle = v.findViewById(R.id.tvUploadTitle);
        tvUpload = v.findViewById(R.id.tvUpload);
        llDeviceList = v.findViewById(R.id.llDeviceList);
        rvDevices = v.findViewById(R.id.rvDevices);
        tvScanDevicesButton = v.findViewById(R.id.tvScanDevicesButton);
        pbScanDevices = v.findViewById(R.id.pbScanDevices);
        tvDevicesNotFound = v.findViewById(R.id.tvNoFoundDevices);

        View backButton = v.findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> {
            popBack();
        });


        // The adapter is attached once and refilled through setData after each scan, so a new scan
        // replaces the rows instead of adding a new adapter.
        deviceRecyclerAdapter = new DevicesRecyclerAdapter();
        rvDevices.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDevices.setAdapter(deviceRecyclerAdapter);


        tvScanDevicesButton.setOnClickListener(view -> {
            showDeviceList();
        });
        // Starting state: the device section stays hidden until the first scan, and the test
        // button is idle and enabled.
        hideDeviceList();
        hideProgressTest();
        tvStartTest.setOnClickListener(view -> {
            // tvHost becomes visible once the lookup has ended, through either showHost or
            // showHostError, so the click opens CheckSpeedActivity in both cases. While
            // showHostProgress keeps tvHost hidden, the click only shows the wait toast.
            if (tvHost.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(getContext(), CheckSpeedActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "Please wait for host find ...", Toast.LENGTH_SHORT).show();
            }
        });

        // The progress row is shown before the lookup starts, so a callback that arrives quickly
        // still finds the views in their searching state. On failure, tvHost shows the exception
        // message instead of a location.
        showHostProgress();
        networkManager.findHost(new NetworkManager.IFindHostCallback() {
            @Override
            public void onSuccess(String location) {
                showHost(location);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                showHostError(e);
            }
        });

        initNative();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from CheckSpeedActivity, so the three fields
        // show whatever results the NetworkManager instance holds at that time.
        tvPing.setText(networkManager.getPingResult());
        tvDownload.setText(networkManager.getDownloadResult());
        tvUpload.setText(networkManager.getUploadResult());
    }

    private void scrollToTopOfNativeOrDeviceList() {
        // Posted so the scroll runs after the pending layout pass, when getTop reflects sections
        // that were just made visible. The native ad frame wins whenever it is visible; otherwise
        // the device list is the target.
        svRoot.post(() -> {
            if (flNative.getVisibility() == View.VISIBLE) {
                svRoot.scrollTo(0, flNative.getTop());
            } else {
                svRoot.scrollTo(0, llDeviceList.getTop());
            }
        });
    }

    /**
     * Builds label/value rows from the current WifiInfo. Numbers and the supplicant state become
     * text by joining them to an empty string. For example, an RSSI of -55 shows as the value
     * "-55".
     */
    private void showConnectionInfoList() {
        ConnectionInfoRecyclerAdapter adapter = new ConnectionInfoRecyclerAdapter();
        rvConnectionInfo.setLayoutManager(new LinearLayoutManager(getContext()));
        rvConnectionInfo.setAdapter(adapter);

        List<ConnectionInfoRecyclerAdapter.ConnectionInfoData> data = new ArrayList<>();

        WifiInfo w = networkManager.getWifiInfoSync(getContext());
        Log.d("LOGIW", w.toString());
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("SSID:", w.getSSID()));
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("BSSID:", w.getBSSID()));
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("mac:", w.getMacAddress()));
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("Supplicant state:", "" + w.getSupplicantState().toString()));
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("RSSI:", "" + w.getRssi()));
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("Link speed:", "" + w.getLinkSpeed()));
        // getFrequency only exists from API 21, so older devices get no Frequency row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("Frequency:", "" + w.getFrequency()));
        }
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("Net ID:", "" + w.getNetworkId()));
        data.add(new ConnectionInfoRecyclerAdapter.ConnectionInfoData("Metered hint:", "" + w.getHiddenSSID()));

        adapter.setData(data);
    }

    /**
     * Disables the scan button and shows the spinner before the scan starts, so a second scan
     * cannot begin while one is running. Each callback re-enables the button.
     */
    private void showDeviceList() {
        llDeviceList.setVisibility(View.VISIBLE);
        tvScanDevicesButton.setEnabled(false);
        tvScanDevicesButton.setBackground(getResources().getDrawable(R.drawable.action2_disabled_background_btn));
        rvDevices.setVisibility(View.GONE);
        pbScanDevices.setVisibility(View.VISIBLE);
        tvDevicesNotFound.setVisibility(View.GONE);

        networkManager.findDevices(new NetworkManager.IFindDevicesCallback() {
            @Override
            public void onSuccess(List<NetworkManager.LocalDevice> deviceList) {
                // The scan may end after the fragment has detached: there is nothing to show then.
                if (getContext() == null) return;
                llDeviceList.setVisibility(View.VISIBLE);
                tvScanDevicesButton.setEnabled(true);
                tvScanDevicesButton.setBackground(getResources().getDrawable(R.drawable.action2_background_btn));
                pbScanDevices.setVisibility(View.GONE);

                // Each LocalDevice is mapped into a row, with its ip placed in the device column.
                List<DevicesRecyclerAdapter.DeviceInfoData> data = new ArrayList<>();
                for (NetworkManager.LocalDevice d : deviceList) {
                    data.add(new DevicesRecyclerAdapter.DeviceInfoData(d.ip, d.hostname, d.mac));
                }

                // An empty result still counts as success: the not-found text appears and the list
                // below stays empty.
                if (data.isEmpty()) {
                    tvDevicesNotFound.setVisibility(View.VISIBLE);
                } else {
                    tvDevicesNotFound.setVisibility(View.GONE);
                }

                // The list is made visible in both cases, so rows from an earlier scan are
                // replaced by the new, possibly empty, set.
                rvDevices.setVisibility(View.VISIBLE);
                deviceRecyclerAdapter.setData(data);

                scrollToTopOfNativeOrDeviceList();
            }

            @Override
            public void onFailure(Exception e) {
                if (getContext() == null) return;
                // On failure the whole device section is hidden, and the exception message is
                // shown as a toast.
                llDeviceList.setVisibility(View.GONE);
                tvScanDevicesButton.setEnabled(true);
                tvScanDevicesButton.setBackground(getResources().getDrawable(R.drawable.action2_background_btn));
                pbScanDevices.setVisibility(View.GONE);
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });

    }

    private void hideDeviceList() {
        llDeviceList.setVisibility(View.GONE);
    }

    /**
     * Puts the start button into its busy state; hideProgressTest is the inverse and is called at
     * every end of the speed chain.
     */
    private void showProgressTest() {
        tvStartTest.setBackground(getResources().getDrawable(R.drawable.action1_disabled_background_btn));
        tvStartTest.setEnabled(false);
        tvStartTest.setText(R.string.start_test_btn_in_progress);
    }

    private void hideProgressTest() {
        tvStartTest.setBackground(getResources().getDrawable(R.drawable.action1_background_btn));
        tvStartTest.setEnabled(true);
        tvStartTest.setText(R.string.start_test_btn_idle);
    }


    /**
     * First step of the speed chain. onProgress shows interim values, and onSuccess writes the
     * final value and calls checkDownload. onFailure stops the title animation and returns the
     * button to idle, so download and upload never run.
     */
    private void checkPing() {
        startAnimation(tvPingTitle);
        networkManager.checkPing(new NetworkManager.ICheckPingCallback() {
            @Override
            public void onProgress(String pingValue) {
                tvPing.setText(pingValue);
            }

            @Override
            public void onSuccess(String pingResult) {
                stopAnimation(tvPingTitle);
                tvPing.setText(pingResult);
                checkDownload();
            }

            @Override
            public void onFailure(Exception e) {
                stopAnimation(tvPingTitle);
                hideProgressTest();
                e.printStackTrace();
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startAnimation(View view) {
        // The animation is loaded fresh for each call; stopAnimation clears it from the same title
        // view once the step ends either way.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_scale_animation);
        view.startAnimation(animation);
    }

    private void stopAnimation(View view) {
        view.clearAnimation();
    }

    /**
     * Second step: it runs only after ping succeeds, and on success it starts checkUpload.
     */
    private void checkDownload() {
        startAnimation(tvDownloadTitle);
        networkManager.checkDownload(new NetworkManager.ICheckDownloadCallback() {
            @Override
            public void onProgress(String value) {
                tvDownload.setText(value);
            }

            @Override
            public void onSuccess(String downloadResult) {
                stopAnimation(tvDownloadTitle);
                tvDownload.setText(downloadResult);
                checkUpload();
            }

            @Override
            public void onFailure(Exception e) {
                stopAnimation(tvDownloadTitle);
                hideProgressTest();
                e.printStackTrace();
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Last step of the chain: success writes the final upload value and returns the start button
     * to idle.
     */
    private void checkUpload() {
        startAnimation(tvUploadTitle);
        networkManager.checkUpload(new NetworkManager.ICheckUploadCallback() {
            @Override
            public void onProgress(String uploadValue) {
                tvUpload.setText(uploadValue);
            }

            @Override
            public void onSuccess(String uploadResult) {
                stopAnimation(tvUploadTitle);
                tvUpload.setText(uploadResult);
                hideProgressTest();
            }

            @Override
            public void onFailure(Exception e) {
                stopAnimation(tvUploadTitle);
                hideProgressTest();
                e.printStackTrace();
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showHostProgress() {
        tvHost.setVisibility(View.GONE);
        llFindHost.setVisibility(View.VISIBLE);
    }

    /**
     * Only the toast needs a context; the view updates run either way and put the error text where
     * the host would be.
     */
    private void showHostError(Exception e) {
        llFindHost.setVisibility(View.GONE);
        tvHost.setVisibility(View.VISIBLE);
        tvHost.setText("Host: " + e.getMessage());
        if (getContext() != null) {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    private void showHost(String result) {
        llFindHost.setVisibility(View.GONE);
        tvHost.setVisibility(View.VISIBLE);
        tvHost.setText(result);
    }

    /**
     * This screen has no clean, scan or runtime-mode work, so these overrides do nothing.
     */
    @Override
    protected void clean() {

    }

    @Override
    protected void scan() {

    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    /**
     * These two placements select which banner and native ad units the wrapper uses for this
     * screen.
     */
    @Override
    protected AdPlacement adMobUnitID() {
        return AdPlacement.WIFI_SPEED_TEST;
    }

    @Override
    protected AdPlacement adMobNativeUnitID() {
        return AdPlacement.WIFI_SPEED_TEST_NATIVE_1;
    }

    private void initNative() {

    }
}
