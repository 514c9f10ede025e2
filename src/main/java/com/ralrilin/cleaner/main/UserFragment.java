/*
 * Shows the user screen with an avatar, a name and a vertical list of items, and can open settings
 * right away when a startup action asks for it. The startup action must be set before the fragment
 * attaches, because onAttach is where it is read and acted on. The list items are built with this
 * fragment's child fragment manager, which is also the manager that settings opens in.
 */
package com.ralrilin.cleaner.main;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.main.user.ItemsAdapter;
import com.ralrilin.cleaner.main.user.ItemsAdapterFactory;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;

public class UserFragment extends Fragment implements IFragmentActionListener {

    private TextView userNameView;
    private ImageView avatarView;
    private RecyclerView itemsView;
    /**
     * Stays set after use, so every later attach of this same instance repeats the action.
     */
    private StartupAction destination = null;

    @Override
    public void setStartupAction(StartupAction destination) {
        this.destination = destination;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("LOGI", "onAttach: " + context + " --> " + this);

        // Only OPEN_SETTINGS maps to a screen. Any other action leaves fragment null, and nothing
        // changes.
        if (this.destination != null) {
            SettingsFragment fragment = null;
            switch (this.destination) {
                case OPEN_SETTINGS:
                    fragment = new SettingsFragment();
                    break;
            }

            if (fragment != null) {
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole child
                // back stack, so settings opens on an empty stack rather than on top of an earlier
                // screen.
                getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                BaseCleanFragment.addFragment(getChildFragmentManager(), fragment);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_fragment_view, container, false);

        avatarView = view.findViewById(R.id.userAvatar);
        userNameView = view.findViewById(R.id.userName);

        ItemsAdapter adapter = new ItemsAdapter();
        adapter.setItems(ItemsAdapterFactory.createItems(getContext(), getChildFragmentManager()));
        itemsView = view.findViewById(R.id.itemsView);
        itemsView.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect out, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

                // Adds 24 pixels of space above every item, including the first one.
                out.top = 24;

            }
        });
        itemsView.setAdapter(adapter);

        return view;
    }
}
