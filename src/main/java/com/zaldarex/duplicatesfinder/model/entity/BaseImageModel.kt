/*
 * Serializable base holding an image's path, size and creation time.
 */
package com.zaldarex.duplicatesfinder.model.entity

import java.io.Serializable

abstract class BaseImageModel(val path: String? = null, var imageSize: Long = 0, var creationDate: Long = 0) : Serializable
