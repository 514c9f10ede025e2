package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import static com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.LocalSpeedServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** NetworkManager's checks, called directly, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    @Rule public final LocalSpeedServer server = new LocalSpeedServer();
    private final NetworkManager manager = NetworkManager.getInstance();

    @Test
    public void findHostPicksTheClosestServerOfTheList() {
        String host = LocalSpeedServer.findHost();
        assertTrue(host, host.matches("Host: Potsdam  2[67](\\.\\d+)?km"));
    }

    @Test
    public void pingDownloadAndUploadReportFiguresMeasuredOnTheServer() {
        LocalSpeedServer.findHost();
        AtomicReference<String> ping = new AtomicReference<>(), down = new AtomicReference<>(), up = new AtomicReference<>();
        manager.checkPing(new NetworkManager.ICheckPingCallback() {
            public void onProgress(String value) {}
            public void onSuccess(String result) { ping.set(result); }
            public void onFailure(Exception e) { ping.set("failed: " + e); }
        });
        await(() -> ping.get() != null);
        assertTrue(Double.parseDouble(ping.get()) > 0);
        manager.checkDownload(new NetworkManager.ICheckDownloadCallback() {
            public void onProgress(String value) {}
            public void onSuccess(String result) { down.set(result); }
            public void onFailure(Exception e) { down.set("failed: " + e); }
        });
        await(() -> down.get() != null);
        assertTrue(Double.parseDouble(down.get()) > 0);
        assertEquals(1, server.downloads.get());
        manager.checkUpload(new NetworkManager.ICheckUploadCallback() {
            public void onProgress(String value) {}
            public void onSuccess(String result) { up.set(result); }
            public void onFailure(Exception e) { up.set("failed: " + e); }
        });
        await(() -> up.get() != null);
        assertTrue(Double.parseDouble(up.get()) > 0);
        assertEquals(LocalSpeedServer.UPLOAD_SIZE, server.uploaded.get());
        assertEquals(up.get(), manager.getUploadResult());
    }
}
