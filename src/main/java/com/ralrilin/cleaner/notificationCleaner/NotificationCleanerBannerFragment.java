/*
 * Shows the notification cleaner banner and handles its two taps. The back control pops the
 * manager hosting this fragment, and the clean text nests a new NotificationCleanerFragment
 * through this fragment's child manager.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrilin.cleaner.R;

public class NotificationCleanerBannerFragment extends Fragment {
    public static final String BANNER_STATE_PREFERENCE = "IS_NOTIFICATION_BANNER_SHOWS";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_cleaner_banner, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(v -> {
            // This is the manager that added this fragment, so popping reverses its latest back
            // stack entry and leaves the child manager's stack untouched.
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        });

        TextView cleanButton = view.findViewById(R.id.cleanText);
        cleanButton.setOnClickListener(v -> onCleanClicked());
        return view;
    }

    private void onCleanClicked() {
        NotificationCleanerFragment notificationCleaner = new NotificationCleanerFragment();
        notificationCleaner.setArguments(new Bundle());

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A child manager places fragments only in containers inside this fragment's own view, so
        // menuFrame has to exist in the inflated banner layout.
        fragmentTransaction.replace(R.id.menuFrame, notificationCleaner);
        fragmentTransaction.addToBackStack(notificationCleaner.getTag());
        // Unlike commit, this does not throw once the host state is saved, but then the
        // replacement can be lost when that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
