/*
 * Tests the network manager screen, hosted by a plain AppCompatActivity, against a
 * LocalSpeedServer rule. The start button hands the check to CheckSpeedActivity, and the figures
 * that NetworkManager's singleton holds afterwards must appear on the screen once the host
 * resumes. Two shadows replace SubnetDevices.findDevices. One finishes at once with nothing, so a
 * result can reach a screen that has been left. The other reports one device later from its own
 * thread. A final test checks that each Wi-Fi scan reports to its callback once and then stops
 * listening.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest;

import static com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.LocalSpeedServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.LocalSpeedServer;
import com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.NetworkManager;
import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Nothing opens the screen, so a plain activity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerFragmentTest {
    /**
     * The rule serves the speed check locally; its await helper is the one the tests use for
     * polling.
     */
    @Rule public final LocalSpeedServer server = new LocalSpeedServer();

    @Test
    public void startOpensTheCheckOnceTheHostIsFoundAndTheScreenShowsItsFiguresOnReturn() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        NetworkManagerFragment fragment = new NetworkManagerFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View screen = fragment.getView();
        // The host label stays hidden until a host has been found.
        await(() -> screen.findViewById(R.id.tvHost).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.tvHost).startsWith("Host: Potsdam"));

        screen.findViewById(R.id.tvStartTestButton).performClick();
        // The click only records the intent, so the test builds CheckSpeedActivity itself from
        // that intent.
        Intent check = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(CheckSpeedActivity.class.getName(), check.getComponent().getClassName());
        View checkScreen = Robolectric.buildActivity(CheckSpeedActivity.class, check).setup().get().getWindow().getDecorView();
        NetworkManager manager = NetworkManager.getInstance();
        // Waits until the server has received the whole upload and the check screen shows the
        // manager's upload result.
        await(() -> server.uploaded.get() == LocalSpeedServer.UPLOAD_SIZE
                && text(checkScreen, R.id.tvUpload).equals(manager.getUploadResult()));

        // Pausing and resuming the host is what makes the screen reread the manager's results.
        host.pause().resume();
        assertEquals(manager.getPingResult(), text(screen, R.id.tvPing));
        assertEquals(manager.getDownloadResult(), text(screen, R.id.tvDownload));
        assertEquals(text(checkScreen, R.id.tvUpload), text(screen, R.id.tvUpload));
        // The download label must hold a plain positive number, since it is parsed as a double.
        assertTrue(Double.parseDouble(text(screen, R.id.tvDownload)) > 0);
    }

    /** The subnet scan finds nothing and touches no network. */
    @Implements(SubnetDevices.class)
    public static class NoDevices {
        /**
         * The shadowed instance, returned so the method answers as the real one would.
         */
        @RealObject SubnetDevices real;

        @Implementation
        protected SubnetDevices findDevices(SubnetDevices.OnSubnetDeviceFound listener) {
            // Reports an empty result before returning, on the caller's thread.
            listener.onFinished(new ArrayList<>());
            return real;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.stealthcopter.networktools", shadows = NoDevices.class)
    public void aDeviceScanThatEndsAfterTheScreenIsLeftIsDropped() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        NetworkManagerFragment fragment = new NetworkManagerFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // AsyncTask background work now runs inline, but the result is still posted to the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the scan ends at once; its result waits on the looper
        fragment.getView().findViewById(R.id.tvScanDevicesButton).performClick();
        // The fragment is removed before the looper runs, so the scan result arrives after the
        // screen is gone; the test passes if delivering it throws nothing.
        host.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the library does, the scan reports from its own thread after findDevices has returned. */
    @Implements(SubnetDevices.class)
    public static class LateDevice {
        @RealObject SubnetDevices real;

        @Implementation
        protected SubnetDevices findDevices(SubnetDevices.OnSubnetDeviceFound listener) {
            // Sleeps 300 ms on a new thread, then reports one device, long after findDevices has
            // returned.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                listener.onFinished(new ArrayList<>(List.of(new Device("10.0.0.7", "printer", null))));
            }).start();
            return real;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.stealthcopter.networktools", shadows = LateDevice.class)
    public void aDeviceScanReportsTheDevicesFoundAfterFindDevicesReturns() {
        List<List<NetworkManager.LocalDevice>> reports = new ArrayList<>();
        NetworkManager.getInstance().findDevices(new NetworkManager.IFindDevicesCallback() {
            @Override public void onSuccess(List<NetworkManager.LocalDevice> devices) { reports.add(devices); }
            @Override public void onFailure(Exception e) { }
        });
        await(() -> !reports.isEmpty());
        // The single library device must come through as one LocalDevice in the first report.
        assertEquals(1, reports.get(0).size());
    }

    @Test
    public void eachWifiScanReportsOnceAndThenStopsListening() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> reports = new ArrayList<>();
        NetworkManager.IScanWifiCallback callback = new NetworkManager.IScanWifiCallback() {
            @Override public void onSuccess(List<ScanResult> result) { reports.add("found"); }
            @Override public void onFailure(Exception e) { reports.add("failed"); }
        };
        // The first scan starts while startScan fails, and the second while it succeeds.
        shadowOf(app.getSystemService(WifiManager.class)).setStartScanSucceeds(false);
        NetworkManager.getInstance().scanWifi(callback, app);
        shadowOf(app.getSystemService(WifiManager.class)).setStartScanSucceeds(true);
        NetworkManager.getInstance().scanWifi(callback, app);
        // Two result broadcasts, each followed by draining the main looper: the failed scan
        // reports only its failure, and the second scan reports once, without a second report
        // after it stops listening.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("failed", "found"), reports);
    }

    /**
     * Reads a TextView's text under the given parent by id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
