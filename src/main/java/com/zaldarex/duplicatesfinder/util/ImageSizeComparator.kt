/*
 * Compares two images by the sizes of the files at their paths, as read through compareFilesSize.
 */
package com.zaldarex.duplicatesfinder.util

import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel

/**
 * Orders images by their file size on disk, smallest first.
 */
class ImageSizeComparator : Comparator<BaseImageModel> {
    override fun compare(first: BaseImageModel, second: BaseImageModel): Int =
        compareFilesSize(first.path!!, second.path!!)
}
