/*
 * Shows one date group's images as horizontal cells, each with a thumbnail and a check box. Each
 * bind starts an AsyncImageLoader that decodes the file scaled down toward 100×100, corrects it
 * for EXIF rotation and hands the bitmap to a callback on the UI thread. Tapping the thumbnail
 * runs another loader bounded by 2048×2048 and opens the result in a full-screen zoomable dialog.
 * The check box writes through to ImagesElement.setChecked, and ImagesAdapter's selection payload
 * refreshes the box.
 */
package com.ralrilin.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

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

public class ImagesElementsAdapter extends RecyclerView.Adapter<ImagesElementsAdapter.ImagesElementsViewHolder> {
  class ImagesElementsViewHolder extends RecyclerView.ViewHolder {
    ImageView thumbnailView;
    CheckBox checkerView;
    /**
     * Holds the decode started by the latest bind, so the next bind can cancel it.
     */
    AsyncImageLoader thumbnailLoader;

    ImagesElementsViewHolder(View itemView) {
      super(itemView);

      thumbnailView = itemView.findViewById(R.id.elementThumbnail);
      checkerView = itemView.findViewById(R.id.elementChecker);
    }
  }

  static class AsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {
    private final IAsyncImageLoader listener;

    private final ImagesElement element;
    private final Size size;

    AsyncImageLoader(IAsyncImageLoader listener, ImagesElement element, Size size) {
      this.listener = listener;
      this.element = element;
      this.size = size;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // RGB_565 uses two bytes per pixel instead of four and keeps no alpha.
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
      // sample size can be chosen before the real decode.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(element.path, options);

      options.inSampleSize = calculateInSampleSize(options, size.width, size.height);
      options.inJustDecodeBounds = false;

      int degree = 0;
      try {
        ExifInterface exif = new ExifInterface(element.path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90: {
            degree = 90;
            break;
          }
          case ExifInterface.ORIENTATION_ROTATE_180: {
            degree = 180;
            break;
          }
          case ExifInterface.ORIENTATION_ROTATE_270: {
            degree = 270;
            break;
          }
        }
      } catch (IOException e) {
        Logger.get().writeLog(this, LogLevel.ERROR, e);
      }


      // This is null if the file cannot be decoded; the null then reaches the listener and clears
      // the image view.
      Bitmap result = BitmapFactory.decodeFile(element.path, options);

      if (result != null && degree != 0) {
        Matrix matrix = new Matrix();
        // The bitmap is rotated around its centre with filtering; a 90 or 270 degree turn swaps
        // the width and height of the returned bitmap.
        matrix.postRotate(degree, result.getWidth() / 2f, result.getHeight() / 2f);

        return Bitmap.createBitmap(result , 0,0, result.getWidth(), result.getHeight(), matrix, true);
      }
      return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // AsyncTask runs this on the UI thread, so the listener may touch views directly.
      listener.onExecutionComplete(bitmap);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the requested
     * ones. Example: a 4000×3000 photo at 100×100 halves to 2000×1500 and doubles through 2, 4 and
     * 8 to 16, where 1500/16 = 93 falls below 100; decoding at 16 gives about 250×187. An image
     * already within the view size stays at 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int viewWidth, int viewHeight) {
      final int width = options.outWidth;
      final int height = options.outHeight;

      int inSampleSize = 1;

      if (height > viewHeight || width > viewWidth) {
        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        while ((halfHeight / inSampleSize) >= viewHeight && (halfWidth / inSampleSize) >= viewWidth) {
          inSampleSize *= 2;
        }
      }

      return inSampleSize;
    }
  }

  interface IAsyncImageLoader {
    void onExecutionComplete(Bitmap bitmap);
  }

  /**
   * These are the target bounds for calculateInSampleSize: thumbnails are decoded toward 100×100
   * and full-screen views toward 2048×2048.
   */
  private static final int THUMBNAIL_WIDTH = 100, THUMBNAIL_HEIGHT = THUMBNAIL_WIDTH, FULL_SIZED_IMAGE_WIDTH = 2048,
      FULL_SIZED_IMAGE_HEIGHT = FULL_SIZED_IMAGE_WIDTH;

  static class Size {
    int width, height;

    Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  private final List<ImagesElement> elements = new ArrayList<>();
  private final Context context;

  ImagesElementsAdapter(Context context) {
    this.context = context;
  }

  void setElements(List<ImagesElement> elements) {
    // The elements are copied into this adapter's own list, so later changes to the caller's list
    // show only after another setElements call.
    this.elements.clear();
    this.elements.addAll(elements);

    notifyDataSetChanged();
  }

  List<ImagesElement> getElements() {
    // Returns the live internal list, not a copy.
    return elements;
  }

  @Override
  public ImagesElementsAdapter.ImagesElementsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    View elementView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.whatsapp_cleaner_image_view, parent, false);

    return new ImagesElementsViewHolder(elementView);
  }

  @Override
  public void onViewRecycled(@NonNull ImagesElementsViewHolder holder) {
    super.onViewRecycled(holder);

    // Clears the recycled cell's bitmap so it shows no stale image while the next decode runs.
    holder.thumbnailView.setImageBitmap(null);
  }

  @Override
  public void onBindViewHolder(ImagesElementsViewHolder holder, int position) {
    final ImagesElement element = elements.get(position);

    // Each bind starts a new decode. There is no cache. The decode still pending for the
    // holder's previous element is cancelled, so its late result does not land on this one.
    if (holder.thumbnailLoader != null) holder.thumbnailLoader.cancel(false);
    holder.thumbnailLoader = new AsyncImageLoader((bitmap) -> holder.thumbnailView.setImageBitmap(bitmap), element, new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
    holder.thumbnailLoader.execute();

    // Each tap starts a separate full-size decode and opens a new dialog when it finishes; this
    // loader is neither stored nor cancelled.
    holder.thumbnailView.setOnClickListener((l) -> new AsyncImageLoader((bitmap) -> {
      Dialog popup = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      ZoomableImageView imageView = new ZoomableImageView(context);
      imageView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      imageView.setImageBitmap(bitmap);
      popup.setContentView(imageView);
      popup.show();
    }, element, new Size(FULL_SIZED_IMAGE_WIDTH, FULL_SIZED_IMAGE_HEIGHT)).execute());


    //drop the listener left from a previous binding so the setChecked() call below doesn't trigger it
    holder.checkerView.setOnCheckedChangeListener(null);

    holder.checkerView.setChecked(element.isChecked());

    // The user's toggle goes through setChecked, which also records it as the user's choice for
    // later select-all calls.
    holder.checkerView.setOnCheckedChangeListener((buttonView, isChecked) -> element.setChecked(isChecked));
  }

  @Override
  public void onBindViewHolder(ImagesElementsViewHolder holder, int position, List<Object> payloads) {
    final ImagesElement element = elements.get(position);


    if (payloads.contains(ImagesAdapter.SELECTION_CHANGED_PAYLOAD)) {
      // The listener attached in the full bind is still set, so this call reaches
      // element.setChecked with the value it already has, which returns early.
      holder.checkerView.setChecked(element.isChecked());
    }

    // The base implementation performs the full bind as well, which also restarts the thumbnail
    // decode.
    super.onBindViewHolder(holder, position, payloads);
  }

  @Override
  public int getItemCount() {
    return elements.size();
  }
}
