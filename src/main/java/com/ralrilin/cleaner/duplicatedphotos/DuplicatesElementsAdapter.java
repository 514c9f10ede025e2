/*
 * Shows a list of photo items as thumbnails with checkboxes in a RecyclerView, and each checkbox
 * writes its state into the item's selected flag. Images are decoded off the main thread by an
 * AsyncTask. It reads the file bounds first, picks a power-of-two sample size for a requested
 * size, then rotates the result by the EXIF orientation. Binding a row starts a small decode, and
 * tapping the thumbnail starts a larger one whose result opens in a fullscreen zoomable dialog.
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

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.utils.customUI.ZoomableImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DuplicatesElementsAdapter extends RecyclerView.Adapter<DuplicatesElementsAdapter.DuplicatesElementsViewHolder> {
    private final Context context;
    /**
     * Owned by the adapter: setElements copies into it, but getElements hands out this same list,
     * so changes made through that reference skip any notify call.
     */
    private final List<PhotoItem> elements = new ArrayList<>();

    /**
     * These are minimum targets, not caps: the sample size grows only while the image still covers
     * both values, so a 4000x3000 photo is decoded at full size for the dialog.
     */
    private static final int FULL_SIZED_IMAGE_WIDTH = 2048;
    private static final int FULL_SIZED_IMAGE_HEIGHT = 2048;
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;

    DuplicatesElementsAdapter(Context context) {
        this.context = context;
    }

    void setElements(List<PhotoItem> elements) {
        this.elements.clear();
        this.elements.addAll(elements);
        notifyDataSetChanged();
    }

    List<PhotoItem> getElements() {
        return elements;
    }

    class DuplicatesElementsViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        CheckBox checkerView;
        /**
         * The decode most recently started for this row, kept so the next bind can cancel it.
         */
        AsyncImageLoader thumbnailLoader;

        DuplicatesElementsViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.elementThumbnail);
            checkerView = view.findViewById(R.id.elementChecker);
        }
    }

    @NonNull
    @Override
    public DuplicatesElementsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DuplicatesElementsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.duplicated_photos_element_view, parent, false));
    }

    @Override
    public void onViewRecycled(DuplicatesElementsViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Drops the bitmap so a recycled row shows nothing until its next decode finishes.
        viewHolder.thumbnailView.setImageBitmap(null);
    }

    @Override
    public void onBindViewHolder(@NonNull DuplicatesElementsViewHolder holder, int position) {
        final PhotoItem element = elements.get(position);
        // A decode started for the row's previous photo is cancelled, so its late result does
        // not replace this photo's thumbnail.
        if (holder.thumbnailLoader != null) holder.thumbnailLoader.cancel(false);
        // onPostExecute runs on the main thread, so the lambda can set the view directly.
        holder.thumbnailLoader = new AsyncImageLoader(bitmap -> holder.thumbnailView.setImageBitmap(bitmap), element, new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
        holder.thumbnailLoader.execute();

        // Every tap starts its own 2048 decode and opens a new dialog when it finishes; these
        // tasks are not stored in the holder.
        holder.thumbnailView.setOnClickListener(v -> new AsyncImageLoader(bitmap -> {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            ZoomableImageView scaledImageView = new ZoomableImageView(context);
            scaledImageView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            scaledImageView.setImageBitmap(bitmap);

            dialog.setContentView(scaledImageView);
            dialog.show();
        }, element, new Size(FULL_SIZED_IMAGE_WIDTH, FULL_SIZED_IMAGE_HEIGHT)).execute());

        // Detach the previous element's listener before restoring the checked state
        holder.checkerView.setOnCheckedChangeListener(null);
        holder.checkerView.setChecked(element.isSelected());
        // Selection is stored in the PhotoItem itself, so it survives view recycling and is read
        // back on the next bind.
        holder.checkerView.setOnCheckedChangeListener((buttonView, isChecked) -> element.setSelected(isChecked));
    }

    @Override
    public void onBindViewHolder(@NonNull DuplicatesElementsViewHolder holder, int position, @NonNull List<Object> payloads) {
        final PhotoItem element = elements.get(position);

        // setChecked runs with the bound listener still attached, which writes the same value back
        // into the element.
        if (payloads.contains("selectionChanged")) {
            holder.checkerView.setChecked(element.isSelected());
        }

        // The base method calls the two-argument onBindViewHolder, so a payload bind also restarts
        // the thumbnail decode and resets both listeners.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    interface IAsyncImageLoader {
        void onExecutionComplete(Bitmap bitmap);
    }

    static class Size {
        int width, height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Decodes one photo file; a task cancelled before it finishes skips onPostExecute, so its
     * listener is never called.
     */
    static class AsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private final IAsyncImageLoader listener;
        private final PhotoItem element;
        private final Size size;

        AsyncImageLoader(IAsyncImageLoader listener, PhotoItem element, Size size) {
            this.listener = listener;
            this.element = element;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;

            // Bounds-only pass: no bitmap is returned, but outWidth and outHeight are filled for
            // calculateInSampleSize.
            BitmapFactory.decodeFile(element.path, options);
            options.inSampleSize = calculateInSampleSize(options, size.width, size.height);
            options.inJustDecodeBounds = false;
            // Orientations other than the three rotations, such as flips, normal or undefined,
            // leave the image unrotated.
            int rotation = 0;
            try {
                ExifInterface exif = new ExifInterface(element.path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (IOException e) {
                // An unreadable EXIF block is logged and the image is still decoded, just without
                // rotation.
                Logger.get().writeLog(this, LogLevel.ERROR, e);
            }

            // Second pass with the chosen sample size; a null result skips the rotation and
            // reaches the listener as null.
            Bitmap bitmap = BitmapFactory.decodeFile(element.path, options);
            if (bitmap != null && rotation != 0) {
                Matrix matrix = new Matrix();
                // Rotating about the centre and copying through createBitmap swaps width and
                // height for 90 and 270 degrees.
                matrix.postRotate(rotation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            listener.onExecutionComplete(result);
        }

        /**
         * Doubles the sample size while both halved dimensions, divided by it, stay at or above
         * the request. For 4000x3000 and 100x100 the halves are 2000 and 1500; checks at 1, 2, 4
         * and 8 pass, and at 16 the height gives 1500/16 = 93 < 100, so 16 is returned, about
         * 250x187 pixels. Images already within the request get 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            int inSampleSize = 1;
            int height = options.outHeight;
            int width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }
    }
}
