/*
 * One progress step: the total count, the current position, or the final groups.
 */
package com.zaldarex.duplicatesfinder.model.entity

data class CompareProgress(val totalImages: Int,val currentImage:Int?, val result: List<Set<BaseImageModel>>?)
