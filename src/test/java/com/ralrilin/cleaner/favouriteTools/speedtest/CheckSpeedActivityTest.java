package com.ralrilin.cleaner.favouriteTools.speedtest;

import static com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.LocalSpeedServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.LocalSpeedServer;
import com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.NetworkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckSpeedActivityTest {
    @Rule public final LocalSpeedServer server = new LocalSpeedServer();

    @Test
    public void runsPingDownloadAndUploadOnTheFoundHostAndShowsTheFigures() {
        LocalSpeedServer.findHost();
        CheckSpeedActivity activity = Robolectric.buildActivity(CheckSpeedActivity.class).setup().get();
        NetworkManager manager = NetworkManager.getInstance();
        await(() -> server.uploaded.get() == LocalSpeedServer.UPLOAD_SIZE
                && text(activity, R.id.tvUpload).equals(manager.getUploadResult()));
        assertTrue(text(activity, R.id.tvHost).startsWith("Host: Potsdam"));
        assertEquals(manager.getPingResult(), text(activity, R.id.tvPing));
        assertEquals(manager.getDownloadResult(), text(activity, R.id.tvDownload));
        assertTrue(Double.parseDouble(text(activity, R.id.tvDownload)) > 0);
    }

    private static String text(CheckSpeedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
