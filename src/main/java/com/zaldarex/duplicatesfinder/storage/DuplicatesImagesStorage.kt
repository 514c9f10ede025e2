/*
 * Stores the duplicate groups as one JSON string in a private preferences file. The setter
 * serialises the whole list with Gson and queues the write, and every getter call parses the
 * stored text again.
 */
package com.zaldarex.duplicatesfinder.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult

class DuplicatesImagesStorage(private val context: Context) {

    companion object {
        private const val STORAGE_NAME_PHOTOS = "photos"
        private const val KEY_GROUP_FILES = "group_files"
    }

    private val gson = Gson()
    /**
     * Lazy, so the preferences file is first opened when groupingResult is read or written.
     */
    private val photosPrefs: SharedPreferences by lazy {
        getSharedPreferences(STORAGE_NAME_PHOTOS)
    }

    private fun getSharedPreferences(prefsName: String): SharedPreferences {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    var groupingResult: List<GroupingResult>?
        get() {
            val json = photosPrefs.getString(KEY_GROUP_FILES, "")!!
            return gson.fromJson(json)
        }
        set(groupingResults) =
            photosPrefs.edit().putString(
                KEY_GROUP_FILES, gson.toJson(groupingResults)
            ).apply()

    /**
     * The anonymous TypeToken subclass keeps the full generic type, here List<GroupingResult>, so
     * Gson builds typed elements rather than plain maps.
     */
    inline fun <reified T> Gson.fromJson(json: String): T =
        this.fromJson(json, object : TypeToken<T>() {}.type)
}
