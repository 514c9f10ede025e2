/*
 * Binds FileEntry items to thumbnail cells with a selection checkbox, decoding each image in an
 * AsyncTask that downsamples to a target size and applies EXIF rotation. Each holder keeps its
 * pending loader so a rebind can cancel it. Tapping a thumbnail decodes the file again at a 2048
 * target and opens it in a fullscreen zoomable dialog. The checkbox writes straight to
 * FileEntry.setSelected, and a "selectionChanged" payload bind copies the entry's selection back
 * into the checkbox when selection changes from outside.
 */
package com.ralrilin.cleaner.groups.adapter;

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

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.utils.customUI.ZoomableImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ElementsAdapter extends RecyclerView.Adapter<ElementsAdapter.ElementViewHolder> {
    /**
     * Requested decode bounds in pixels; the sample size never shrinks either side of a larger
     * image below these values.
     */
    static class TargetSize {
        int width, height;

        TargetSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    interface ThumbnailCallback {
        void onThumbnailLoaded(Bitmap bitmap);
    }

    static class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {
        private final FileEntry item;
        private final ThumbnailCallback callback;
        private final TargetSize targetSize;

        ThumbnailLoader(ThumbnailCallback callback, FileEntry item, TargetSize targetSize) {
            this.item = item;
            this.callback = callback;
            this.targetSize = targetSize;
        }

        /**
         * Returns the largest power of two that keeps both decoded sides at or above the request,
         * doubling while half the image divided by the current factor still meets both targets.
         * Example: a 4000x3000 image with a 100x100 target has halves 2000x1500; the factor goes
         * 1, 2, 4, 8, 16, then 1500/16 = 93 falls below 100, so it is 16 and the decode is
         * 250x187. An image within the target on either side keeps factor 1.
         */
        private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;

            int sampleSize = 1;
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                    sampleSize *= 2;
                }
            }

            return sampleSize;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The first decode only reads the bounds, so the second can use the computed
            // inSampleSize without loading the full-size pixels; RGB_565 halves memory against
            // ARGB_8888 and drops alpha.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(this.item.path, options);
            options.inSampleSize = calculateSampleSize(options, this.targetSize.width, this.targetSize.height);

            options.inJustDecodeBounds = false;

            int rotationAngle = 0;
            // Rotation is read separately from the pixels; if the EXIF read fails, the error is
            // logged and the image stays unrotated.
            try {
                ExifInterface exifReader = new ExifInterface(this.item.path);
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // EXIF orientation codes: 6 = 90°, 3 = 180°, 8 = 270°
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;

                    default:
                        rotationAngle = 0;
                }
            } catch (IOException e) {
                AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
            }

            Bitmap bitmap = BitmapFactory.decodeFile(item.path, options);

            // A failed decode gives null, which is passed on unchanged to the callback. Rotating
            // about the centre into a new filtered bitmap swaps width and height for 90 and 270
            // degrees.
            if (bitmap != null && rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(
                        rotationAngle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f
                );

                return Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true
                );
            }

            return bitmap;
        }

        /**
         * AsyncTask calls this on the UI thread only when the task was not cancelled, which is how
         * cancel(false) in onBindViewHolder keeps a stale thumbnail out of a reused cell.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            this.callback.onThumbnailLoaded(bitmap);
        }
    }

    /**
     * loader is the task last started for this holder, kept so the next bind can cancel it.
     */
    class ElementViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CheckBox checker;
        ThumbnailLoader loader;

        ElementViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.elementThumbnail);
            checker = view.findViewById(R.id.elementChecker);
        }
    }

    private final Context context;
    private final List<FileEntry> items = new ArrayList<>();

    ElementsAdapter(Context context) {
        this.context = context;
    }

    private void showFullscreen(Bitmap bitmap) {
        Dialog alert = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        ZoomableImageView imageView = new ZoomableImageView(context);
        // MATCH_PARENT on both sides, so the image fills the fullscreen dialog.
        imageView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        imageView.setImageBitmap(bitmap);

        alert.setContentView(imageView);
        alert.show();
    }

    /**
     * Decodes the tapped file again at a 2048x2048 target instead of reusing the 100x100
     * thumbnail. This loader is not stored on the holder, so a rebind does not cancel it.
     */
    private void onThumbnailClicked(FileEntry entry, View view) {
        (new ThumbnailLoader(
                this::showFullscreen, entry, new TargetSize(2048, 2048)
        )).execute();
    }

    /**
     * Returns the live backing list, not a copy; GroupsAdapter uses its size to send a
     * notification for each position.
     */
    List<FileEntry> getItems() {
        return this.items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ElementViewHolder holder, int position) {
        // Starts a fresh load on every bind. The loaded bitmap goes to this holder's ImageView; a
        // load still pending for the holder's previous entry is cancelled.
        FileEntry entry = this.items.get(position);

        if (holder.loader != null) holder.loader.cancel(false);
        holder.loader = new ThumbnailLoader(
                bitmap -> holder.thumbnail.setImageBitmap(bitmap),
                entry,
                new TargetSize(100, 100)
        );
        holder.loader.execute();
        // The listener captures the entry from this bind, so a tap opens the file the cell was
        // last bound to.
        holder.thumbnail.setOnClickListener(view -> onThumbnailClicked(entry, view));

        // Detach the previous entry's listener before restoring the checked state
        holder.checker.setOnCheckedChangeListener(null);
        holder.checker.setChecked(entry.isSelected());
        // User toggles go through setSelected, which also records whether select-all may pick the
        // entry later.
        holder.checker.setOnCheckedChangeListener((view, checked) -> entry.setSelected(checked));
    }

    /**
     * On a "selectionChanged" payload the checkbox takes the entry's current state; the listener
     * left by the full bind then calls setSelected with the same value, which FileEntry ignores.
     * The super call then runs the full bind as well, as RecyclerView's default payload handling
     * does.
     */
    @Override
    public void onBindViewHolder(@NonNull ElementViewHolder holder, int position, @NonNull List<Object> payloads) {
        FileEntry entry = this.items.get(position);

        if (payloads.contains("selectionChanged")) {
            holder.checker.setChecked(entry.isSelected());
        }

        super.onBindViewHolder(holder, position, payloads);
    }

    @NonNull
    @Override
    public ElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.whatsapp_cleaner_image_view, parent, false);

        return new ElementViewHolder(view);
    }

    /**
     * Clears the old image so a reused cell does not show the previous entry until its new load
     * finishes.
     */
    @Override
    public void onViewRecycled(@NonNull ElementViewHolder holder) {
        super.onViewRecycled(holder);
        holder.thumbnail.setImageBitmap(null);
    }

    /**
     * Copies the given references into the adapter's own list, so later changes to the caller's
     * list are not seen here until setItems runs again.
     */
    void setItems(@NonNull List<FileEntry> entries) {
        this.items.clear();
        this.items.addAll(entries);
        this.notifyDataSetChanged();
    }
}
