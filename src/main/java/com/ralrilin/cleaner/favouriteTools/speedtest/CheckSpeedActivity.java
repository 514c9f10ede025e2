/*
 * Screen that runs the three NetworkManager checks as a chain started from onCreate. In each
 * check, onProgress updates that check's text view and onSuccess writes the final text and starts
 * the next check. onFailure shows a toast, and nothing after it is started, so the chain ends
 * there. The shared manager is fetched once in onCreate, and the host name shown is whatever it
 * already holds.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager.NetworkManager;

/**
 * Runs the speed test against the host NetworkManagerFragment found: ping, then download, then
 * upload, each starting from the previous one's success and showing its readings as they come.
 * NetworkManager keeps each result, which the fragment shows again when it resumes.
 */
public class CheckSpeedActivity extends AppCompatActivity {

    private NetworkManager networkManager;
    private TextView tvPing;
    private TextView tvDownload;
    private TextView tvUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_speed);

        networkManager = NetworkManager.getInstance();
        ((TextView) findViewById(R.id.tvHost)).setText(networkManager.getHostName());
        tvPing = findViewById(R.id.tvPing);
        tvDownload = findViewById(R.id.tvDownload);
        tvUpload = findViewById(R.id.tvUpload);

        // Only ping starts here. Download and upload run from the success callbacks, so a failed
        // ping skips both.
        checkPing();
    }

    private void checkPing() {
        networkManager.checkPing(new NetworkManager.ICheckPingCallback() {
            @Override
            public void onProgress(String value) {
                tvPing.setText(value);
            }

            @Override
            public void onSuccess(String result) {
                tvPing.setText(result);
                // Download starts only after the final ping text is on screen.
                checkDownload();
            }

            @Override
            public void onFailure(Exception e) {
                showFailure(e);
            }
        });
    }

    private void checkDownload() {
        networkManager.checkDownload(new NetworkManager.ICheckDownloadCallback() {
            @Override
            public void onProgress(String value) {
                tvDownload.setText(value);
            }

            @Override
            public void onSuccess(String result) {
                tvDownload.setText(result);
                checkUpload();
            }

            @Override
            public void onFailure(Exception e) {
                showFailure(e);
            }
        });
    }

    private void checkUpload() {
        networkManager.checkUpload(new NetworkManager.ICheckUploadCallback() {
            @Override
            public void onProgress(String value) {
                tvUpload.setText(value);
            }

            @Override
            public void onSuccess(String result) {
                tvUpload.setText(result);
            }

            @Override
            public void onFailure(Exception e) {
                showFailure(e);
            }
        });
    }

    /**
     * All three checks use this. It prints the stack trace and shows one short toast, and readings
     * already shown stay on screen.
     */
    private void showFailure(Exception e) {
        e.printStackTrace();
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }
}
