/*
 * Supplies the pages of a ViewPager header, one card view per CardItem, from a list shared with
 * the caller. instantiateItem inflates one of two layouts by card type, fills in the text and
 * drawable, adds the view to the pager and returns that view as the page key, which
 * isViewFromObject and destroyItem rely on. add and clear change the shared list and notify at
 * once. Button cards report their CardType to the OnBoostClick listener.
 */
package com.ralrilin.cleaner.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrilin.cleaner.R;

import java.util.List;

/**
 * Pager of header cards. Every page is rebuilt on each notifyDataSetChanged because
 * getItemPosition returns POSITION_NONE.
 */
public class HeaderAdapter extends PagerAdapter {
    /**
     * Used only to get the layout inflater for new pages; drawables are loaded through the pager's
     * own context.
     */
    private Context mContext;
    /**
     * Held by reference, not copied. Outside changes to this list must be followed by
     * notifyDataSetChanged, or the pager and getCount disagree.
     */
    private List<CardItem> mData;
    /**
     * Receives the type of a card whose button is tapped.
     */
    private OnBoostClick mClickListener;

    /**
     * MESSAGE selects the all-cleaned layout, which has no button. Every other value is passed to
     * OnBoostClick when its card's button is tapped.
     */
    public enum CardType {
        MESSAGE,
        JUNK_CLEANER,
        SPEED_BOOSTER,
        CPU_COOLER,
        BATTERY_SAVER,
        NOTIFICATIONS_CLEANER,
        DUPLICATED_PHOTOS,
        LARGE_FILES,
    }

    HeaderAdapter(Context context, List<CardItem> data, OnBoostClick listener) {
        mContext = context;
        mData = data;
        this.mClickListener = listener;
    }

    /**
     * Appends to the shared list and notifies, so the new card appears as the last page.
     */
    public void add(CardItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    /**
     * A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException, as List.get does.
     */
    public CardItem getItem(int position) {
        return mData.get(position);
    }

    /**
     * Empties the shared list itself, so the caller's list is emptied too, then notifies; the
     * pager is left with no pages.
     */
    void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * True only when the first card is a MESSAGE. An empty list gives false.
     */
    boolean isFullyOptimized() {
        return !mData.isEmpty() && mData.get(0).type == CardType.MESSAGE;
    }

    /**
     * Reads the shared list's size live, so it reflects changes the caller made directly.
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent, so the layout root's own layout params are not applied. The
        // view is then added to the pager by hand.
        if (mData.get(position).type == CardType.MESSAGE) {
            // The message layout has no button, so no click listener is set on this branch.
            View layout = inflater.inflate(R.layout.item_header_slider_all_cleaned, null);
            TextView message = layout.findViewById(R.id.message);
            message.setText(mData.get(position).text);

            TextView description = layout.findViewById(R.id.boostDescription);
            description.setText(mData.get(position).description);

            Drawable drawable = AppCompatResources.getDrawable(collection.getContext(),
                    mData.get(position).getDrawableResId());
            // When getDrawable gives null, the ImageView keeps whatever image the layout declares.
            if (drawable != null) {
                final ImageView mImageView = layout.findViewById(R.id.ivSmile);
                mImageView.setImageDrawable(drawable);
            }
            ((ViewPager) collection).addView(layout);
            return layout;
        } else {
            // Button card: the same text and image filling as the message card, plus the button
            // label and its click listener.
            View layout = inflater.inflate(R.layout.item_header_slider, null);
            TextView message = layout.findViewById(R.id.message);
            TextView description = layout.findViewById(R.id.boostDescription);
            FrameLayout boostButton = layout.findViewById(R.id.btnBoost);
            TextView buttonText = layout.findViewById(R.id.btnBoostText);

            Drawable drawable = AppCompatResources.getDrawable(collection.getContext(),
                    mData.get(position).getDrawableResId());
            if (drawable != null) {
                final ImageView mImageView = layout.findViewById(R.id.ivSmile);
                mImageView.setImageDrawable(drawable);
            }
            message.setText(mData.get(position).text);
            description.setText(mData.get(position).description);
            buttonText.setText(mData.get(position).btnText);

            // Reads the item at click time, not at bind time. The listener must be non-null once
            // any button card exists.
            boostButton.setOnClickListener((view) -> mClickListener.onClick(mData.get(position).type));

            ((ViewPager) collection).addView(layout);
            return layout;
        }
    }

    /**
     * Each notify therefore destroys and re-inflates every page, even those whose card did not
     * change.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /**
     * Removes the same view that instantiateItem added; the object passed in is that view, so the
     * cast holds.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup collection,
                            int position,
                            @NonNull Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key.
        return view == object;
    }

    /**
     * Called from a button's click, with the type the card holds at click time.
     */
    public interface OnBoostClick {
        void onClick(CardType headerType);
    }

    /**
     * Fields are set only in the constructor, and the adapter reads them directly rather than
     * through the getters.
     */
    public static class CardItem {
        private String text;
        private String subText;
        private String description;
        private String btnText;
        private CardType type;
        /**
         * Resource id of the image shown in the card's ivSmile view.
         */
        private int drawableResId;

        CardItem(String text,
                   String subText,
                   String description,
                   String btnText,
                   CardType type,
                   int drawableResId) {
            this.text = text;
            this.subText = subText;
            this.description = description;
            this.btnText = btnText;
            this.type = type;
            this.drawableResId = drawableResId;
        }

        public String getText() {
            return text;
        }

        public String getSubText() {
            return subText;
        }

        public String getBtnText() {
            return btnText;
        }

        public CardType getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public int getDrawableResId() {
            return drawableResId;
        }
    }
}
