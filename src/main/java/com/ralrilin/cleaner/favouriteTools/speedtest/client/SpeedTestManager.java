/*
 * Holds one shared instance that runs ping, download and upload measurements as AsyncTasks and
 * remembers the last result of each as a string. Each measure method wraps the caller's callback
 * in a listener that stores the result in its field before forwarding it; progress passes straight
 * through. With no worker set, the callback instead gets onFailure at once on the calling thread,
 * and no task starts.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.client;

import android.os.AsyncTask;
import android.util.Log;

public class SpeedTestManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SpeedTestManager instance;
    private SpeedTestThread worker;
    private String serverName = "";
    private String pingValue = "0";
    /**
     * The default speed texts use a comma as the decimal separator.
     */
    private String downloadSpeed = "0,00";
    private String uploadSpeed = "0,00";

    /**
     * The first call creates the instance; later calls return the same object.
     */
    public static SpeedTestManager getInstance(){
        if(instance == null){
            instance = new SpeedTestManager();
        }

        return instance;
    }

    private SpeedTestManager(){

    }

    public void measureDownload(DownloadCallback callback){
        if(worker != null){
            // execute() queues on AsyncTask's default serial executor, so measurements started
            // together run one after another.
            new DownloadTask(new DownloadListener(){

                @Override
                public void onProgress(String update) {
                    callback.onProgress(update);
                }

                @Override
                public void onSuccess(String result) {
                    // Stored before the caller is told, so the field already holds the new value
                    // inside onSuccess.
                    downloadSpeed = result;
                    callback.onSuccess(result);
                }
            }).execute();
        } else {
            Log.d("LOGI", "handler is null");
            // Failure is reported synchronously, before measureDownload returns.
            callback.onFailure(new RuntimeException("Host is unavailable"));
        }
    }

    public void measurePing(PingCallback callback){
        if(worker != null){
            new PingTask(new PingListener(){

                @Override
                public void onProgress(String update) {
                    callback.onProgress(update);
                }

                @Override
                public void onSuccess(String result) {
                    pingValue = result;
                    callback.onSuccess(result);
                }
            }).execute();
        } else {
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
        }
    }

    public void measureUpload(UploadCallback callback){
        if(worker != null){
            new UploadTask(new UploadListener(){

                @Override
                public void onProgress(String update) {
                    callback.onProgress(update);
                }

                @Override
                public void onSuccess(String result) {
                    uploadSpeed = result;
                    callback.onSuccess(result);
                }
            }).execute();
        } else {
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
        }
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Works on AsyncTask's background thread and delivers progress and the result to its listener
     * on the main thread.
     */
    class PingTask extends AsyncTask<Void, String, String> {

        private PingListener listener;

        PingTask(PingListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // measuring is not implemented, this always fails
            throw null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Passes doInBackground's return value straight to the listener as the result text.
            listener.onSuccess(s);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first published value is forwarded, so publishProgress needs at least one
            // argument.
            listener.onProgress(values[0]);
        }
    }

    public interface PingListener {
        void onProgress(String progress);

        void onSuccess(String result);
    }

    /**
     * Callbacks add onFailure, which only the no-worker branch calls; the task listeners have no
     * failure method.
     */
    public interface PingCallback {
        void onProgress(String progress);

        void onSuccess(String result);

        void onFailure(Exception e);
    }

    /**
     * Same shape as PingTask, reporting to a DownloadListener.
     */
    class DownloadTask extends AsyncTask<Void, String, String> {

        private DownloadListener listener;

        DownloadTask(DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // measuring is not implemented, this always fails
            throw null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            listener.onSuccess(s);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            listener.onProgress(values[0]);
        }
    }

    public interface DownloadListener {
        void onProgress(String progress);

        void onSuccess(String result);
    }

    public interface DownloadCallback {
        void onProgress(String progress);

        void onSuccess(String result);

        void onFailure(Exception e);
    }

    /**
     * Same shape as PingTask, reporting to an UploadListener.
     */
    class UploadTask extends AsyncTask<Void, String, String> {
        private UploadListener listener;

        UploadTask(UploadListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // measuring is not implemented, this always fails
            throw null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            listener.onSuccess(s);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            listener.onProgress(values[0]);
        }
    }

    public interface UploadListener {
        void onProgress(String progress);

        void onSuccess(String result);
    }

    public interface UploadCallback {
        void onProgress(String progress);

        void onSuccess(String result);

        void onFailure(Exception e);
    }
}
