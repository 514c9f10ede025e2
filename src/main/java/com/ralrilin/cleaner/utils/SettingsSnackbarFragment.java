/*
 * Builds a panel with a header and four alternative row layouts, and fills it from one
 * SettingsSnackbarItem. onCreateView hides rows 1 to 3, shows row 4, then binds that row and the
 * header. setRowVisibility and bindItem take the same row number and map it to that row's own
 * container and view ids, so a row must be both shown and bound for its content to appear. The
 * header's close button finishes the hosting activity.
 */
package com.ralrilin.cleaner.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrilin.cleaner.R;

public class SettingsSnackbarFragment extends Fragment {

    /**
     * The framework re-creates fragments through this no-argument constructor, so it must stay
     * public and empty of required setup.
     */
    public SettingsSnackbarFragment() {

    }

    /**
     * row selects the layout row, 1–4; any other value binds nothing.
     */
    private static void bindItem(View view, int row, SettingsSnackbarItem item)
    {
        // Each row style reads a different subset of the item: row 3 uses subDescription, rows 2
        // and 4 use startIconRes, and rows 1 and 2 use endIconRes.
        switch (row)
        {
            case 1:
            {
                ((TextView) view.findViewById(R.id.itemDescription_1)).setText(item.description);
                ((ImageView) view.findViewById(R.id.itemContentEndIcon)).setImageResource(item.endIconRes);
                break;
            }
            case 2:
            {
                ((ImageView) view.findViewById(R.id.itemContentStartIcon)).setImageResource(item.startIconRes);
                ((TextView) view.findViewById(R.id.itemDescription_2)).setText(item.description);
                ((ImageView) view.findViewById(R.id.itemContentEndIcon_2)).setImageResource(item.endIconRes);
                break;
            }
            case 3:
            {
                ((TextView) view.findViewById(R.id.itemDescription_3)).setText(item.description);
                ((TextView) view.findViewById(R.id.itemDescription_4)).setText(item.subDescription);
                break;
            }
            case 4:
            {
                ((ImageView) view.findViewById(R.id.itemContentStartIcon_2)).setImageResource(item.startIconRes);
                ((TextView) view.findViewById(R.id.itemDescription_5)).setText(item.description);
                // A null or empty asset name leaves the animation view as the layout defines it.
                if (item.animationFile != null && !item.animationFile.isEmpty()) {
                    ((LottieAnimationView) view.findViewById(R.id.itemContentAnimIcon)).setAnimation(item.animationFile);
                }
                break;
            }
        }
    }

    /**
     * GONE removes a hidden row from layout so it takes no space. A row number outside 1 to 4
     * changes nothing.
     */
    private static void setRowVisibility(View parentView, int row, boolean show)
    {
        switch (row)
        {
            case 1:
            {
                parentView.findViewById(R.id.rlTextIcon).setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            }
            case 2:
            {
                parentView.findViewById(R.id.rlIconTextIcon).setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            }
            case 3:
            {
                parentView.findViewById(R.id.rlTextText).setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            }
            case 4:
            {
                parentView.findViewById(R.id.rlIconTextAnimIcon).setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }

    private static void bindHeader(View view, SettingsSnackbarItem item)
    {
        ((TextView) view.findViewById(R.id.headerDescription)).setText(item.headerDescription);
        ((TextView) view.findViewById(R.id.headerBadge)).setText("" + item.badgeNumber);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.app_settings_snackbar_view, parent, false);

        view.findViewById(R.id.headerCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });


        // This clears any padding that the inflated layout's root declares.
        view.setPadding(0, 0, 0, 0);

        SettingsSnackbarItem settingsSnackbarItem;
        Context context = getContext();

        int step2IconRes = R.mipmap.ic_launcher;
        int switchIconRes = R.drawable.switch_on;
        String appName = context.getString(R.string.app_name);

        // Row 4 uses the launcher icon as the start icon, the app name as its text and
        // "turn_on.json" as its animation. The switch icon and the no-restrictions text are stored
        // but not shown by that row. The header shows badge 1.
        settingsSnackbarItem = new SettingsSnackbarItem(1, context.getString(R.string.SUToastHeaderFindeOn), step2IconRes, switchIconRes, appName, context.getString(R.string.SUToastNoRestrictions), "turn_on.json");

        setRowVisibility(view, 1, false);
        setRowVisibility(view, 2, false);
        setRowVisibility(view, 3, false);
        setRowVisibility(view, 4, true);
        bindItem(view, 4, settingsSnackbarItem);

        bindHeader(view, settingsSnackbarItem);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
