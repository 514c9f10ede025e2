/*
 * Keeps one process-wide ImageInteractor, wired to an image repository and a duplicates-image
 * storage over the application context. create must run before getImageInteractor, whose !!
 * otherwise throws NullPointerException.
 */
package dupes.core.app

import android.content.Context
import com.zaldarex.duplicatesfinder.model.interactor.ImageInteractor
import com.zaldarex.duplicatesfinder.model.repository.ImageRepository
import com.zaldarex.duplicatesfinder.storage.DuplicatesImagesStorage

/**
 * Holds the duplicate finder's engine, built on the application context by create.
 */
class AppComponent private constructor(context: Context) {

    private val imageInteractor = ImageInteractor(ImageRepository(context), DuplicatesImagesStorage(context))

    companion object {
        // Each create call replaces this, so getImageInteractor returns the engine of the latest
        // component.
        private var instance: AppComponent? = null

        fun create(context: Context): AppComponent =
            AppComponent(context.applicationContext).also { instance = it }

        fun getImageInteractor(): ImageInteractor = instance!!.imageInteractor
    }
}
