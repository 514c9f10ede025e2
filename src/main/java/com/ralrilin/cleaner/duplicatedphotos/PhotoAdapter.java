/*
 * Shows one group's photos as a horizontal list of thumbnails with checkboxes, each decoded off
 * the main thread by an AsyncTask that downsamples by powers of two and applies EXIF rotation.
 * Tapping a thumbnail decodes a larger copy against a 2048 by 2048 target and shows it in a
 * full-screen zoomable dialog. Checkbox changes write directly into the shared PhotoItem, and a
 * payload bind refreshes the checkbox when the selection changes elsewhere.
 */
package com.ralrilin.cleaner.duplicatedphotos;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.utils.customUI.ZoomableImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ElementViewHolder> {
    private final Context context;
    private final List<PhotoItem> items = new ArrayList<>();

    PhotoAdapter(Context context) {
        this.context = context;
    }

    private void showFullScreenBitmap(Bitmap bmp) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ZoomableImageView imageView =new ZoomableImageView(context);
        imageView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        imageView.setImageBitmap(bmp);
        dialog.setContentView(imageView);
        dialog.show();
    }

    private void openPreview(PhotoItem photo, View target) {
        new ThumbnailLoader(bitmap -> showFullScreenBitmap(bitmap),
                photo, new TargetSize(2048, 2048)).execute();
    }

    /**
     * Returns the live list, not a copy; GroupAdapter uses its size to notify every row.
     */
    List<PhotoItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(ElementViewHolder holder, int position) {
        PhotoItem item = items.get(position);
        // Every bind starts a new asynchronous decode, and its result is applied to this holder
        // when it finishes. The decode still pending for the holder's previous photo is cancelled.
        if (holder.loader != null) holder.loader.cancel(false);
        // The callback captures this holder, so the bitmap lands on whichever photo the holder
        // shows when the decode ends.
        holder.loader = new ThumbnailLoader(bitmap -> holder.thumbnail.setImageBitmap(bitmap),
                item, new TargetSize(100, 100));
        holder.loader.execute();
        holder.thumbnail.setOnClickListener(view -> openPreview(item, view));

        // The old listener is removed before setChecked, so restoring a recycled checkbox does not
        // write into the new item.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener((compoundButton, selected) -> item.setSelected(selected));
    }

    @Override
    public void onBindViewHolder(ElementViewHolder holder, int position,List<Object> payloads)
    {
        final String SELECTION_CHANGED = "selectionChanged";
        PhotoItem item = items.get(position);
        // Only the selection payload touches the checkbox here, and the base call then runs the
        // full two-argument bind, including a new thumbnail decode.
        if(payloads.contains(SELECTION_CHANGED))
        {
            holder.checkBox.setChecked(item.isSelected());
        }
        super.onBindViewHolder(holder, position, payloads);
    }
    @Override
    public ElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ElementViewHolder(inflater.inflate(R.layout.duplicated_photos_element_view, parent, false));
    }

    @Override
    public void onViewRecycled(ElementViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Drops the old bitmap so a recycled row shows no stale photo while its next decode runs.
        holder.thumbnail.setImageBitmap(null);
    }


    class ElementViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
        ThumbnailLoader loader;

        ElementViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.elementThumbnail);

            checkBox = view.findViewById(R.id.elementChecker);

        }
    }

    void setItems(List<PhotoItem> items) {
        // Later changes to the list passed in are not seen here, though the PhotoItem objects are
        // shared.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    static class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {
        private final TargetSize targetSize;
        private final BitmapCallback callback;
        private final PhotoItem item;

        ThumbnailLoader(BitmapCallback callback, PhotoItem item, TargetSize targetSize) {
            this.callback = callback;
            this.item = item;
            this.targetSize = targetSize;
        }

        /**
         * Doubles the sample size while both half-dimensions divided by it still reach the target,
         * so a larger image decodes at or above the target. For 4000x3000 against 100x100, the
         * halves are 2000x1500 and the loop stops at 16, since 1500/16 is below 100, giving about
         * 250x187.
         */
        private int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and keeps no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // This first decode only fills outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(item.path, options);

            options.inSampleSize = computeSampleSize(options, targetSize.width, targetSize.height);

            options.inJustDecodeBounds = false;

            // Stays 0 when EXIF cannot be read or names no rotation, flips included, so the bitmap
            // is used as decoded.
            int orientation = 0;
            try {
                ExifInterface exif = new ExifInterface(item.path);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                }
            }
            catch (IOException e){
                AppLogger.getInstance().logThrowable(this, LogLevel.ERROR,e);
            }
            // The real decode with the chosen sample size; it is null when the file cannot be
            // decoded, and the callback then receives null.
            bitmap = BitmapFactory.decodeFile(item.path, options);
           if(bitmap != null && orientation != 0) {
               Matrix matrix = new Matrix();
               // Rotates about the centre with filtering, so a 90 or 270 degree turn swaps width
               // and height.
               matrix.postRotate(orientation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
               return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
           }
           return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // AsyncTask runs this on the main thread and skips it for a cancelled task, so a
            // cancelled thumbnail never reaches its old holder.
            callback.onBitmapReady(bitmap);
        }
    }

    interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    static class TargetSize {
        int width;
        int height;

        TargetSize(int w, int h) {
            width = w;
            height = h;
        }
    }
}
