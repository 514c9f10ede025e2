/*
 * Runs a speed test against a nearby server and scans nearby networks and devices, returning every
 * result through callbacks. findHost must succeed first. It loads the server lists, picks the
 * server nearest the device's own coordinates, and keeps the handler and index in shared fields.
 * The ping, download and upload tasks later read those fields on worker threads; until then those
 * checks fail with "Host is unavailable". Each check stores its final formatted value for the
 * getters. Wi-Fi scans, Wi-Fi Direct peer lookup and subnet discovery are separate paths using
 * one-shot broadcast receivers or a background task.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.networkmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.util.Log;

import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Reached through getInstance only, so the chosen server and the last results are shared by all
 * callers in the process.
 */
public class NetworkManager {

    /**
     * This class only ever assigns PC, and it does so for each Wi-Fi Direct peer.
     */
    public enum DeviceType{

        PC, ROUTER, MOBILE
    }

    public class WifiData{

        public String name;
        public String ssid;

        public WifiData(String name, String ssid) {
            this.name = name;
            this.ssid = ssid;
        }
    }

    /**
     * One entry of the Wi-Fi Direct peer list; its ip field is filled with the peer's
     * deviceAddress.
     */
    public class DeviceData{

        public String name;
        public String ip;
        public DeviceType deviceType;

        public DeviceData(String name, String ip, DeviceType deviceType) {
            this.name = name;
            this.ip = ip;
            this.deviceType = deviceType;
        }
    }

    /**
     * One device from the subnet scan, copied field by field from the library's Device result.
     */
    public class LocalDevice{

        public String hostname;
        public String ip;
        public String mac;

        public LocalDevice(String hostname, String ip, String mac) {
            this.hostname = hostname;
            this.ip = ip;
            this.mac = mac;
        }
    }

    /**
     * Created on the first getInstance call and reused afterwards, so results outlive any single
     * screen.
     */
    private static NetworkManager mInstance;

    /**
     * Key of the chosen server in the handler's mapKey and mapValue; set only by a successful
     * findHost.
     */
    private int mFindServerIndex;
    /**
     * Null until findHost succeeds; each of the three checks tests it and fails early while it is
     * null.
     */
    private GetSpeedTestHostsHandler mGetSpeedTestHostsHandler;
    /**
     * Host label built in findHost; stays empty until a host is found.
     */
    private String mHostName = "";
    /**
     * Final results as formatted strings; each keeps its default until the matching check
     * succeeds.
     */
    private String mPingResult = "0";
    private String mDownloadResult = "0,00";
    private String mUploadResult = "0,00";


    private NetworkManager(){

    }

    /**
     * Builds the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static NetworkManager getInstance(){

        if(mInstance == null){
            mInstance = new NetworkManager();
        }
        return mInstance;
    }



    /**
     * Reads the current connection directly on the calling thread, using the application context
     * so the service lookup is not bound to the passed context.
     */
    public WifiInfo getWifiInfoSync(Context context){

        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Same lookup as getWifiInfoSync, returning the DHCP lease data instead.
     */
    public DhcpInfo getDhcpInfoSync(Context context){

        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getDhcpInfo();
    }

    /**
     * The inner callback records the average ping in mPingResult before passing it on, so
     * getPingResult sees it; progress values are forwarded unchanged.
     */
    public void checkPing(ICheckPingCallback callback){

        // findHost has to have succeeded first; without a handler there is no server to test.
        if(mGetSpeedTestHostsHandler == null){
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
            return;
        }

        CheckPingAsyncTask checkPingAsyncTask = new CheckPingAsyncTask(new ICheckPingResultCallback() {
            @Override
            public void onProgress(String value) {

                callback.onProgress(value);
            }

            @Override
            public void onSuccess(String result) {

                mPingResult = result;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {

                callback.onFailure(e);
            }
        });
        checkPingAsyncTask.execute();
    }

    /**
     * Same flow as checkPing; the task's final rate is stored in mDownloadResult before the caller
     * hears of it.
     */
    public void checkDownload(ICheckDownloadCallback callback){

        if(mGetSpeedTestHostsHandler == null){
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
            return;
        }

        CheckDownloadAsyncTask checkDownloadAsyncTask = new CheckDownloadAsyncTask(new ICheckDownloadResultCallback() {
            @Override
            public void onProgress(String value) {

                callback.onProgress(value);
            }

            @Override
            public void onSuccess(String result) {

                mDownloadResult = result;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {

                callback.onFailure(e);
            }
        });

        checkDownloadAsyncTask.execute();

    }

    /**
     * Same flow as checkPing; the final rate goes into mUploadResult before onSuccess is
     * forwarded.
     */
    public void checkUpload(ICheckUploadCallback callback){

        if(mGetSpeedTestHostsHandler == null){
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
            return;
        }

        CheckUploadAsyncTask checkUploadAsyncTask = new CheckUploadAsyncTask(new ICheckUploadResultCallback() {
            @Override
            public void onProgress(String value) {

                callback.onProgress(value);
            }

            @Override
            public void onSuccess(String result) {

                mUploadResult = result;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {

                callback.onFailure(e);
            }
        });

        checkUploadAsyncTask.execute();

    }

    /**
     * On success the found server becomes the target of every later ping, download and upload
     * check.
     */
    public void findHost(final IFindHostCallback callback){

        FindHostAsyncTask findHostAsyncTask = new FindHostAsyncTask(new IResultFindHostCallback() {
            @Override
            public void onSuccess(FindHostAsyncTask.ResultObject resultObject) {

                Log.d("LOGI", String.valueOf(resultObject.distance));
                Log.d("LOGI", String.valueOf(resultObject.findServerIndex));
                Log.d("LOGI", String.valueOf(resultObject.getSpeedTestHostsHandler));

                // These two fields go together: the tasks read the handler's maps with this index.
                mGetSpeedTestHostsHandler = resultObject.getSpeedTestHostsHandler;
                mFindServerIndex = resultObject.findServerIndex;
                // Entry 2 of the chosen server's value list supplies the host label.
                List<String> info = resultObject.getSpeedTestHostsHandler.mapValue.get(resultObject.findServerIndex);

                double distance = resultObject.distance;

                // distance is in metres from Location.distanceTo; for example 12345.6 m / 1000 =
                // 12.3456, which the "#.##" pattern shows with at most two decimals as 12.35.
                mHostName = String.format("Host: %s  %skm", info.get(2), new DecimalFormat("#.##").format(distance/1000));
                callback.onSuccess(mHostName);
            }

            @Override
            public void onFailure(Exception e) {

                e.printStackTrace();
                callback.onFailure(e);
            }
        });

        findHostAsyncTask.execute();
    }

    public String getHostName() {
        return mHostName;
    }

    /**
     * Starts a Wi-Fi scan and answers through the callback once the system broadcasts that results
     * are available.
     */
    public void scanWifi(IScanWifiCallback callback, Context context){

        final WifiManager wifiManager =
                (WifiManager) context
                        .getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // One scan, one report: the receiver goes with its first broadcast.
                context.unregisterReceiver(this);
                // EXTRA_RESULTS_UPDATED false means the scan produced no fresh results, so that
                // case is reported as a failure.
                boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {

                    scanWifiSuccess(wifiManager, callback);

                } else {

                    scanWifiFailure(wifiManager, callback);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan so a result broadcast that arrives quickly is not missed.
        context.registerReceiver(wifiScanReceiver, intentFilter);

        boolean success = wifiManager.startScan();
        // If the scan cannot start, the receiver goes and failure is reported at once.
        if (!success) {

            context.unregisterReceiver(wifiScanReceiver);
            scanWifiFailure(wifiManager, callback);
        }
    }

    /**
     * Read only after the broadcast, so the list reflects the finished scan.
     */
    private void scanWifiSuccess(WifiManager wifiManager, IScanWifiCallback callback){
        List<ScanResult> results = wifiManager.getScanResults();
        callback.onSuccess(results);
    }

    private void scanWifiFailure(WifiManager wifiManager, IScanWifiCallback callback){
        List<ScanResult> results = wifiManager.getScanResults();
        callback.onFailure(new RuntimeException("wifi networks scan error"));
    }

    public void scanDiscoveredDevices(IScanDiscoveredDevicesCallback callback, Context context){

        // Runs on the first of the four P2P broadcasts below and unregisters itself, so
        // callback.onSuccess is called once. It opens a channel and asks for peers.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver was registered on the application context, so it must be
                // unregistered on that same context; unregistering on another context throws.
                Context appContext = context.getApplicationContext();
                appContext.unregisterReceiver(this);
                WifiP2pManager wifiP2pManager =
                        (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);

                // The channel is bound to the main looper, so onPeersAvailable runs on the main
                // thread.
                WifiP2pManager.Channel channel =
                        wifiP2pManager.initialize(
                                appContext,
                                context.getMainLooper(),
                                new WifiP2pManager.ChannelListener() {
                                    @Override
                                    public void onChannelDisconnected() {

                                    }});

                wifiP2pManager.requestPeers(
                        channel,
                        new WifiP2pManager.PeerListListener() {
                            @Override
                            public void onPeersAvailable(WifiP2pDeviceList peers) {

                                // Each peer becomes a DeviceData with its name, its deviceAddress
                                // and type PC; an empty peer list still yields onSuccess with an
                                // empty list.
                                List<DeviceData> listDevices = new ArrayList<>();
                                for (Iterator it = peers.getDeviceList().iterator(); it.hasNext();){
                                    android.net.wifi.p2p.WifiP2pDevice device = (WifiP2pDevice) it.next();
                                    Log.d("LOGI", device.deviceName);
                                    listDevices.add(
                                            new DeviceData(device.deviceName, device.deviceAddress, DeviceType.PC));
                                }
                                callback.onSuccess(listDevices);
                            }
                        });

            }
        };

        IntentFilter intentFilterWifiP2P = new IntentFilter();
        intentFilterWifiP2P.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilterWifiP2P.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilterWifiP2P.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilterWifiP2P.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Any one of these four actions triggers the receiver, which then removes itself.
        context.getApplicationContext().registerReceiver(broadcastReceiver, intentFilterWifiP2P);
    }


    /**
     * Discovers devices on the local subnet in the background and hands the collected list to the
     * callback on the main thread.
     */
    public void findDevices(IFindDevicesCallback callback){

        new AsyncTask<Object, Object, Object>(){



            // Filled by onFinished, which the scan may call from its own thread after findDevices
            // returns; the background step waits for it, so onPostExecute reports the whole list.
            List<LocalDevice> list = new ArrayList<>();
            CountDownLatch finished = new CountDownLatch(1);

            @Override
            protected Object doInBackground(Object[] objects) {

                // Devices are collected only in onFinished, since onDeviceFound does nothing; the
                // list therefore appears all at once when the scan ends.
                SubnetDevices subnetDevices = SubnetDevices.fromLocalAddress().findDevices(new SubnetDevices.OnSubnetDeviceFound() {
                    @Override
                    public void onDeviceFound(Device device) {
                    }

                    @Override
                    public void onFinished(ArrayList<Device> devicesFound) {


                        for (Device d : devicesFound){
                            list.add(new LocalDevice(d.hostname, d.ip, d.mac));
                        }

                        // Releasing the latch lets doInBackground return, which happens only after
                        // the list is filled.
                        finished.countDown();
                    }
                });

                try {
                    finished.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; onPostExecute then reports whatever the list
                    // holds at that point.
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                callback.onSuccess(list);
            }
        }.execute();




    }





    /**
     * Inner task that reads the outer instance's handler and index, so it may run only after
     * findHost has succeeded.
     */
    class CheckPingAsyncTask extends AsyncTask<Void, String, String>{

        private ICheckPingResultCallback mCallback;

        CheckPingAsyncTask(ICheckPingResultCallback callback){

            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Entry 6 of the server's value list is the ping target; any ":8080" in it is removed,
            // so "srv:8080" becomes "srv".
            List<String> info = mGetSpeedTestHostsHandler.mapValue.get(mFindServerIndex);
            String strPingTestURL = info.get(6);
            strPingTestURL = strPingTestURL.replace(":8080", "");

            PingTest pingTest = new PingTest(strPingTestURL, 6);
            pingTest.start();
            // Polls the running test every 200 ms and publishes the latest round-trip time; the
            // body runs at least once, so one progress value is sent even when the test is already
            // done.
            do
            {
                double pingRate = pingTest.getInstantRtt();
                publishProgress(new DecimalFormat("#.##").format(pingRate));
                Log.d("LOGI", "ping: " + pingRate + " ms");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mCallback.onFailure(e);
                }
            }
            while (!pingTest.isFinished());

            // The average, not the last instant value, goes to onPostExecute and so to onSuccess
            // on the main thread.
            double pingRate = pingTest.getAvgRtt();
            return new DecimalFormat("#.##").format(pingRate);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Only the first value is forwarded; each publishProgress call here sends exactly one.
            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mCallback.onSuccess(s);
        }
    }

    /**
     * Callback for callers of checkPing; checkPing wraps it in the task's own result callback so
     * it can store the result first.
     */
    public interface ICheckPingCallback{

        void onProgress(String value);
        void onSuccess(String result);
        void onFailure(Exception e);
    }


    public interface ICheckPingResultCallback{

        void onProgress(String value);
        void onSuccess(String result);
        void onFailure(Exception e);
    }




    /**
     * Measures download speed against the directory that holds the chosen server's file.
     */
    class CheckDownloadAsyncTask extends AsyncTask<Void, String, String>{

        private ICheckDownloadResultCallback mCallback;

        CheckDownloadAsyncTask(ICheckDownloadResultCallback callback){

            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {

            String downloadAddress = mGetSpeedTestHostsHandler.mapKey.get(mFindServerIndex);
            String fileName = downloadAddress.split("/")[downloadAddress.split("/").length - 1];
            downloadAddress = downloadAddress.replace(fileName, "");

            HttpDownloadTest httpDownloadTest = new HttpDownloadTest(downloadAddress);
            httpDownloadTest.start();

            // Publishes instant rates until the test reports finished; the returned value is the
            // test's final rate.
            do
            {
                double downloadRate = httpDownloadTest.getInstantDownloadRate();
                publishProgress(new DecimalFormat("#.##").format(downloadRate));
                Log.d("LOGI", "download rate: " + downloadRate);
            }
            while (!httpDownloadTest.isFinished());
            double finalDownloadRate = httpDownloadTest.getFinalDownloadRate();
            return new DecimalFormat("#.##").format(finalDownloadRate);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mCallback.onSuccess(s);
        }
    }

    /**
     * Callback for callers of checkDownload; the ResultCallback below is the one the task itself
     * calls.
     */
    public interface ICheckDownloadCallback{

        void onProgress(String value);
        void onSuccess(String result);
        void onFailure(Exception e);
    }


    public interface ICheckDownloadResultCallback{

        void onProgress(String value);
        void onSuccess(String result);
        void onFailure(Exception e);
    }



    /**
     * Measures upload speed against the same server directory as the download test.
     */
    class CheckUploadAsyncTask extends AsyncTask<Void, String, String>{

        private ICheckUploadResultCallback mCallback;

        CheckUploadAsyncTask(ICheckUploadResultCallback callback){

            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Same directory derivation as in the download task, from the same mapKey entry.
            String uploadAddress = mGetSpeedTestHostsHandler.mapKey.get(mFindServerIndex);
            String fileName = uploadAddress.split("/")[uploadAddress.split("/").length - 1];
            uploadAddress = uploadAddress.replace(fileName, "");

            HttpUploadTest httpUploadTest = new HttpUploadTest(uploadAddress);
            httpUploadTest.start();

            // Publishes instant rates until the test finishes; the final rate is returned
            // separately.
            do
            {
                double uploadRate = httpUploadTest.getInstantUploadRate();
                publishProgress(new DecimalFormat("#.##").format(uploadRate));
                Log.d("LOGI", "download rate: " + uploadRate);
            }
            while (!httpUploadTest.isFinished());
            double finalUploadRate = httpUploadTest.getFinalUploadRate();
            return new DecimalFormat("#.##").format(finalUploadRate);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mCallback.onSuccess(s);
        }
    }

    /**
     * Callback for callers of checkUpload; checkUpload stores the final value before calling its
     * onSuccess.
     */
    public interface ICheckUploadCallback{

        void onProgress(String value);
        void onSuccess(String result);
        void onFailure(Exception e);
    }


    public interface ICheckUploadResultCallback{

        void onProgress(String value);
        void onSuccess(String result);
        void onFailure(Exception e);
    }



    /**
     * Loads the server list in the background, then picks the entry nearest the device's own
     * position, measured with Location.distanceTo.
     */
    class FindHostAsyncTask extends AsyncTask<Void, Void, FindHostAsyncTask.ResultObject> {

        private IResultFindHostCallback callback;

        public FindHostAsyncTask(IResultFindHostCallback callback) {
            this.callback = callback;
        }

        /**
         * Carries the chosen index, its distance in metres and the loaded handler back to the main
         * thread.
         */
        class ResultObject{

            double distance;
            int findServerIndex;
            GetSpeedTestHostsHandler getSpeedTestHostsHandler;
        }

        @Override
        protected ResultObject doInBackground(Void... voids) {

            GetSpeedTestHostsHandler getSpeedTestHostsHandler = new GetSpeedTestHostsHandler();
            getSpeedTestHostsHandler.start();

            int findServerIndex = 0;

            // Waits in 100 ms steps, at most 600 of them or about 60 seconds; on timeout the null
            // result becomes onFailure in onPostExecute.
            int wait = 600;
            while (!getSpeedTestHostsHandler.isFinished() && wait > 0) {
                wait--;
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if(wait <= 0){
                return null;
            }

            HashMap<Integer, String> mapKey = getSpeedTestHostsHandler.getMapKey();
            HashMap<Integer, List<String>> mapValue = getSpeedTestHostsHandler.getMapValue();
            double selfLat = getSpeedTestHostsHandler.getSelfLat();
            double selfLon = getSpeedTestHostsHandler.getSelfLon();
            // Starting bound for the search; only a strictly closer server replaces it, so on ties
            // the first one in the map's iteration order wins.
            double nearestDistance = 19349458;
            double dist = 0.0;
            // If no server beats the bound, findServerIndex stays 0 and dist stays 0.0.
            for (Integer index : mapKey.keySet())
            {
                Location source = new Location("Source");
                source.setLatitude(selfLat);
                source.setLongitude(selfLon);

                List<String> ls = mapValue.get(index);
                Location dest = new Location("Dest");
                // Entries 0 and 1 of each value list are parsed as latitude and longitude; a
                // non-numeric entry throws NumberFormatException on the worker thread.
                dest.setLatitude(Double.parseDouble(ls.get(0)));
                dest.setLongitude(Double.parseDouble(ls.get(1)));
                double distance = source.distanceTo(dest);
                if (nearestDistance > distance) {
                    nearestDistance = distance;
                    dist = nearestDistance;
                    findServerIndex = index;
                }
            }

            ResultObject resultObject = new ResultObject();
            resultObject.distance = dist;
            resultObject.findServerIndex = findServerIndex;
            resultObject.getSpeedTestHostsHandler = getSpeedTestHostsHandler;

            return resultObject;
        }

        @Override
        protected void onPostExecute(final ResultObject resultObject) {
            super.onPostExecute(resultObject);

            // Null is returned only when the wait above times out.
            if(resultObject == null){

                callback.onFailure(new Exception("No Connection..."));
                return;
            }

            callback.onSuccess(resultObject);
        }
    }

    /**
     * onSuccess receives the formatted host label, not the server data; that data stays inside
     * this class.
     */
    public interface IFindHostCallback{

        void onSuccess(String result);
        void onFailure(Exception e);
    }

    /**
     * Internal link between FindHostAsyncTask and findHost, carrying the raw ResultObject.
     */
    public interface IResultFindHostCallback{

        void onSuccess(FindHostAsyncTask.ResultObject resultObject);
        void onFailure(Exception e);
    }


    /**
     * onSuccess receives the scan results read after a successful broadcast.
     */
    public interface IScanWifiCallback{

        void onSuccess(List<ScanResult> result);
        void onFailure(Exception e);
    }

    /**
     * onSuccess may receive an empty list when no peers are known.
     */
    public interface IScanDiscoveredDevicesCallback{

        void onSuccess(List<DeviceData> result);
        void onFailure(Exception e);
    }

    /**
     * onSuccess receives the complete list of local devices after the scan ends.
     */
    public interface IFindDevicesCallback{

        void onSuccess(List<LocalDevice> devices);
        void onFailure(Exception e);
    }

    /**
     * Last average ping, or "0" before any ping check has succeeded.
     */
    public String getPingResult() {
        return mPingResult;
    }

    /**
     * Last final download rate, or the default until a download check succeeds.
     */
    public String getDownloadResult() {
        return mDownloadResult;
    }

    /**
     * Last final upload rate, or the default until an upload check succeeds.
     */
    public String getUploadResult() {
        return mUploadResult;
    }
}
