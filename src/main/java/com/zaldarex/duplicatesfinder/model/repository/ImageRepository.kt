/*
 * Queries MediaStore's external image table and turns each row that has a file path into a model,
 * through one generic query shared by the two public lists. getAllImages takes every row, and
 * getCameraImages filters on the bucket name. Rows with a null path are skipped, and a null cursor
 * gives an empty list.
 */
package com.zaldarex.duplicatesfinder.model.repository

import android.content.Context
import android.provider.MediaStore
import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel

/**
 * Reads the images MediaStore indexes on external storage; camera photos are those of the
 * "Camera" bucket.
 */
class ImageRepository(private val context: Context) {

    /**
     * No selection, so every indexed external image is returned.
     */
    fun getAllImages(): MutableList<ImageModel> =
        query(null, null) { path, size, date -> ImageModel(path, size, date) }

    fun getCameraImages(): MutableList<PhotoModel> =
        query(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", arrayOf(CAMERA_BUCKET)) { path, size, date ->
            PhotoModel(path, size, date)
        }

    // DATE_MODIFIED is in seconds; the models keep milliseconds
    private fun <T : BaseImageModel> query(
        selection: String?,
        selectionArgs: Array<String>?,
        create: (String, Long, Long) -> T
    ): MutableList<T> {
        // Filled in cursor order; no sort order is passed, so the order is the provider's default.
        val images = ArrayList<T>()
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED
        )
        // query may return null, and then the block is skipped and an empty list is returned; use
        // closes the cursor even if mapping throws.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null
        )?.use { cursor ->
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                // DATA can be null, and such rows are skipped rather than mapped.
                val path = cursor.getString(dataColumn) ?: continue
                // A modification time of 1700000000 seconds becomes 1700000000000 milliseconds.
                images.add(create(path, cursor.getLong(sizeColumn), cursor.getLong(dateColumn) * 1000L))
            }
        }
        return images
    }

    private companion object {
        const val CAMERA_BUCKET = "Camera"
    }
}
