/*
 * Runs the cleaner's main screen. It keeps one instance of each of its seven main tool screens and
 * opens them as child fragments from buttons, header cards or a startup action. It also shows a
 * subscribe button with a badge. HeaderCardsTask rebuilds the header carousel: it clears the
 * adapter on the main thread, asks each tool on a background thread whether it is due, then fills
 * the pager, restores the previous page and accents the matching tool icon. A rebuild starts on
 * every onResume and whenever a hosted tool reports that it has detached, and onDestroyView
 * cancels the task still tracked.
 */
package com.ralrilin.cleaner.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.ButtonAction;
import com.ralrilin.cleaner.batterysaver.BatterySaverFragment;
import com.ralrilin.cleaner.billing.localdb.PremiumStatus;
import com.ralrilin.cleaner.billingui.BillingViewModel;
import com.ralrilin.cleaner.clipboard.ClipboardFragment;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.FileActionListener;
import com.ralrilin.cleaner.cpucooler.CpuCoolerFragment;
import com.ralrilin.cleaner.duplicatedphotos.DuplicatedPhotosFragment;
import com.ralrilin.cleaner.junk.JunkCleanerFragment;
import com.ralrilin.cleaner.features.largefiles.LargeFilesFragment;
import com.ralrilin.cleaner.notificationCleaner.CleanBannerFragment;
import com.ralrilin.cleaner.notificationCleaner.NotificationCleanerFragment;
import com.ralrilin.cleaner.speedbooster.SpeedBoosterFragment;
import com.ralrilin.cleaner.subscriptions.SubscriptionsFragment;
import com.ralrilin.cleaner.uninstall.AppManagerFragment;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.customUI.DotsIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every tool is opened through this fragment's child fragment manager, so the tool transactions
 * belong to this fragment rather than to the activity. Tools report attach and detach back through
 * the FileActionListener side, while IFragmentActionListener lets a caller choose a tool to open
 * on attach.
 */
public class MainFragment extends Fragment implements FileActionListener, IFragmentActionListener {
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Pager for the header cards; its current index picks which tool icon is accented and is also
     * saved and restored around each rebuild.
     */
    private ViewPager headerPager;
    /**
     * Visible while a HeaderCardsTask runs, from its onPreExecute until the end of a successful
     * onPostExecute.
     */
    private ProgressBar headerProgress;
    private DotsIndicator dotsIndicator;
    private HeaderAdapter headerAdapter;
    private View rootView;
    private FrameLayout subscribeButton;
    /**
     * Shows "1" until the user has tapped subscribe once, as stored through CleanerUtils.
     */
    private TextView badgeText;
    /**
     * The six tool icons are all reset to their plain drawable and then one is swapped for its
     * accent version to mark the tool of the current header page. They are assigned in
     * onCreateView after the page listener that uses them is added, which works because that
     * listener only fires on later page changes.
     */
    private ImageView trashIcon;
    private ImageView speedBoosterIcon;
    private ImageView cpuCoolerIcon;
    private ImageView batteryIcon;
    private ImageView notificationIcon;
    private ImageView photoIcon;

    /**
     * Keyed by fixed string names that the open methods, onToolSelected and onAttach look up
     * again. LinkedHashMap keeps insertion order, so the constructor loop visits tools in the
     * order they were put. A key that is not present makes get return null and the following
     * .feature access throw a NullPointerException, so keys here and at the call sites must match
     * exactly.
     */
    private final Map<String, ToolEntry> tools = new LinkedHashMap<>();

    private BillingViewModel viewModel;
    /**
     * Read by onAttach to open one tool right away. It takes effect only if it is set before the
     * fragment is attached.
     */
    private StartupAction pendingOpen = null;

    /**
     * Latest header rebuild, kept so onDestroyView can cancel it. A new loadHeaderCards call
     * overwrites the reference without cancelling the earlier task.
     */
    private HeaderCardsTask headerCardsTask;

    /**
     * Builds the seven tool fragments once, in the constructor, so the same instance of a tool is
     * reused each time it is opened from a button, a header card or a startup action.
     */
    public MainFragment() {
        tools.put("JUNK_CLEANER", new ToolEntry(ButtonAction.BIG_BUTTON_CLEAN, new JunkCleanerFragment()));
        tools.put("SPEED_BOOSTER", new ToolEntry(ButtonAction.BUG_BUTTON_BOOST, new SpeedBoosterFragment()));
        tools.put("CPU_COOLER", new ToolEntry(ButtonAction.BUG_BUTTON_COOL_DOWN, new CpuCoolerFragment()));
        tools.put("BATTERY_SAVER", new ToolEntry(ButtonAction.BUG_BUTTON_SAVE_POWER, new BatterySaverFragment()));
        tools.put("NOTIFICATIONS_CLEANER", new ToolEntry(ButtonAction.BUG_BUTTON_CLEAR_NOTIFICATIONS, new NotificationCleanerFragment()));
        tools.put("DUPLICATED_PHOTOS", new ToolEntry(ButtonAction.BUG_BUTTON_CLEAR_DUPLICATES, new DuplicatedPhotosFragment()));
        tools.put("LARGE_FILES", new ToolEntry(ButtonAction.FAVOURITE_TOOLS_LARGE_FILES, new LargeFilesFragment()));
        // Each tool reports back to this fragment under its key
        for (String key : tools.keySet()) {
            BaseCleanFragment feature = tools.get(key).feature;
            if (feature != null) {
                feature.setListener(key, this);
            }
        }
    }

    /**
     * The open methods share one pattern: they look up the tool's single instance by key and add
     * it through the child fragment manager with a ButtonAction for analytics. The View argument
     * is not read; it lets the method serve as an OnClickListener through a method reference.
     */
    private void openSpeedBooster(View v) {
        BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_BOOST, tools.get("SPEED_BOOSTER").feature);
    }

    private void openCpuCooler(View v) {
        BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_COOL_DOWN, tools.get("CPU_COOLER").feature);
    }

    private void openBatterySaver(View v) {
        BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_SAVE_POWER, tools.get("BATTERY_SAVER").feature);
    }

    /**
     * On the very first tap, the CleanBannerFragment is shown instead of the cleaner, and a flag
     * in the private preferences file records this. Every later tap opens the notification cleaner
     * directly. Nothing opens if the fragment no longer has a context.
     */
    private void onNotificationsClicked(View v) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("procleaner.junk.preferences", Context.MODE_PRIVATE);
        boolean banerAlreadyShows = preferences.getBoolean("IS_NOTIFICATION_BANNER_SHOWS", false);
        if (!banerAlreadyShows) {
            BaseCleanFragment.addFragment(getChildFragmentManager(), new CleanBannerFragment());

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putBoolean("IS_NOTIFICATION_BANNER_SHOWS", true);
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so an immediate second tap already reads true.
            prefEditor.apply();
        } else {
            BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_CLEAR_NOTIFICATIONS, tools.get("NOTIFICATIONS_CLEANER").feature);
        }
    }

    private void openDuplicatedPhotos(View v) {
        BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_CLEAR_DUPLICATES, tools.get("DUPLICATED_PHOTOS").feature);
    }

    /**
     * A null status is ignored, leaving the button visibility and the stored purchase flag as they
     * were.
     */
    private void onSubscriptionChanged(PremiumStatus premiumStatus) {
        if (premiumStatus != null) {
            if (premiumStatus.getEntitled()) {
                showHeader();
                CleanerUtils.setProductPurchased(Application.getAppContext(), false);
            } else {
                hideHeader();
                CleanerUtils.setProductPurchased(Application.getAppContext(), true);
            }
        }
    }

    /**
     * Replaces the content of R.id.menuFrame with a fresh SubscriptionsFragment and puts the
     * transaction on the child back stack, so Back undoes the replace and restores the previous
     * content.
     */
    private void showSubscriptions() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment newFragment = new SubscriptionsFragment();

        transaction.replace(R.id.menuFrame, newFragment, "SubscriptionsFragmentView");
        transaction.addToBackStack("SubscriptionsFragmentView");
        transaction.commit();
    }

    private void showHeader() {
        subscribeButton.setVisibility(View.VISIBLE);
    }

    /**
     * AsyncTask.execute must be called on the main thread, and it runs onPreExecute synchronously,
     * so the adapter is already cleared and the progress bar shown when this method returns.
     */
    private void loadHeaderCards() {
        headerCardsTask = new HeaderCardsTask(this);
        headerCardsTask.execute();
    }

    private void hideHeader() {
        subscribeButton.setVisibility(View.GONE);
    }

    /**
     * Stores the tap first so later onCreateView calls keep the badge hidden, then opens
     * subscriptions and hides the badge on the current view.
     */
    private void onSubscribeClicked(View v) {
        CleanerUtils.setSubscriptionClick(getActivity(), true);
        showSubscriptions();
        badgeText.setVisibility(View.GONE);
    }

    /**
     * Handles the button of a header card, mirroring the direct buttons and repeating the one-time
     * notification banner rule of onNotificationsClicked. LARGE_FILES can be opened here but has
     * no direct button in onCreateView. A MESSAGE card type matches no case, so nothing opens for
     * it.
     */
    private void onToolSelected(HeaderAdapter.CardType type) {
        switch (type) {
            case JUNK_CLEANER:
                BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_CLEAN, tools.get("JUNK_CLEANER").feature);
                break;
            case SPEED_BOOSTER:
                BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_BOOST, tools.get("SPEED_BOOSTER").feature);
                break;
            case CPU_COOLER:
                BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_COOL_DOWN, tools.get("CPU_COOLER").feature);
                break;
            case BATTERY_SAVER:
                BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_SAVE_POWER, tools.get("BATTERY_SAVER").feature);
                break;
            case NOTIFICATIONS_CLEANER:
                // The return leaves the whole method, not just the case, when the fragment has no
                // context.
                Context context = getContext();
                if (context == null) {
                    return;
                }

                SharedPreferences preferences = context.getSharedPreferences("procleaner.junk.preferences", Context.MODE_PRIVATE);
                boolean banerAlreadyShows = preferences.getBoolean("IS_NOTIFICATION_BANNER_SHOWS", false);
                if (!banerAlreadyShows) {
                    BaseCleanFragment.addFragment(getChildFragmentManager(), new CleanBannerFragment());

                    SharedPreferences.Editor prefEditor = preferences.edit();
                    prefEditor.putBoolean("IS_NOTIFICATION_BANNER_SHOWS", true);
                    prefEditor.apply();
                } else {
                    BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_CLEAR_NOTIFICATIONS, tools.get("NOTIFICATIONS_CLEANER").feature);
                }
                break;
            case DUPLICATED_PHOTOS:
                BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_CLEAR_DUPLICATES, tools.get("DUPLICATED_PHOTOS").feature);
                break;
            case LARGE_FILES:
                BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.FAVOURITE_TOOLS_LARGE_FILES, tools.get("LARGE_FILES").feature);
                break;
        }
    }

    private void openJunkCleaner(View view) {
        BaseCleanFragment.addFragmentWithAnalytics(getChildFragmentManager(), ButtonAction.MAIN_BUTTON_CLEAN, tools.get("JUNK_CLEANER").feature);
    }

    @Override
    public void onFragmentAttached(String tag) {
        Log.d(TAG, "onFragmentAttached");
    }

    @Override
    public void onFragmentDetached(String tag, boolean isCleaningComplete) {
        // A finished tool can alter which tools are due, so the header cards are rebuilt.
        loadHeaderCards();
        Log.d(TAG, "onFragmentDetached");
    }

    @Override
    public void setStartupAction(StartupAction startupAction) {
        pendingOpen = startupAction;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> currentsFragments = getChildFragmentManager().getFragments();
        if (!currentsFragments.isEmpty()) {
            Fragment currentFragment = currentsFragments.get(0);
            currentFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach: " + context + " --> " + this);

        if (pendingOpen != null) {
            BaseCleanFragment fragment = null;
            switch (pendingOpen) {
                case OPEN_NOTIFICATION_CLEANER: fragment = tools.get("NOTIFICATIONS_CLEANER").feature; break;
                case OPEN_JUNK_CLEANER: fragment = tools.get("JUNK_CLEANER").feature; break;
                case OPEN_LARGE_FILES: fragment = tools.get("LARGE_FILES").feature; break;
                case OPEN_DUPLICATED_PHOTOS: fragment = tools.get("DUPLICATED_PHOTOS").feature; break;
                case OPEN_CPU_COOLER: fragment = tools.get("CPU_COOLER").feature; break;
                case OPEN_BATTERY_SAVER: fragment = tools.get("BATTERY_SAVER").feature; break;
                case OPEN_SPEED_BOOSTER: fragment = tools.get("SPEED_BOOSTER").feature; break;
                case OPEN_APP_MANAGER:
                    fragment = new AppManagerFragment();
                    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;
                case OPEN_CLIPBOARD_MANAGER:
                    fragment = new ClipboardFragment();
                    break;
            }

            if (fragment != null) {
                BaseCleanFragment.addFragment(getChildFragmentManager(), fragment);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.main_fragment_view, container, false);

        subscribeButton = rootView.findViewById(R.id.flSubscribeBtn);
        subscribeButton.setOnClickListener(this::onSubscribeClicked);

        badgeText = rootView.findViewById(R.id.tvBadgeText);
        // The badge's visibility comes from the stored subscribe-tap flag, so it is hidden for
        // good once onSubscribeClicked has run.
        if (CleanerUtils.isSubscriptionClick(getActivity())) {
            badgeText.setVisibility(View.GONE);
        } else {
            badgeText.setVisibility(View.VISIBLE);
            badgeText.setText("1");
        }

        headerPager = rootView.findViewById(R.id.vpHeader);
        headerProgress = rootView.findViewById(R.id.pbHeader);
        dotsIndicator = rootView.findViewById(R.id.indicatorHeader);
        List<HeaderAdapter.CardItem> items = new ArrayList<>();
        // The adapter is created once per view and then refilled in place by HeaderCardsTask,
        // never replaced; onToolSelected receives the card button taps.
        headerAdapter = new HeaderAdapter(getContext(), items, this::onToolSelected);
        headerPager.setAdapter(headerAdapter);
        dotsIndicator.setViewPager(headerPager);
        // Registers the indicator's observer on the adapter, so any data change the adapter
        // reports also reaches the dots.
        if (headerPager.getAdapter() != null) {
            headerPager.getAdapter().registerDataSetObserver(dotsIndicator.getDataSetObserver());
        }
        headerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // requireActivity throws IllegalStateException when the fragment is not attached.
                // The catch turns that into a null activity, so a page change while detached skips
                // the icon update.
                FragmentActivity activity = null;
                try {
                    activity = requireActivity();
                } catch (Exception ignore) {
                }
                if (activity != null) {
                    // All six icons go back to plain drawables first, then the selected card's
                    // tool gets its accent drawable. For example, selecting a SPEED_BOOSTER card
                    // leaves trash, fan, battery, notification and photo plain and shows
                    // speedometer_accent. LARGE_FILES and MESSAGE cards have no icon here, so all
                    // six stay plain.
                    trashIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.trash));
                    speedBoosterIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.speedometer));
                    cpuCoolerIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.fan_icon));
                    batteryIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.battery_icon));
                    notificationIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.notification));
                    photoIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.photo));

                    switch (headerAdapter.getItem(position).getType()) {
                        case JUNK_CLEANER:
                            trashIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.trash_accent));
                            break;
                        case SPEED_BOOSTER:
                            speedBoosterIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.speedometer_accent));
                            break;
                        case CPU_COOLER:
                            cpuCoolerIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.fan_icon_accent));
                            break;
                        case BATTERY_SAVER:
                            batteryIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.battery_icon_accent));
                            break;
                        case NOTIFICATIONS_CLEANER:
                            notificationIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.notification_accent));
                            break;
                        case DUPLICATED_PHOTOS:
                            photoIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.photo_accent));
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Only these six tools have buttons on the screen; large files is opened from a header
        // card or a startup action.
        rootView.findViewById(R.id.junkButton).setOnClickListener(this::openJunkCleaner);

        rootView.findViewById(R.id.boosterButton).setOnClickListener(this::openSpeedBooster);
        rootView.findViewById(R.id.coolerButton).setOnClickListener(this::openCpuCooler);
        rootView.findViewById(R.id.saverButton).setOnClickListener(this::openBatterySaver);
        rootView.findViewById(R.id.cleanerButton).setOnClickListener(this::onNotificationsClicked);
        rootView.findViewById(R.id.photosButton).setOnClickListener(this::openDuplicatedPhotos);

        trashIcon = rootView.findViewById(R.id.trashToolIcon);
        speedBoosterIcon = rootView.findViewById(R.id.speedBoosterToolIcon);
        cpuCoolerIcon = rootView.findViewById(R.id.cpuCoolerToolIcon);
        batteryIcon = rootView.findViewById(R.id.saverButtonIcon);
        notificationIcon = rootView.findViewById(R.id.notificationToolIcon);
        photoIcon = rootView.findViewById(R.id.duplPhotoToolIcon);


        // Using the activity as ViewModelStoreOwner gives this fragment the same BillingViewModel
        // instance as other users scoped to that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(BillingViewModel.class);
        // Each billing state change goes to onSubscriptionChanged, which shows or hides
        // subscribeButton.
        viewModel.getBillingState().observe(requireActivity(), this::onSubscriptionChanged);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt doInBackground, and a cancelled AsyncTask does not call
        // onPostExecute. This keeps the tracked task from writing into the views of the destroyed
        // layout.
        if (headerCardsTask != null) {
            headerCardsTask.cancel(true);
            headerCardsTask = null;
        }
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadHeaderCards();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Delegates to the header adapter. headerAdapter is set in onCreateView, so calling this
     * earlier throws a NullPointerException.
     */
    boolean isFullyOptimized() {
        return headerAdapter.isFullyOptimized();
    }

    /**
     * Pairs a tool's single fragment instance with a ButtonAction value; the open methods read
     * feature from it.
     */
    private class ToolEntry {
        private final ButtonAction type;
        private final BaseCleanFragment feature;

        public ToolEntry(ButtonAction t, BaseCleanFragment f) {
            type = t;
            feature = f;
        }
    }

    /**
     * Immutable card data built on the background thread and handed to onPostExecute, which copies
     * it into HeaderAdapter.CardItem. The subtitle is the empty string for every card except the
     * CPU cooler card.
     */
    private static final class HeaderCardInfo {
        final String title;
        final String subtitle;
        final String description;
        final String buttonText;
        final int iconRes;
        final HeaderAdapter.CardType tool;

        HeaderCardInfo(String title,
                       String subtitle,
                       String description,
                       String buttonText,
                       int iconRes,
                       HeaderAdapter.CardType tool) {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.buttonText = buttonText;
            this.iconRes = iconRes;
            this.tool = tool;
        }
    }

    /**
     * Rebuilds the header cards in three phases. onPreExecute, on the main thread, remembers the
     * page, clears the adapter and shows progress. doInBackground asks each build method in turn,
     * and a method returns null when its tool is not due or the fragment is gone. onPostExecute
     * fills the adapter, restores the page and accents the icon. The WeakReference keeps a running
     * task from holding the fragment in memory.
     */
    private static class HeaderCardsTask extends AsyncTask<Void, Void, List<HeaderCardInfo>> {
        private final WeakReference<MainFragment> fragmentRef;
        /**
         * Pager index captured in onPreExecute, before the adapter is emptied, so onPostExecute
         * can move back to it.
         */
        private int startPage;

        public HeaderCardsTask(MainFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<HeaderCardInfo> doInBackground(Void... voids) {
            // The card order is fixed here as junk, speed booster, battery, CPU, duplicated
            // photos, notifications, large files, which differs from the order of the tools map.
            // With all seven due, the pager holds seven cards in this order; with none due, an
            // empty list reaches onPostExecute.
            List<HeaderCardInfo> cards = new ArrayList<>();

            HeaderCardInfo junkCard = buildJunkCard();
            if (junkCard != null) {
                cards.add(junkCard);
            }
            HeaderCardInfo boosterCard = buildSpeedBoosterCard();
            if (boosterCard != null) {
                cards.add(boosterCard);
            }
            HeaderCardInfo batteryCard = buildBatterySaverCard();
            if (batteryCard != null) {
                cards.add(batteryCard);
            }
            HeaderCardInfo cpuCard = buildCpuCoolerCard();
            if (cpuCard != null) {
                cards.add(cpuCard);
            }
            HeaderCardInfo photosCard = buildDuplicatesCard();
            if (photosCard != null) {
                cards.add(photosCard);
            }
            HeaderCardInfo notificationsCard = buildNotificationCard();
            if (notificationsCard != null) {
                cards.add(notificationsCard);
            }
            HeaderCardInfo largeFilesCard = buildLargeFilesCard();
            if (largeFilesCard != null) {
                cards.add(largeFilesCard);
            }
            return cards;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainFragment fragment = fragmentRef.get();
            // If the fragment was released or is not added, the task still runs, but nothing is
            // changed here. The build methods and onPostExecute make the same check, producing no
            // cards and touching no views.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            startPage = fragment.headerPager.getCurrentItem();
            fragment.headerAdapter.clear();
            fragment.headerProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<HeaderCardInfo> cards) {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            // Clear again here. Another task started by onResume or onFragmentDetached may have filled
            // the adapter since this task's onPreExecute, and this stops its cards from showing up
            // twice.
            fragment.headerAdapter.clear();
            // An empty result means no tool is due, so a single MESSAGE card with no subtitle and
            // no button text is shown. The pager is therefore never left empty after this point.
            if (cards.isEmpty()) {
                fragment.headerAdapter.add(new HeaderAdapter.CardItem(
                        context.getString(R.string.message_all_cleaned),
                        null,
                        context.getString(R.string.message_all_cleaned_description),
                        null,
                        HeaderAdapter.CardType.MESSAGE,
                        R.drawable.header_icon_nothing_optimize_smile));
            } else {
                for (HeaderCardInfo card : cards) {
                    fragment.headerAdapter.add(new HeaderAdapter.CardItem(
                            card.title,
                            card.subtitle,
                            card.description,
                            card.buttonText,
                            card.tool,
                            card.iconRes));
                }
            }

            // Exactly one card, including the lone MESSAGE card, hides the dots. The adapter
            // always holds at least one card here, so a count of zero cannot reach this check.
            if (fragment.headerAdapter.getCount() == 1) {
                fragment.dotsIndicator.setVisibility(View.GONE);
            } else {
                fragment.dotsIndicator.setVisibility(View.VISIBLE);
            }
            // Restores the earlier page only if it still exists. For example, with startPage 3 and
            // five cards the pager returns to index 3. With three cards, 3 > 3 is false, so no
            // jump is requested and the pager keeps the page it now reports.
            if (fragment.headerAdapter.getCount() > startPage) {
                fragment.headerPager.setCurrentItem(startPage, false);
            }

            // This repeats the reset-then-accent logic of onPageSelected. A fill that keeps the
            // same index, or the first fill, may not fire that listener. getItem at the current
            // index is valid because at least one card was just added.
            fragment.trashIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.trash));
            fragment.speedBoosterIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.speedometer));
            fragment.cpuCoolerIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.fan_icon));
            fragment.batteryIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.battery_icon));
            fragment.notificationIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.notification));
            fragment.photoIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.photo));

            switch (fragment.headerAdapter.getItem(fragment.headerPager.getCurrentItem()).getType()) {
                case JUNK_CLEANER:
                    fragment.trashIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.trash_accent));
                    break;
                case SPEED_BOOSTER:
                    fragment.speedBoosterIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.speedometer_accent));
                    break;
                case CPU_COOLER:
                    fragment.cpuCoolerIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.fan_icon_accent));
                    break;
                case BATTERY_SAVER:
                    fragment.batteryIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.battery_icon_accent));
                    break;
                case NOTIFICATIONS_CLEANER:
                    fragment.notificationIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.notification_accent));
                    break;
                case DUPLICATED_PHOTOS:
                    fragment.photoIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.photo_accent));
                    break;
            }

            // The progress bar is hidden only on this path; the early returns above leave its
            // visibility unchanged.
            fragment.headerProgress.setVisibility(View.GONE);
        }

        /**
         * Each build method reads the fragment through the weak reference again, because it may be
         * released while the background work runs. It returns null when the fragment is gone, not
         * added or without a context, or when CleanReminderUtils says the tool is not due. These
         * methods run off the main thread and only read state and strings.
         */
        private HeaderCardInfo buildJunkCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            if (!CleanReminderUtils.isJunkCleanerDue(context)) {
                return null;
            }
            return new HeaderCardInfo(
                    context.getString(R.string.junkButtonTitle),
                    "",
                    context.getString(R.string.junkCleanNotificationTicker),
                    context.getString(R.string.junkCleanNotificationButton),
                    R.drawable.header_icon_junk_clean,
                    HeaderAdapter.CardType.JUNK_CLEANER);
        }

        private HeaderCardInfo buildSpeedBoosterCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            if (!CleanReminderUtils.isSpeedBoosterDue(context)) {
                return null;
            }
            // The description is the formatted clearable size, a space, then the
            // speedBoosterCanFree string.
            String size = SpeedBoosterFragment.formatClearableSize(context) + " " + context.getString(R.string.speedBoosterCanFree);
            return new HeaderCardInfo(
                    context.getString(R.string.speedBoosterTitle),
                    "",
                    size,
                    context.getString(R.string.boostButtonTitle),
                    R.drawable.header_icon_speed_booster,
                    HeaderAdapter.CardType.SPEED_BOOSTER);
        }

        private HeaderCardInfo buildCpuCoolerCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            // The CPU cooler has no CleanReminderUtils due check; any non-null CoolingInfo makes
            // its card appear. The temperature fills both the subtitle and the description, and
            // itemCount also goes into the description.
            CpuCoolerFragment.CoolingInfo info = CpuCoolerFragment.getCoolingInfo(context);
            if (info == null) {
                return null;
            }
            return new HeaderCardInfo(
                    context.getString(R.string.cpuCoolerTitle),
                    context.getString(R.string.cpuCoolerValue, info.temperature),
                    context.getString(R.string.cpuCoolerNotificationTicker, info.itemCount, info.temperature),
                    context.getString(R.string.cpuCoolerNotificationButton),
                    R.drawable.header_icon_cpu_cooler,
                    HeaderAdapter.CardType.CPU_COOLER);
        }

        private HeaderCardInfo buildBatterySaverCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            if (!CleanReminderUtils.isBatterySaverDue(context)) {
                return null;
            }
            return new HeaderCardInfo(
                    context.getString(R.string.batterySaverTitle),
                    "",
                    context.getString(R.string.batterySaverHeaderDescription),
                    context.getString(R.string.batterySaverBoostTitle),
                    R.drawable.header_icon_battery_saver,
                    HeaderAdapter.CardType.BATTERY_SAVER);
        }

        private HeaderCardInfo buildDuplicatesCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            if (!CleanReminderUtils.isDuplicatedPhotosDue(context)) {
                return null;
            }
            return new HeaderCardInfo(
                    context.getString(R.string.duplicatedPhotosTitle),
                    "",
                    context.getString(R.string.duplicatedPhotosNotificationTitle),
                    context.getString(R.string.duplicatedPhotosNotificationButton),
                    R.drawable.header_icon_duplicated_photos,
                    HeaderAdapter.CardType.DUPLICATED_PHOTOS);
        }

        /**
         * The card only appears when the notification cleaner is due. Its button still goes
         * through onToolSelected, so the one-time banner rule applies to the first tap here too.
         */
        private HeaderCardInfo buildNotificationCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            if (!CleanReminderUtils.isNotificationsCleanerDue(context)) {
                return null;
            }
            return new HeaderCardInfo(
                    context.getString(R.string.notificationCleanerTitle),
                    "",
                    context.getString(R.string.notificationCleanerBannerDescription),
                    context.getString(R.string.notificationCleanerBannerButtonText),
                    R.drawable.header_icon_notification_cleaner,
                    HeaderAdapter.CardType.NOTIFICATIONS_CLEANER);
        }

        /**
         * This is the last card in the list and the only entry point to large files besides the
         * OPEN_LARGE_FILES startup action.
         */
        private HeaderCardInfo buildLargeFilesCard() {
            MainFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return null;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            if (!CleanReminderUtils.isLargeFilesDue(context)) {
                return null;
            }
            return new HeaderCardInfo(
                    context.getString(R.string.largeFilesTitle),
                    "",
                    context.getString(R.string.largeFilesDescription),
                    context.getString(R.string.largeFilesNotificationButton),
                    R.drawable.header_icon_large_files,
                    HeaderAdapter.CardType.LARGE_FILES);
        }
    }
}
