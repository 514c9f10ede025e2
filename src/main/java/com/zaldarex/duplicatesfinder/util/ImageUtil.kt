/*
 * Loads downsampled, EXIF-rotated thumbnails and builds duplicate groups. Photos are grouped when
 * their EXIF capture times lie within 10 seconds of a group member, and images when they have
 * equal file sizes, found by scanning outward in a list ordered by size. Both kinds of group are
 * then converted to GroupingResult lists of ImageModel. addDataToPhotos fills creationDate and
 * imageSize from the files, and the date grouping reads creationDate.
 */
package com.zaldarex.duplicatesfinder.util

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import timber.log.Timber

object ImageUtil {

    fun decodeThumbBitmapForFile(path: String, viewWidth: Int, viewHeight: Int): Bitmap? {
        // An unreadable or absent EXIF block is swallowed here, leaving orientation undefined, so
        // the thumbnail is decoded without rotation.
        var orientation = ExifInterface.ORIENTATION_UNDEFINED
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(path)
        } catch (ex: Exception) {
        }

        try {
            if (exif != null) {
                orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                )
            }

            var rotate = 0

            // Only these four orientations rotate; mirrored or transposed values keep rotate at 0.
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> rotate = 0
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }

            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // The first pass reads only the dimensions into bounds; outHeight stays negative when
            // the file cannot be decoded, and the method then returns null.
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outHeight < 0) {
                return null
            }

            bounds.inSampleSize = computeScale(bounds, viewWidth, viewHeight)
            bounds.inJustDecodeBounds = false
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888

            val bitmap = BitmapFactory.decodeFile(path, bounds)

            return getRotatedImage(bitmap, rotate)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun getRotatedImage(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap != null && degrees != 0) {
            val w = bitmap.width
            val h = bitmap.height

            val mtx = Matrix()
            mtx.postRotate(degrees.toFloat(), (w / 2).toFloat(), (h / 2).toFloat())

            // createBitmap can return the source itself, so the original is recycled only when a
            // new bitmap was made, never the one returned.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            return rotatedBitmap
        }
        return bitmap
    }

    private fun computeScale(options: BitmapFactory.Options, viewWidth: Int, viewHeight: Int): Int {
        var scale = 1
        val width = options.outWidth
        val height = options.outHeight
        // The larger view side bounds both image sides: a 4000x3000 image for a 300x200 view gives
        // widthMax 300 and scales 13.33 and 10, so the sample size is ceil(13.33) = 14.
        val widthMax = Math.max(viewHeight, viewWidth)

        if (width > widthMax || height > widthMax) {
            val scaleX = width / widthMax.toFloat()
            val scaleY = height / widthMax.toFloat()

            scale = Math.ceil(Math.max(scaleX, scaleY).toDouble()).toInt()
        }

        if (scale < 1) {
            scale = 1
        }
        return scale
    }

    // Compare photos by creation time
    private fun arePhotosCreationTimesIsClose(
        firstImage: PhotoModel,
        secondImage: PhotoModel
    ): Boolean {
        // creationDate holds epoch milliseconds from getPhotoCreationTime, so 10000 means 10
        // seconds; photos whose EXIF time is missing or unparsable get 0 and so count as close to
        // each other.
        return abs(firstImage.creationDate - secondImage.creationDate) < 10000L
    }

    // Add creation time and image size
    fun addDataToPhotos(list: MutableList<PhotoModel>): MutableList<PhotoModel> {
        // Each photo is handled on its own: an exception leaves that photo's fields as they were,
        // and the loop goes on.
        for (photo in list) {
            try {
                photo.creationDate = getPhotoCreationTime(File(photo.path))
                photo.imageSize = getPhotoSize(File(photo.path))
            } catch (ignored: Exception) {
            }
        }
        return list
    }

    @SuppressLint("SimpleDateFormat")
    private val simpleDateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)

    private fun getPhotoCreationTime(photo: File): Long {
        try {
            val exif = ExifInterface(photo.absolutePath)
            val metaDate = exif.getAttribute(ExifInterface.TAG_DATETIME)
            try {
                // A missing tag gives null here; parse then throws, the outer catch handles it,
                // and 0 is returned.
                return simpleDateFormat.parse(metaDate).time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0L
    }

    private fun getPhotoSize(photo: File): Long {
        return photo.length()
    }

    // Groups photos whose creation time is close to the photo or to an already matched one
    fun getSimilarPhotosListByDate(
        photo: PhotoModel,
        others: MutableList<PhotoModel>
    ): Set<PhotoModel> {
        val similarPhotos = HashSet<PhotoModel>()

        if (photo.path == null) return similarPhotos

        val photoPath = photo.path
        others.forEach { comparePhoto ->

            if (comparePhoto.path == photo.path || comparePhoto.path == null) return@forEach

            val comparePhotoPath = comparePhoto.path

            // The reference set is rebuilt for each candidate so that photos accepted earlier in
            // this loop also act as anchors. With the photo at 0 s and others at 8 s then 16 s,
            // both join; if they are listed as 16 s then 8 s, the 16 s photo is rejected.
            val comparePhotos = HashSet<PhotoModel>().apply {
                add(photo)
                addAll(similarPhotos)
            }

            if (!comparePhotos.arePhotosValidForComparing(comparePhoto)) {
                Timber.d(
                    "Photos %s and %s are not valid for compare",
                    photoPath.takeLast(10),
                    comparePhotoPath.takeLast(10)
                )
            } else {
                similarPhotos.add(comparePhoto)
            }
        }
        // The starting photo is added only when something matched, so an empty set means no group.
        if (similarPhotos.isNotEmpty()) {
            similarPhotos.add(photo)
        }
        return similarPhotos
    }

    private fun HashSet<PhotoModel>.arePhotosValidForComparing(
        comparePhoto: PhotoModel
    ): Boolean {
        forEach { similarPhoto ->
            if (arePhotosCreationTimesIsClose(similarPhoto, comparePhoto)) return true
        }
        return false
    }

    fun mapImagesModelsToGroupingResult(
        duplicates: List<Set<BaseImageModel>>
    ): List<GroupingResult> {
        // Each input set yields one GroupingResult, in the same order. Entries without a path are
        // dropped, and every entry becomes a plain ImageModel whatever its subtype.
        if (duplicates.isEmpty()) return emptyList()
        val groupingResults = ArrayList<GroupingResult>(duplicates.size)

        for (imageSet in duplicates) {
            val images = ArrayList<ImageModel>(imageSet.size)
            imageSet.forEach { baseImage ->
                if (baseImage.path != null) {
                    images.add(ImageModel(baseImage.path, baseImage.imageSize, baseImage.creationDate))
                }
            }
            groupingResults.add(GroupingResult(images))
        }

        return groupingResults
    }

    // Walks up and down from the image position collecting images of the same file size,
    // stopping in each direction at the first image whose size lies beyond it
    fun getSimilarImagesList(
        image: ImageModel,
        allImages: List<ImageModel>
    ): Set<ImageModel> {
        val similarImages = HashSet<ImageModel>()

        if (image.path == null) return similarImages

        // indexOf uses equality, and the image must be in allImages, because the forward scan
        // reads allImages at this position first.
        val imagePosition = allImages.indexOf(image)
        val imagesCount = allImages.size

        var index = imagePosition
        if (index < imagesCount) {
            do {
                val compareImage = allImages[index++]
                if (compareImage.path == image.path || compareImage.path == null) {
                    continue
                }
                // compareFilesSize is negative when the candidate is larger, so in a list sorted
                // by ascending size nothing further up can be equal. For example, sizes 100, 200,
                // 200, 200, 300 with the image at index 2 collect indexes 3 and 1, and the scans
                // stop at 4 and 0.
                val compareResult = compareFilesSize(image.path, compareImage.path)
                if (compareResult == 0) {
                    similarImages.add(compareImage)
                } else if (compareResult < 0) {
                    break
                }
            } while (index < imagesCount)
        }

        index = imagePosition
        if (index >= 0) {
            do {
                val compareImage = allImages[index--]
                if (compareImage.path == image.path || compareImage.path == null)
                    continue
                val compareResult = compareFilesSize(image.path, compareImage.path)
                if (compareResult == 0) {
                    similarImages.add(compareImage)
                } else if (compareResult > 0) {
                    break
                }
            } while (index >= 0)
        }

        if (similarImages.isNotEmpty()) {
            similarImages.add(image)
        }

        return similarImages
    }
}
