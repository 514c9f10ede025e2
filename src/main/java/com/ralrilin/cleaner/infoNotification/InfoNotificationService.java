/*
 * Keeps a persistent foreground notification showing battery temperature, reclaimable memory and a
 * clipboard record count, with shortcuts into ActivityMain, and redraws it every 10 seconds. It
 * also toggles the flashlight, stores and announces copied text, and registers a power-connection
 * receiver. Every command and redraw runs in order on one HandlerThread through ServiceHandler:
 * command intents arrive as message 100, redraws as 101 and new clips as 102. onCreate queues its
 * own START, and serviceStarted lets only the first START go foreground and register listeners.
 * clipboardDao is shared by the worker thread, the clip-storing executor and onDestroy, which
 * clears it.
 */
package com.ralrilin.cleaner.infoNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.chargingState.PowerConnectionReceiver;
import com.ralrilin.cleaner.clipboard.ClipboardEntry;
import com.ralrilin.cleaner.data.dao.ClipboardDao;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.main.ActivityMain;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs as a started, sticky service, so the system may recreate it after a kill. It then calls
 * onStartCommand with a null intent, which the handler ignores, while onCreate queues the START
 * that restarts monitoring.
 */
public class InfoNotificationService extends Service {

    private static final String TAG = InfoNotificationService.class.getSimpleName();
    /**
     * Records whether this service last lit the flash, so the same START intent with the
     * flashlight extra switches the light on one time and off the next.
     */
    private boolean torchOn = false;

    /**
     * Set in registerPowerReceiver and cleared after unregistering, so a second unregister call
     * does nothing.
     */
    private BroadcastReceiver powerReceiver;
    /**
     * Replaced by a new instance on each registration. Unregistering removes it from the clipboard
     * manager but keeps the reference.
     */
    private ClipboardListener clipboardListener;
    /**
     * Fetched when monitoring starts and cleared in onDestroy. It is read on the worker thread for
     * the badge count and on a per-clip executor thread for inserts, and each reader checks it for
     * null first.
     */
    private ClipboardDao clipboardDao;

    // indicate whether ready service was already called
    private boolean serviceStarted = false;

    /**
     * Created in onCreate before any message is sent. It is volatile so that threads other than
     * the one that set it see the reference.
     */
    private volatile ServiceHandler serviceHandler;
    /**
     * Looper of the worker thread. Quitting it ends the thread and drops every queued message,
     * including the pending 10-second redraw.
     */
    private volatile Looper serviceLooper;

    /**
     * Held open with its preview running while the torch is lit through the old Camera API.
     * turnOffTorch releases it and sets it back to null.
     */
    private Camera camera; // used below Android M only

    /**
     * Handles three message codes: 100 carries a command intent, 101 redraws the info
     * notification, and 102 carries a ClipboardEntry to announce.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than 100, 101 and 102 match no case and are ignored.
            switch (msg.what) {
                case 100: {
                    Intent commandIntent = (Intent) msg.obj;
                    // A null intent, as delivered when the system restarts the sticky service, is
                    // skipped without logging.
                    if (commandIntent != null) {
                        String action = commandIntent.getAction();
                        if (action != null) {
                            // Actions are compared with the constant's name(), for example
                            // "START", not with its lowercase label.
                            if (action.equals(InfoCommand.START.name())) {
                                // Only the presence of the extra matters, and its value is not
                                // read. The toggle happens on every START, even when the
                                // foreground start below returns early because monitoring is
                                // already running.
                                if (commandIntent.hasExtra("flashlight.action.extra")) {
                                    if (!torchOn) {
                                        turnOnTorch();
                                    } else {
                                        turnOffTorch();
                                    }
                                }
                                // Only the first call after creation does any work, because
                                // serviceStarted makes later calls return at once.
                                startForegroundMonitoring();
                            } else if (action.equals(InfoCommand.STOP.name())) {
                                stopMonitoring();
                            } else if (action.equals(InfoCommand.REFRESH.name())) {
                                refreshInfo();
                            } else if (action.equals(InfoCommand.CAN_LISTEN_CLIPBOARD.name())) {
                                // Re-reads the user's clipboard setting and attaches or removes
                                // the listener to match it.
                                updateClipboardListener();
                            } else {
                                // Reached when the action matches no InfoCommand name.
                                AppLogger.getInstance().logObject(
                                        this, LogLevel.ERROR,
                                        "handleMessage: This should never happen. " +
                                                "No action in the received intent"
                                );
                            }
                        } else {
                            // Reached when the intent carries no action at all.
                            AppLogger.getInstance().logObject(
                                    this, LogLevel.ERROR,
                                    "handleMessage: This should never happen. " +
                                            "No action in the received intent"
                            );
                        }
                    }
                    break;
                }
                case 101: {
                    // A new message is obtained instead of re-sending msg, because the Looper
                    // recycles msg once handleMessage returns.
                    Message refreshMsg = this.obtainMessage(101);
                    // An arg1 of 1 asks for a full update that also recounts clipboard records.
                    // Any other value refreshes only the temperature and memory figures.
                    if (msg.arg1 == 1) {
                        showInfoNotification(true);
                    } else {
                        showInfoNotification(false);
                    }
                    // Every 101 message schedules the next one 10000 ms later with arg1 set to 0,
                    // so the periodic redraws skip the clipboard count. The chain ends only when
                    // the looper quits and drops the pending message.
                    refreshMsg.arg1 = 0;
                    this.sendMessageDelayed(refreshMsg, 10000L);
                    break;
                }
                case 102: {
                    // The entry is built by ClipboardListener. A null entry skips the popup, but
                    // the badge refresh below still runs.
                    ClipboardEntry entry = (ClipboardEntry) msg.obj;
                    if (entry != null) {
                        showClipboardNotification(entry);
                    }
                    // Forces a full redraw so the badge count is read again. Like any 101 message,
                    // this one schedules its own follow-up redraw.
                    sendRefreshMessage(
                            this,
                            1 // force update with notification counter
                    );
                    break;
                }
            }
        }
    }

    /**
     * When clipboard monitoring is enabled, the method removes the old listener before adding a
     * new one, so repeated calls leave one listener attached. When monitoring is disabled, it only
     * removes the current listener.
     */
    private void updateClipboardListener() {
        if (CleanerUtils.isClipboardManagerEnabled(getApplicationContext())) {
            unregisterClipboardListener();
            registerClipboardListener();
        } else {
            unregisterClipboardListener();
        }
    }

    /**
     * Goes foreground with a placeholder notification, fetches the DAO, attaches the listeners,
     * then queues a forced full redraw. It runs on the worker thread because it is only reached
     * through message 100.
     */
    private void startForegroundMonitoring() {
        if (serviceStarted) {
            return;
        }
        serviceStarted = true; // put it here, to prevent double starting

        // Uses id 32015, the same id showInfoNotification posts to, so each redraw replaces the
        // foreground notification in place.
        startForeground(32015, buildInfoNotification());

        // get ClipboardDao
        clipboardDao = Application.getDatabase().getClipboardDao();

        // Clipboard listening depends on the user setting, while the power receiver is registered
        // on every start.
        if (CleanerUtils.isClipboardManagerEnabled(getApplicationContext())) {
            registerClipboardListener();
        }
        registerPowerReceiver();

        // Queued to the handler this method is already running on, so real values replace the zero
        // placeholders once the current message finishes.
        sendRefreshMessage(
                serviceHandler,
                1
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendCommandMessage(serviceHandler, intent, startId);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients can only start this service with intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A dedicated thread keeps notification building, database counts and camera calls off the
        // main thread.
        HandlerThread thread = new HandlerThread("[" + TAG + "]");
        thread.start();

        // getLooper blocks until the new thread has prepared its looper, so the handler is never
        // built with a null looper.
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        // Queues a START without the flashlight extra, so monitoring begins as soon as the service
        // is created, even when the first intent from onStartCommand is null or another command.
        Intent startIntent = new Intent(InfoCommand.START.name());
        sendCommandMessage(serviceHandler, startIntent, 0);
    }

    /**
     * Clears the DAO first so a clip-storing thread that checks it afterwards skips the insert. It
     * then removes both listeners and quits the worker looper, which discards any pending redraw.
     */
    @Override
    public void onDestroy() {
        // dereference clipboard dao
        clipboardDao = null;
        unregisterClipboardListener();
        unregisterPowerReceiver();
        serviceLooper.quit();
    }

    /**
     * Runs on the worker thread. Quitting its own looper lets the current message finish but drops
     * the queued ones. stopForeground(true) removes notification 32015, and stopSelf leads to
     * onDestroy.
     */
    private void stopMonitoring() {
        try {
            serviceLooper.quit();
            stopForeground(true);
            this.stopSelf();
        } catch (Exception e) {
            AppLogger.getInstance().logThrowable(
                    this, LogLevel.ERROR,
                    e
            );
        }
        // Sits outside the try, so the flag is reset even when one of the steps above threw.
        serviceStarted = false;
    }

    private void unregisterPowerReceiver() {
        if (powerReceiver != null) {
            unregisterReceiver(powerReceiver);
            powerReceiver = null;
        }
    }

    /**
     * Does nothing if no listener was ever registered.
     */
    private void unregisterClipboardListener() {
        if (clipboardListener != null) {
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipboardListener);
        }
    }

    /**
     * Rebuilds the whole layout with live values on each call and posts it under the foreground id
     * 32015. The posted notification replaces the one shown, on the channel that
     * buildInfoNotification creates when monitoring starts.
     */
    private void showInfoNotification(boolean isFullUpdate) {
        Notification notification = new NotificationCompat.Builder(
                getApplicationContext(),
                "INFO_NOTIFICATION_CHANEL"
        ).setSmallIcon(R.mipmap.ic_launcher)
                .setContent(buildInfoViews(true, isFullUpdate))
                .setSound(null)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and in that case this redraw is skipped without
        // logging.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(32015,
                    notification);
        }
    }

    /**
     * Posts a separate popup for a newly copied clip. Tapping it opens the clipboard screen in
     * ActivityMain.
     */
    private void showClipboardNotification(ClipboardEntry entry) {
        // On Android O and later the channel must exist before posting. Creating it again for each
        // clip keeps any settings the user already changed on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "procleaner.junk_cleaner.notification",
                    "Clipboard manager",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "procleaner.junk_cleaner.notification"
        );
        Intent defineIntent = new Intent(getApplicationContext(), ActivityMain.class);
        defineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        defineIntent.setAction("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE");
        int pendingIntentFlag;
        // Below Lollipop the existing PendingIntent is cancelled and replaced. From Lollipop on,
        // it is kept and its extras are updated.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // after Android 12 requirement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag |= PendingIntent.FLAG_MUTABLE;
        }
        // Uses request code 0 and the same action as the clipboard button in buildInfoViews, so
        // both resolve to one shared PendingIntent.
        PendingIntent notificationIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                defineIntent,
                pendingIntentFlag
        );

        RemoteViews customNotification = new RemoteViews(
                Application.packageName,
                R.layout.notification_clipboard_view
        );
        customNotification.setImageViewResource(
                R.id.notificationIcon,
                R.drawable.paste_from_clipboard
        );
        customNotification.setTextViewText(
                R.id.notificationTitle,
                getString(R.string.clipboard_notification_title)
        );
        if (entry.isMessageVisible()) { // user allow to show clipboard message
            customNotification.setTextViewText(
                    R.id.notificationDescription,
                    entry.getText()
            );
        } else { // message didn't allow to show
            customNotification.setTextViewText(
                    R.id.notificationDescription,
                    getString(R.string.clipboard_notif_hidden_msg)
            );
        }
        // A timestamp of 0 means the clip had no creation time (see timestampOf), so the time
        // label is hidden.
        if (entry.getTimestamp() > 0L) {
            // show date time
            customNotification.setTextViewText(
                    R.id.notificationButton,
                    CleanerUtils.getRelativeDateTime(
                            getApplicationContext(),
                            entry.getTimestamp()
                    )
            );
            customNotification.setViewVisibility(R.id.notificationButton, View.VISIBLE);
        } else { // not show date time
            customNotification.setViewVisibility(R.id.notificationButton, View.GONE);
        }

        // The sound set on the builder applies below Android O. From O on, the channel's default
        // notification sound is used.
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContent(customNotification)
                .setContentIntent(notificationIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true); // remove notification on click

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Id 32016 differs from the info notification's 32015, so each new clip replaces the
        // previous clip popup and leaves the persistent notification alone.
        notificationManager.notify(32016, notificationBuilder.build());
    }

    /**
     * On Android O and later, creates a low-importance channel with vibration off and no sound. It
     * then builds the first foreground notification with zero placeholders and no badge query.
     */
    private Notification buildInfoNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "INFO_NOTIFICATION_CHANEL",
                    "Info notifications",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return new NotificationCompat.Builder(
                getApplicationContext(),
                "INFO_NOTIFICATION_CHANEL"
        ).setSmallIcon(R.mipmap.ic_launcher)
                .setContent(buildInfoViews(false, false))
                .setSound(null)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    /**
     * Builds the info layout with seven shortcuts into ActivityMain, told apart only by intent
     * action. updateValues chooses live readings or zeros, and updateClipboardBadge decides
     * whether the clipboard count is queried.
     */
    private RemoteViews buildInfoViews(boolean updateValues, boolean updateClipboardBadge) {
        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // after Android 12 requirement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag |= PendingIntent.FLAG_MUTABLE;
        }

        Intent junkIntent = new Intent(getApplicationContext(), ActivityMain.class);
        junkIntent.setAction("procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE");
        junkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All seven PendingIntents share request code 0. They stay separate because intents with
        // different actions are not matched as equal.
        PendingIntent junkPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                junkIntent,
                pendingIntentFlag
        );
        Intent coolerIntent = new Intent(getApplicationContext(), ActivityMain.class);
        coolerIntent.setAction("procleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE");
        coolerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent coolerPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                coolerIntent,
                pendingIntentFlag
        );
        Intent boosterIntent = new Intent(getApplicationContext(), ActivityMain.class);
        boosterIntent.setAction("procleaner.SPEED_BOOSTER_ACTION_TYPE");
        boosterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent boosterPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                boosterIntent,
                pendingIntentFlag
        );
        Intent photoIntent = new Intent(getApplicationContext(), ActivityMain.class);
        photoIntent.setAction("procleaner.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE");
        photoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent photoPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                photoIntent,
                pendingIntentFlag
        );
        Intent appsIntent = new Intent(getApplicationContext(), ActivityMain.class);
        appsIntent.setAction("procleaner.APP_MANAGER_ACTION_TYPE");
        appsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent appsPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                appsIntent,
                pendingIntentFlag
        );
        Intent clipboardIntent = new Intent(getApplicationContext(), ActivityMain.class);
        clipboardIntent.setAction("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE");
        clipboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent clipboardPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                clipboardIntent,
                pendingIntentFlag
        );
        Intent settingsIntent = new Intent(getApplicationContext(), ActivityMain.class);
        settingsIntent.setAction("procleaner.SETTINGS_ACTION_TYPE");
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                settingsIntent,
                pendingIntentFlag
        );

        RemoteViews customNotification = new RemoteViews(Application.packageName, R.layout.info_notification_view);
        customNotification.setOnClickPendingIntent(R.id.tvCleanAction, junkPendingIntent);
        customNotification.setOnClickPendingIntent(R.id.llCPUAction, coolerPendingIntent);

        // False only for the first foreground notification, which shows 0°C and a zero size until
        // the first redraw; a temperature of 31, for example, prints as "31°C".
        if (updateValues) {
            // battery temperature is shown as the CPU temperature
            customNotification.setTextViewText(
                    R.id.tvCPUTemperature,
                    String.format(
                            Locale.US,
                            "%d\u00b0C",
                            getBatteryTemperature()
                    )
            );
            // The byte count is split into a number and a unit, and the number is printed with one
            // decimal in Locale.US. A size of 1.53 therefore prints as 1.5 with a dot before the
            // unit.
            FormattedSize reclaimableSize = CleanerUtils.formatBytes(CleanerUtils.getReclaimableMemory(getApplicationContext()));
            customNotification.setTextViewText(
                    R.id.tvSpeedUpSpace,
                    String.format(
                            Locale.US,
                            "%.1f %s",
                            reclaimableSize.size,
                            reclaimableSize.unit
                    )
            );
        } else {
            // placeholder values
            customNotification.setTextViewText(
                    R.id.tvCPUTemperature,
                    String.format(
                            Locale.US,
                            "%d\u00b0C",
                            0
                    )
            );
            // formatBytes(0L) supplies the unit that goes with the zero placeholder.
            FormattedSize reclaimableSize = CleanerUtils.formatBytes(0L);
            customNotification.setTextViewText(
                    R.id.tvSpeedUpSpace,
                    String.format(
                            Locale.US,
                            "%.1f %s",
                            reclaimableSize.size,
                            reclaimableSize.unit
                    )
            );
        }

        // When the DAO is null, before monitoring starts or after onDestroy, the badge stays as
        // the layout defines it.
        if (updateClipboardBadge) {
            // Copied to a local so onDestroy clearing the field on another thread cannot turn the
            // count call into a null dereference.
            ClipboardDao dao = clipboardDao;
            if (dao != null) {
                long recordsCount = dao.count(); // get clipboard record count
                if (recordsCount > 0) {
                    // Counts from 1 to 99 are shown as digits, and 100 or more show the string
                    // resource's capped text. A count of 0 hides the badge.
                    if (recordsCount < 100) {
                        customNotification.setTextViewText(
                                R.id.tvClipboardBadgeText,
                                Long.toString(recordsCount)
                        );
                    } else { // set 99+ symbols
                        customNotification.setTextViewText(
                                R.id.tvClipboardBadgeText,
                                getString(R.string.max_cnt_clipboard_msg_bdage)
                        );
                    }
                    customNotification.setViewVisibility(R.id.tvClipboardBadgeText, View.VISIBLE);
                } else {
                    customNotification.setViewVisibility(R.id.tvClipboardBadgeText, View.GONE);
                }
            }
        }

        customNotification.setOnClickPendingIntent(R.id.llSpeedUpAction, boosterPendingIntent);
        customNotification.setOnClickPendingIntent(R.id.tvCleanDoublePhotoAction, photoPendingIntent);
        customNotification.setOnClickPendingIntent(R.id.tvCleanAppAction, appsPendingIntent);
        customNotification.setOnClickPendingIntent(R.id.tvClipboardAction, clipboardPendingIntent);
        customNotification.setOnClickPendingIntent(R.id.tvSettingNotifAction, settingsPendingIntent);
        return customNotification;
    }

    /**
     * Passing a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
     * value without registering anything.
     */
    private int getBatteryTemperature() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = this.registerReceiver(null, ifilter);
        int temperature = 20;
        if (batteryStatus != null) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31 by integer
            // division. A missing extra gives 0, and no broadcast at all leaves the default of 20.
            temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
        }
        return temperature;
    }

    private boolean hasFlashlight() {
        return getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH
        );
    }

    /**
     * From Android M the torch is switched through CameraManager with no camera held. Below M the
     * open camera is stopped and released, which also turns off its flash. torchOn is cleared
     * either way.
     */
    private void turnOffTorch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchMode(false);
        } else {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
        torchOn = false;
    }

    /**
     * Does nothing without the flash feature, leaving torchOn false. From Android M, torchOn
     * becomes true once setTorchMode returns, and that method logs its own errors.
     */
    private void turnOnTorch() {
        if (hasFlashlight()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTorchMode(true);
                torchOn = true;
            } else { // use Camera API
                // Reuses a camera that is already held. Camera.open can throw or return null, and
                // either way camera stays null and the warning below is logged.
                if (camera == null) {
                    try {
                        camera = Camera.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (camera != null) { // device has camera
                    Camera.Parameters cameraParameters = camera.getParameters();
                    List<String> supportedFlashModesList =
                            cameraParameters.getSupportedFlashModes();
                    // A null list means the camera reports no flash modes, so nothing is changed
                    // and torchOn stays false.
                    if (supportedFlashModesList != null) {
                        // The mode is set to off and the preview started before torch mode is
                        // requested. The camera then stays open with its preview running until
                        // turnOffTorch releases it.
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters);
                        camera.startPreview();
                        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(
                                cameraParameters.getFlashMode())) {
                            // If the flash has no torch mode, the preview keeps running but
                            // torchOn stays false, so the next toggle tries to turn the torch on
                            // again with the same camera.
                            if (supportedFlashModesList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(cameraParameters);
                                torchOn = true;
                            }
                        }
                    }
                } else {
                    AppLogger.getInstance().logObject(
                            this, LogLevel.WARNING,
                            "processTorchOnClick: Camera not found"
                    );
                }
            }
        }
    }

    /**
     * Requests a full update that includes the clipboard count.
     */
    private void refreshInfo() {
        sendRefreshMessage(serviceHandler, 1);
    }

    /**
     * Called once per start, from startForegroundMonitoring. The receiver stays registered until
     * onDestroy.
     */
    private void registerPowerReceiver() {
        powerReceiver = new PowerConnectionReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(powerReceiver, filter);
    }

    /**
     * Always adds a new listener, so callers that may run twice remove the old one first, as
     * updateClipboardListener does.
     */
    private void registerClipboardListener() {
        clipboardListener = new ClipboardListener();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipboardListener);
    }

    /**
     * An arg of 1 requests a full update with the clipboard badge, and 0 requests values only. The
     * handler is a parameter so ServiceHandler can pass itself.
     */
    private void sendRefreshMessage(ServiceHandler serviceHandler, int arg) {
        Message msg = serviceHandler.obtainMessage(101);
        msg.arg1 = arg;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Wraps a command intent in message 100. A null intent is passed through and later skipped by
     * the handler.
     */
    private void sendCommandMessage(ServiceHandler serviceHandler, Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage(100);
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Switches the torch on the first camera that reports a flash. If none does, nothing changes
     * and nothing is logged. Exceptions such as CameraAccessException are logged, not rethrown.
     */
    private void setTorchMode(boolean torchMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                for (int i = 0, length = cameraManager.getCameraIdList().length; i < length; i++) {
                    String cameraId = cameraManager.getCameraIdList()[i];

                    // use the first camera that has a flash
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    // A null FLASH_INFO_AVAILABLE value is treated as no flash.
                    if (flashAvailable != null && flashAvailable) {
                        // apply torch mode
                        cameraManager.setTorchMode(cameraId, torchMode);
                        break;
                    }
                }
            } catch (Exception e) {
                AppLogger.getInstance().logThrowable(
                        this, LogLevel.ERROR,
                        e);
            }
        }
    }

    /**
     * Turns each primary-clip change into a clipboard popup, through message 102, and a stored
     * history entry. It ignores non-text clips, empty text, clips labelled with this app's package
     * name, and the same text copied again within about a second.
     */
    private class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

        // time since last clipboard change in second
        private long lastChangeSeconds = 0;

        // last clip
        private HistoryEntry lastClip; // last taken clipboard content

        @Override
        public void onPrimaryClipChanged() {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    if (hasTextClip(clipData)) {
                        // get copied text
                        if (!TextUtils.isEmpty(clipData.getItemAt(0).getText())) {
                            // Only the first item is read. For HTML clips this takes the item's
                            // plain-text part.
                            String textClip = clipData.getItemAt(0).getText().toString();
                            // skip clips copied by this app
                            if (isNotOwnClip(clipData)) {
                                // get current seconds
                                long currentSeconds = System.currentTimeMillis() / 1000;
                                // skip the same text copied again within a second
                                if (lastChangeSeconds < currentSeconds - 1 ||
                                        lastClip == null ||
                                        !textClip.equals(lastClip.getMessage())) {
                                    // Reached when more than a whole second has passed, there is
                                    // no earlier clip, or the text differs. With lastChangeSeconds
                                    // at 100, the same text at second 101 is dropped (100 < 100
                                    // fails) but at second 102 it is kept (100 < 101). Dropped
                                    // duplicates do not move lastChangeSeconds.
                                    lastChangeSeconds = currentSeconds;
                                    // The new entry becomes the reference for the next duplicate
                                    // check and is what storeLastClip inserts.
                                    lastClip = new HistoryEntry(
                                            textClip,
                                            new Date(System.currentTimeMillis())
                                    );
                                    // check handler
                                    if (null != serviceHandler) {
                                        // The message is obtained without a code, and what is set
                                        // to 102 below so the handler reads obj as a
                                        // ClipboardEntry. Whether the text may be shown is decided
                                        // here, at copy time.
                                        Message message = serviceHandler.obtainMessage();
                                        message.obj = new ClipboardEntry(
                                                lastClip.getMessage(),
                                                timestampOf(lastClip),
                                                CleanerUtils.shouldShowClipboardMessage(
                                                        getApplication()
                                                                .getBaseContext()
                                                ) // decide show message or not
                                        );
                                        message.what = 102;
                                        serviceHandler.sendMessage(message);
                                    }
                                    // store the clip off the calling thread; shutdown lets the
                                    // executor's thread end once the clip is stored
                                    ExecutorService historyExecutor = Executors
                                            .newSingleThreadScheduledExecutor();
                                    historyExecutor.execute(() -> {
                                        storeLastClip();
                                    });
                                    historyExecutor.shutdown();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Accepts a clip that has at least one item and whose description lists plain text or
         * HTML. Other clip types are ignored.
         */
        private boolean hasTextClip(ClipData clipData) {
            return clipData.getItemCount() > 0 && (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                    clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML));
        }

        /**
         * A clip whose label equals this app's package name counts as copied by this app and is
         * skipped. An unlabelled clip always passes.
         */
        private boolean isNotOwnClip(ClipData data) {
            return data.getDescription().getLabel() == null ||
                    !data.getDescription().getLabel().toString().equals(
                            Application.packageName
                    );
        }

        /**
         * Returns the creation time in epoch milliseconds, or 0 for a null entry or date. A value
         * of 0 makes the clipboard popup hide its time label.
         */
        private long timestampOf(HistoryEntry entry) {
            if (null != entry) {
                Date date = entry.getCreationTime();
                if (null != date) {
                    return date.getTime();
                }
            }
            return 0;
        }

        // called from a background executor
        private void storeLastClip() {
            if (clipboardDao != null) {
                clipboardDao.insertAll(lastClip);
            }
        }
    }

}
