/*
 * Top-level helpers for the duplicate search. They prune image lists in place, compare two files
 * by modification time or by size given their paths, and look up or merge images within the groups
 * already found. Lists passed in are changed, and the same list objects are returned.
 */
package com.zaldarex.duplicatesfinder.util

import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel
import java.io.File
import kotlin.math.abs
import org.joda.time.DateTime
import org.joda.time.Seconds

// Clear nonexistent images
fun <T : BaseImageModel> removeNonexistentImages(images: MutableList<T>): MutableList<T> {
    val iterator = images.iterator()
    while (iterator.hasNext()) {
        val image = iterator.next()
        // Existence is checked on disk at call time, so an entry whose file was deleted since it
        // was listed is dropped.
        if(!File(image.path).exists()) {
            iterator.remove()
        }
    }
    return images
}

// Exclude camera photos from the images list
fun removeCameraPhotosFromImages(
    images: MutableList<ImageModel>,
    photos: List<PhotoModel>
): MutableList<ImageModel> {
    val imagesIterator = images.iterator()
    while (imagesIterator.hasNext()) {
        val image = imagesIterator.next()

        // Matching is by exact path string, with one scan of photos per image; an image leaves the
        // list at the first photo that has its path.
        for (photo in photos) {
            if (photo.path == image.path) {
                imagesIterator.remove()
                break
            }
        }
    }
    return images
}

// Compare file modified date. Close means less than 10 seconds apart
fun areFilesModifiedDatesIsClose(
    firstImagePath: String,
    secondImagePath: String
): Boolean {
    val firstImageModifiedDate =
        getFileModifiedDate(firstImagePath)
    val secondImageModifiedDate =
        getFileModifiedDate(secondImagePath)
    // Seconds.secondsBetween counts whole seconds, so the test means fewer than 10 of them: files
    // 9.8 s apart give 9 and pass, while files 10.3 s apart give 10 and fail. A missing file
    // reports lastModified 0.
    return abs(
        Seconds.secondsBetween(
            firstImageModifiedDate,
            secondImageModifiedDate
        ).seconds
    ) * 1000L < 10000L
}

private fun getFileModifiedDate(filePath: String): DateTime {
    val file = File(filePath)
    return DateTime(file.lastModified())
}

// Compare files by size
fun compareFilesSize(firstImagePath: String, secondImagePath: String): Int {
    val firstImageSize =
        getFilesSize(firstImagePath)
    val secondImageSize =
        getFilesSize(secondImagePath)

    return firstImageSize.compareTo(secondImageSize)
}

private fun getFilesSize(filePath: String): Long {
    val file = File(filePath)
    return if (file.exists()) {
        file.length()
    } else {
        // A missing file counts as size 0, so two missing files compare equal.
        0
    }
}

// Checks whether the image is already in one of the result sets
fun isImageAlreadyCompared(
    result: List<Set<BaseImageModel>>,
    image: BaseImageModel
): Boolean {
    result.forEach { resultSet ->
        resultSet.forEach { baseImage ->
            if (baseImage == image) return true
        }
    }
    return false
}

// If a group shares an image with matches, merges matches into that group
fun <T : BaseImageModel> isGroupAlreadyExists(searchResult: List<MutableSet<T>>, matches: Set<T>): Boolean
{
    searchResult.forEach { resultSet ->
        resultSet.forEach { baseImage ->
            for (image in matches) {
                // Only the first group that shares an image gets the matches added, and that group
                // is changed in place.
                if(image == baseImage) {
                    resultSet.addAll(matches)
                    return true
                }
            }
        }
    }
    return false
}

// Sort by size
fun sortImagesBySize(images: MutableList<ImageModel>): MutableList<ImageModel> {
    images.sortWith(
        ImageSizeComparator()
    )
    return images
}
