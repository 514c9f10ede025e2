/*
 * Shows the notification-cleaner banner. Its back button pops the fragment manager's back stack,
 * and its clean text puts a NotificationCleanerFragment into menuFrame through the child fragment
 * manager, added to that manager's back stack.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralrilin.cleaner.R;

public class CleanBannerFragment extends Fragment {

    private void onBackClicked(View v) {
        getFragmentManager().popBackStack();
    }

    private void onCleanClicked(View v) {
        openNotificationCleaner();
    }


    private void openNotificationCleaner() {
        Fragment fragment = new NotificationCleanerFragment();
        fragment.setArguments(new Bundle());

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.menuFrame, fragment);
        transaction.addToBackStack(fragment.getTag());

        // Allowing state loss lets the commit go through after state is saved, at the cost of the
        // transaction possibly not being restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_cleaner_banner, container, false);

            view.findViewById(R.id.backButton).setOnClickListener(v -> onBackClicked(v));
        view.findViewById(R.id.cleanText).setOnClickListener(v -> onCleanClicked(v));

        return view;
    }

}
