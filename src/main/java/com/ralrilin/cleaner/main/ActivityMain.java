/*
 * Hosts the app's three bottom-tab screens in a pager and keeps the bottom navigation bar and the
 * pager's current page in step, whichever one the user moves. Creation sets up the locale, a crash
 * logger, the reminder service and storage access. It then turns a notification's intent action
 * into a startup action for a tab's fragment and, until a client id has been reported, reads the
 * install referrer. Back presses first pop the current tab's child back stack, then show either an
 * exit toast or an "not fully optimized" modal, and a shared view model reports back whether that
 * modal was dismissed or the app should close. Most methods share the navigationFragments list,
 * whose positions must match the NavigationFragments ordinals, the pager pages and the bottom menu
 * order.
 */
package com.ralrilin.cleaner.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ViewModels.ResultCodes;
import com.ralrilin.cleaner.ViewModels.SharedExitViewModel;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.NativeAdFragment;
import com.ralrilin.cleaner.favouriteTools.FavouriteToolsFragment;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapperCompletion;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModal;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModalData;
import com.ralrilin.cleaner.installReferrer.Referrer;
import com.ralrilin.cleaner.logger.Event;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.main.reminder.ReminderService;
import com.ralrilin.cleaner.utils.LocaleHelper;
import com.ralrilin.cleaner.utils.Utils;
import com.ralrilin.cleaner.utils.customUI.TabPager;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Expects the main_activity layout to provide the pager, the bottom navigation, the permission
 * view, the red dot and the activity_main container used for the exit modal.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * onRequestPermissionsResult matches this code and then hides the permission view and shows
     * the pager, whatever the user answered.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE = 1;
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 3312;
    /**
     * Milliseconds during which a second back press after the exit toast closes the activity; a
     * posted Handler callback resets isExitConfirmed when it ends.
     */
    private static final int EXIT_BUTTON_TIMEOUT = 2000;

    private LinearLayout permissionRequestView;
    private ImageView ivRedPoint;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True only between the exit toast and the timeout; while it is set, popBackIfNeeded returns
     * false on an empty stack so onBackPressed finishes.
     */
    private AtomicBoolean isExitConfirmed = new AtomicBoolean(false);
    /**
     * Set by getAndSet when the modal is shown, so a later back press pops the modal instead of
     * stacking another; only a RESULT_OK from the shared view model clears it.
     */
    private AtomicBoolean showExitModal = new AtomicBoolean(false);
    private FrameLayout adContainerView;

    /**
     * The last modal created, kept so a back press can pop it while it is visible.
     */
    private OopsExitModal oopsExitModal;

    /**
     * Created only when the referrer has not yet been marked as sent; onDestroy ends its
     * connection if it exists.
     */
    private InstallReferrerClient mReferrerClient;

    private static final Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();


    /**
     * Pairs a tab's fragment with its bottom-menu item id so the listener can find a page from a
     * tapped menu id.
     */
    private class NavigationFragment {
        private Fragment fragment;
        private int menuId;

        NavigationFragment(Fragment _fragment, int _menuId) {
            this.fragment = _fragment;
            this.menuId = _menuId;
        }

        Fragment getFragment() {
            return fragment;
        }

        int getMenuId() {
            return menuId;
        }
    }

    /**
     * The position in this list is the pager position and the NavigationFragments ordinal;
     * reordering one without the others breaks tab switching, back handling and startup routing.
     */
    private List<NavigationFragment> navigationFragments = new ArrayList<>();

    /**
     * Constant order fixes the page index of each tab: MAIN 0, FAVOURITE 1, USER 2.
     */
    private enum NavigationFragments {
        MAIN,
        FAVOURITE,
        USER,
    }

    {
        // The instance initializer runs for every new activity, before onCreate, and builds fresh
        // fragments; each add uses the next free index, so the list ends up in ordinal order.
        navigationFragments.add(NavigationFragments.MAIN.ordinal(), new NavigationFragment(new MainFragment(), R.id.main));
        navigationFragments.add(NavigationFragments.FAVOURITE.ordinal(), new NavigationFragment(new FavouriteToolsFragment(), R.id.favourite));
        navigationFragments.add(NavigationFragments.USER.ordinal(), new NavigationFragment(new UserFragment(), R.id.user));
    }

    private TabPager pager;
    private BottomNavigationView bottomNavigationView;
    private AtomicInteger selectedMenuItemId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is inflated.
        LocaleHelper.onAttach(this);
        super.onCreate(savedInstanceState);

        // Installed first so crashes during the rest of setup are already logged.
        startExceptionCatcher();
        new ReminderService(this).start();

        setContentView(R.layout.main_activity);

        ivRedPoint = findViewById(R.id.ivRedPoint);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Referrer.getInstance().init(this);

        permissionRequestView = findViewById(R.id.permissionsRequest);
        findViewById(R.id.requestPermissionButton).setOnClickListener(view -> checkPermissions());

        pager = findViewById(R.id.menuLayout);
        // With three pages, a limit of 2 keeps every page's fragment created whichever page is
        // showing.
        pager.setOffscreenPageLimit(2);
        // Only the visible tab's fragment is resumed; the others stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                Log.d("ActivityMain", "getItem: " + navigationFragments.get(position).getFragment());
                // Hands out the stored instance; the pager calls this only when its
                // FragmentManager has no fragment for that position.
                return navigationFragments.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return navigationFragments.size();
            }
        });
        // After recreation, use the fragments the pager has restored instead of the fresh ones
        if (savedInstanceState != null) {
            if (pager.getAdapter() != null) {
                if (pager.getAdapter().getCount() >= 3) {
                    // instantiateItem returns the fragment the FragmentManager restored for each
                    // position, or calls getItem if none exists. Rebuilding the list in ordinal
                    // order makes later casts, startup actions and back handling reach the
                    // fragments actually on screen.
                    navigationFragments.clear();
                    navigationFragments.add(NavigationFragments.MAIN.ordinal(),
                            new NavigationFragment(
                                    (Fragment) pager.getAdapter().instantiateItem(pager, NavigationFragments.MAIN.ordinal()),
                                    R.id.main
                            )
                    );
                    navigationFragments.add(NavigationFragments.FAVOURITE.ordinal(),
                            new NavigationFragment(
                                    (Fragment) pager.getAdapter().instantiateItem(pager, NavigationFragments.FAVOURITE.ordinal()),
                                    R.id.favourite
                            )
                    );
                    navigationFragments.add(NavigationFragments.USER.ordinal(),
                            new NavigationFragment(
                                    (Fragment) pager.getAdapter().instantiateItem(pager, NavigationFragments.USER.ordinal()),
                                    R.id.user
                            )
                    );
                }
            }
        }
        Log.d("ActivityMain", "onCreate: " + navigationFragments);
        // Remembers the checked menu item so a tap on the current tab can be told apart from a
        // switch; it starts at the main tab.
        selectedMenuItemId = new AtomicInteger(navigationFragments.get(0).getMenuId());

        bottomNavigationView = findViewById(R.id.navigation);
        // Tapping the current tab pops its child stack once, with popBackIfNeeded(false) never
        // showing the toast or modal, and returns false. Any other item moves the pager to the
        // page whose menu id matches; for example, tapping R.id.user sets page 2.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == selectedMenuItemId.get()) {
                popBackIfNeeded(false);
                return false;
            }
            selectedMenuItemId.set(item.getItemId());
            for (int i = 0; i < navigationFragments.size(); ++i) {
                if (navigationFragments.get(i).getMenuId() == item.getItemId()) {
                    pager.setCurrentItem(i);
                }
            }
            return true;
        });
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_UNLABELED);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Takes the menu item at the same index as the page, so a swipe checks the
                // matching bar item and updates selectedMenuItemId.
                final MenuItem menu = bottomNavigationView.getMenu().getItem(position);
                selectedMenuItemId.set(menu.getItemId());
                menu.setChecked(true);
                // Opening the favourites tab hides the red dot.
                if (position == NavigationFragments.FAVOURITE.ordinal()) {
                    ivRedPoint.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Runs after the pager is set up because checkPermissions makes it visible.
        checkPermissions();
        YandexMetrica.reportEvent("OpenApp");

        // With onCreate true, the startup action is only stored on the fragment, and its onAttach
        // is not called again.
        checkStartAction(getIntent(), true);

        // RESULT_OK clears showExitModal so a later back press can show the modal again, and
        // RESULT_CANCELED finishes the activity; null and other codes are ignored.
        SharedExitViewModel sharedViewModel = ViewModelProviders.of(ActivityMain.this).get(SharedExitViewModel.class);
        sharedViewModel.getAppExit().observe(ActivityMain.this, resultCode -> {
            if (resultCode != null) {
                if (resultCode == ResultCodes.RESULT_OK.ordinal())
                    showExitModal.set(false);
                else if (resultCode == ResultCodes.RESULT_CANCELED.ordinal())
                    finish();
            }
        });

        if (Utils.canRunInfoNotificationService(getApplicationContext())) {
            Utils.startInfoNotificationService(getApplicationContext());
        }

        // The listener sets this flag once a client id has been reported, so later launches skip
        // the referrer lookup.
        if (!Utils.isRefSendToAnalytic(getApplicationContext())) {
            mReferrerClient = InstallReferrerClient.newBuilder(this).build();
            mReferrerClient.startConnection(installReferrerStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        mFirebaseAnalytics = null;
        if (mReferrerClient != null) {
            // Ends the referrer binding if one was started; a successful read may already have
            // ended it.
            mReferrerClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // With onCreate false, a tab fragment that is already added gets onAttach called again
        // after its startup action is set.
        checkStartAction(intent, false);
        Log.d("ActivityMain", "onNewIntent: " + intent);
    }


    @Override
    public void onBackPressed() {
        // popBackIfNeeded returns false when the activity is not the task root, when exit was
        // confirmed within the timeout, or when the current child fragment is missing or detached;
        // only then does the activity finish.
        if (!popBackIfNeeded(true)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE:
                permissionRequestView.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                break;
            // When the user denies request code 2 with no rationale to show, they are sent to this
            // app's details screen in system settings.
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(ActivityMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A request a fragment started itself goes back to that fragment, on any page; every
        // result also goes to the main fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the stored main fragment, which after a recreation is the one the pager restored.
        Fragment fragment = navigationFragments.get(NavigationFragments.MAIN.ordinal()).fragment;
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Relaunches with the current intent, so checkStartAction in the new instance applies its
     * action again; finish comes before the new start.
     */
    public void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Returns true when the press was handled here. A tab fragment that is not added counts as
     * handled and nothing else happens, and an empty child stack leads to the toast or modal
     * handled below.
     */
    private boolean popBackIfNeeded(boolean isBackButtonClick) {
        // Outside the task root, a back press just finishes the activity and reselecting a tab
        // does nothing.
        if (!isTaskRoot())
            return false;
        final Fragment fragment = navigationFragments.get(pager.getCurrentItem()).getFragment();
        if (!fragment.isAdded()) {
            Logger.get().writeLog(this, LogLevel.WARNING, "Trying to pop back detached fragment");
            return true;
        }
        if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
            // Worked case: a first back press on a fully optimized app shows the toast, sets the
            // flag and returns true. A second press within 2000 ms finds the flag set and returns
            // false, so the activity finishes; after 2000 ms compareAndSet clears the flag.
            if (!isExitConfirmed.get()) {
                if (isBackButtonClick) {
                    // The main tab's fragment decides between toast and modal even when another
                    // tab is showing.
                    if (((MainFragment) navigationFragments.get(NavigationFragments.MAIN.ordinal()).fragment).isFullyOptimized()) {
                        Toast.makeText(ActivityMain.this, getString(R.string.exitRequest), Toast.LENGTH_SHORT).show();
                        isExitConfirmed.set(true);
                        new Handler().postDelayed(() -> isExitConfirmed.compareAndSet(true, false), EXIT_BUTTON_TIMEOUT);
                    } else {
                        // getAndSet lets only the first back press add the modal; later presses
                        // pop it while it is visible, until the view model clears the flag.
                        if (!showExitModal.getAndSet(true)) {
                            showOopsExitModal(new OopsExitModalData(getString(R.string.oopsAppNotFullyOptimizedMsg),
                                    getString(R.string.oopsAppNotFullyOptimizedBtnOk),
                                    getString(R.string.oopsExitModalButtonCancel),
                                    OopsExitModal.OOPS_NOT_FULLY_OPTIMIZE));
                        } else {
                            if (oopsExitModal != null) {
                                if (oopsExitModal.isVisible()) {
                                    oopsExitModal.popBack();
                                }
                            }
                        }
                    }
                }
                // A reselect tap with an empty stack also ends here and is consumed without any
                // action.
                return true;
            } else {
                return false;
            }
        } else {
            // The fragment in the tab's menuFrame container, which is what the tab's back stack is
            // showing.
            final Fragment childFragment = fragment.getChildFragmentManager().findFragmentById(R.id.menuFrame);
            if (childFragment != null && childFragment.isAdded()) {
                final boolean isFragmentWrapper;
                // Both wrapper types run their own popBack, and the newer screens their own
                // popFragment; any other child is popped directly from the tab's child manager.
                if ((isFragmentWrapper = childFragment instanceof FragmentWrapper) || childFragment instanceof FragmentWrapperCompletion) {
                    if (isFragmentWrapper) {
                        ((FragmentWrapper) childFragment).popBack();
                    } else {
                        ((FragmentWrapperCompletion) childFragment).popBack();
                    }
                } else if (childFragment instanceof BaseCleanFragment) {
                    ((BaseCleanFragment) childFragment).popFragment();
                } else if (childFragment instanceof NativeAdFragment) {
                    ((NativeAdFragment) childFragment).popFragment();
                } else {
                    fragment.getChildFragmentManager().popBackStack();
                }
                return true;
            } else {
                Logger.get().writeLog(this, LogLevel.WARNING, "Trying to pop back detached fragment or fragment is undefined");
                // Returning false here makes onBackPressed finish the activity.
                return false;
            }
        }
    }

    /**
     * Passes the modal's texts and message type as arguments under the keys below, then adds it
     * over the activity_main container.
     */
    private void showOopsExitModal(OopsExitModalData oopsExitModalData) {
        Bundle arguments = new Bundle();
        arguments.putString("ViewContentMsgExtra", oopsExitModalData.message);
        arguments.putString("ViewBtnOkTitleExtra", oopsExitModalData.okButtonTitle);
        arguments.putString("ViewBtnCancelTitleExtra", oopsExitModalData.cancelButtonTitle);
        arguments.putInt("ViewMessageTypeExtra", oopsExitModalData.messageType);

        oopsExitModal = new OopsExitModal();
        oopsExitModal.setArguments(arguments);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.activity_main, oopsExitModal);
        // Being on the back stack lets the fragment manager remove the modal again when it is
        // popped.
        fragmentTransaction.addToBackStack("NotificationCleanerCompletionFragmentView");
        // commitAllowingStateLoss lets the modal be added even after the activity's state was
        // saved, but the transaction is lost if that state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void checkPermissions() {
        // On Android 11 and up, a dialog offers the all-files access settings screen. On Android 6
        // to 10, WRITE_EXTERNAL_STORAGE is requested at runtime with code 1, and below Android 6
        // nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Utils.hasAllFilesPermission()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
                builder.setTitle(R.string.usageAccessPermissionsRequestTitle)
                        .setMessage(R.string.allFileAccessPermissionsRequestMessage)
                        .setPositiveButton(R.string.usageAccessPermissionsRequestPositiveButton, (dialogInterface, i) -> {
                            // The settings screen opens for the package named in this URI.
                            Uri uri = Uri.parse("package:com.ralrilin.cleaner");
                            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
                        })
                        .setNegativeButton(R.string.usageAccessPermissionsRequestNegativeButton, null);
                builder.create().show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE);
                }
            }
        }
        // The view swap happens at once, before the dialog or the permission request returns, and
        // whatever the grant result.
        permissionRequestView.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }

    private void startExceptionCatcher() {
        // The handler set before this class loaded gets each crash after it is logged, so a
        // recreated activity replaces the catcher rather than chaining onto the last one. With no
        // such handler the process exits with status 2.
        final Thread.UncaughtExceptionHandler defaultHandler = systemExceptionHandler;
        // Replaces the process-wide default handler, which covers crashes on every thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            Logger.get().writeLog(ActivityMain.this, LogLevel.UNCAUGHT, ex);
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                System.exit(2);
            }
        });
    }

    private void handlePayload(final Intent intent) {
        // Only a non-empty payload from a push open action is logged and reported.
        final String payload = intent.getStringExtra(".extra.payload");
        if (!TextUtils.isEmpty(payload)) {
            Logger.get().writeLog(ActivityMain.class, LogLevel.INFO, payload);
            YandexMetrica.reportEvent("Handle payload");
        }
    }

    /**
     * Turns a known notification action into a StartupAction for a tab. Every action targets the
     * main tab except settings, which targets the user tab. For example, the junk cleaner action
     * sets OPEN_JUNK_CLEANER, selects the main tab and logs NOTIFICATION_TAPPED. An unknown action
     * sets nothing, but the onAttach step at the end still runs.
     */
    private void checkStartAction(Intent intent, boolean onCreate) {
        int pagePosition = NavigationFragments.MAIN.ordinal();
        StartupAction startupAction = null;
        Event event = null;

        if (intent != null && "com.yandex.metrica.push.action.OPEN".equals(intent.getAction())) {
            handlePayload(intent);
        }
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "procleaner.SPEED_BOOSTER_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickSpeedBoosterNotification");
                    startupAction = StartupAction.OPEN_SPEED_BOOSTER;
                    // Selecting the item goes through the navigation listener set in onCreate, the
                    // same path as a tap.
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickJunkNotifications");
                    startupAction = StartupAction.OPEN_JUNK_CLEANER;
                    event = Event.NOTIFICATION_TAPPED;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.APP_MANAGER_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickAppManagerNotification");
                    startupAction = StartupAction.OPEN_APP_MANAGER;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickClipboardNotification");
                    startupAction = StartupAction.OPEN_CLIPBOARD_MANAGER;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickCoolerNotifications");
                    startupAction = StartupAction.OPEN_CPU_COOLER;
                    event = Event.NOTIFICATION_TAPPED;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.LARGE_FILES_NOTIFICATION_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickLargeFilesNotifications");
                    startupAction = StartupAction.OPEN_LARGE_FILES;
                    event = Event.NOTIFICATION_TAPPED;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickDuplicatedPhotosNotifications");
                    startupAction = StartupAction.OPEN_DUPLICATED_PHOTOS;
                    event = Event.NOTIFICATION_TAPPED;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                case "procleaner.SETTINGS_ACTION_TYPE":
                    startupAction = StartupAction.OPEN_SETTINGS;
                    pagePosition = NavigationFragments.USER.ordinal();
                    bottomNavigationView.setSelectedItemId(R.id.user);
                    break;
                // The block closes before break, which still ends this case.
                case "procleaner.CLEAR_NOTIFICATIONS_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickClearNotifications");
                    startupAction = StartupAction.OPEN_NOTIFICATION_CLEANER;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                }
                break;
                case "procleaner.BATTERY_SAVER_ACTION_TYPE": {
                    YandexMetrica.reportEvent("ClickOptimizeChargingDialog");
                    startupAction = StartupAction.OPEN_BATTERY_SAVER;
                    bottomNavigationView.setSelectedItemId(R.id.main);
                    break;
                }
                default:
                    break;
            }
            if (startupAction != null) {
                ((IFragmentActionListener) navigationFragments.get(pagePosition).fragment).setStartupAction(startupAction);
                // Only the junk cleaner, CPU cooler, large files and duplicated photos actions set
                // an event.
                if (event != null) {
                    Logger.get().writeEvent(this, event);
                }
            }
            // Runs only for a new intent reaching a running activity, and only when that tab's
            // fragment is attached.
            if (!onCreate && navigationFragments.get(pagePosition).fragment.isAdded()) {
                navigationFragments.get(pagePosition).fragment.onAttach(getBaseContext());
            }
        }
    }


    /**
     * On an OK response it reads and saves the referrer and ends the connection. When a client id
     * then exists, it reports the id to both analytics services and marks it sent. Every other
     * response code is ignored.
     */
    private InstallReferrerStateListener installReferrerStateListener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            try {
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        // getInstallReferrer is called only once the client reports it is ready.
                        if (mReferrerClient.isReady()) {
                            ReferrerDetails response = mReferrerClient.getInstallReferrer();
                            Referrer.getInstance().saveInstallReferrerFromIntent(response.getInstallReferrer());
                            mReferrerClient.endConnection();
                            String clientId = Referrer.getInstance().getClientId();
                            if (clientId != null) {
                                Log.d("ActivityMain", "onCreate: ClientId = " + clientId);
                                YandexMetrica.reportEvent("aff_id=" + clientId);
                                mFirebaseAnalytics.setUserProperty("aff_id", clientId);
                                Utils.setRefSendToAnalytic(getApplicationContext(), true);
                            }
                        }
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Logger.get().writeLog(ActivityMain.this, LogLevel.ERROR, e);
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            // Reconnects with this same listener every time the referrer service disconnects.
            mReferrerClient.startConnection(this);
        }
    };
}
