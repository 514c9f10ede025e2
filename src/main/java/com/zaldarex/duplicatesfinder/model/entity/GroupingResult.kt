/*
 * Gson-named wrapper around one list of duplicate image models.
 */
package com.zaldarex.duplicatesfinder.model.entity

import com.google.gson.annotations.SerializedName

data class GroupingResult(@SerializedName("duplicates_images") val duplicates: List<ImageModel>)
