/*
 * Loads device images and camera photos, groups similar ones and reports progress as a stream.
 * compare zips the two loaded lists into one wrapper, removing camera photos from the general
 * list. compareImages then emits one progress item per image, photos first and then the rest,
 * followed by one final item carrying all groups before it completes. A loading error is logged
 * and replaced by an empty list, so a failed query gives fewer images rather than an error.
 * mapImages turns the groups into GroupingResult values and caches them in storage, which
 * getPhotoDuplicates reads and cleanStorage resets.
 */
package com.zaldarex.duplicatesfinder.model.interactor

import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.CompareProgress
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel
import com.zaldarex.duplicatesfinder.model.repository.ImageRepository
import com.zaldarex.duplicatesfinder.storage.DuplicatesImagesStorage
import com.zaldarex.duplicatesfinder.util.ImageUtil
import com.zaldarex.duplicatesfinder.util.isGroupAlreadyExists
import com.zaldarex.duplicatesfinder.util.isImageAlreadyCompared
import com.zaldarex.duplicatesfinder.util.removeCameraPhotosFromImages
import com.zaldarex.duplicatesfinder.util.removeNonexistentImages
import com.zaldarex.duplicatesfinder.util.sortImagesBySize

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.internal.operators.single.SingleFromCallable

import timber.log.Timber

class ImageInteractor(
    val imageRepository: ImageRepository,
    val duplicatesImagesStorage: DuplicatesImagesStorage
) {

    fun compare(): Observable<CompareProgress> {
        // Nothing is queried or compared until the returned Observable is subscribed, because each
        // step is deferred in a callable.
        return getImagesDataWrapper()
            .flatMapObservable { compareImages(it) }
    }

    private fun getImagesDataWrapper(): Single<ImagesDataWrapper> {
        // zipWith waits for both Singles, and since each one falls back to an empty list, the zip
        // does not fail on a repository error.
        return getImages()
            .zipWith(
                getCameraImages(),
                BiFunction<MutableList<ImageModel>, MutableList<PhotoModel>, ImagesDataWrapper> { allImages, cameraImages ->
                    ImagesDataWrapper(removeCameraPhotosFromImages(allImages, cameraImages), cameraImages)
                })
    }

    /**
     * Images are filtered for existence before they are sorted by size.
     */
    private fun getImages(): Single<MutableList<ImageModel>> =
        SingleFromCallable { removeNonexistentImages(imageRepository.getAllImages()) }
        .map { sortImagesBySize(it) }
        .onErrorResumeNext { err ->
            Timber.e(err)
            // Any failure, from the repository or from the sort, becomes an empty list.
            SingleFromCallable { ArrayList<ImageModel>() }
        }

    private fun getCameraImages(): Single<MutableList<PhotoModel>> =
        SingleFromCallable { removeNonexistentImages(imageRepository.getCameraImages()) }
        .map { ImageUtil.addDataToPhotos(it) }
        .onErrorResumeNext { err ->
            Timber.e(err)
            SingleFromCallable { ArrayList<PhotoModel>() }
        }

    private fun compareImages(dataWrapper: ImagesDataWrapper): Observable<CompareProgress> {
        return Observable.create { progressEmitter ->
            val allImages = dataWrapper.allImages
            val photos = dataWrapper.photos
            // This total is the denominator of every progress item; for example, 3 photos and 5
            // other images give 8.
            val imagesOnDeviceCount = allImages.size + photos.size

            val searchResult = mutableListOf<Set<BaseImageModel>>()

            // Photos run first, so their positions are 1 to photos.size and the image positions
            // continue from there.
            searchResult.addAll(comparePhotos(progressEmitter, imagesOnDeviceCount, photos))
            searchResult.addAll(compareImages(progressEmitter, imagesOnDeviceCount, allImages))

            // The final item has a null currentImage and a non-null result, while progress items
            // have the reverse, and that is how a subscriber tells them apart.
            progressEmitter.onNext(
                CompareProgress(
                    imagesOnDeviceCount,
                    null,
                    searchResult
                )
            )
            // The whole scan runs synchronously on whatever thread subscribes.
            progressEmitter.onComplete()
        }
    }

    private fun comparePhotos(
        progressEmitter: ObservableEmitter<CompareProgress>,
        imagesOnDeviceCount: Int,
        photos: MutableList<PhotoModel>
    ): Collection<Set<BaseImageModel>> {
        val photosSearchResult = mutableListOf<MutableSet<BaseImageModel>>()

        // An empty photo list produces no groups and no progress items.
        if (photos.isEmpty()) {
            return photosSearchResult
        }

        photos.forEach { photo ->
            val currentImage = photos.indexOf(photo) + 1
            progressEmitter.onNext(CompareProgress(imagesOnDeviceCount, currentImage, null))

            // Progress is emitted before the skip checks, so the position advances by one for
            // every photo, including skipped ones.
            if (isImageAlreadyCompared(photosSearchResult, photo)) {
                Timber.w("Photo has been already checked")
                // return@forEach acts as continue for this photo.
                return@forEach
            }

            Timber.d("Comparing photo: ${photo.path} with others")

            val simPhotos = ImageUtil.getSimilarPhotosListByDate(photo, photos)

            if (simPhotos.isEmpty()) {
                return@forEach
            }

            // A new group is added only when isGroupAlreadyExists reports false for the collected
            // groups.
            if (isGroupAlreadyExists(photosSearchResult, simPhotos)) {
                Timber.w("Photo has been added to it's existed group")
                return@forEach
            }

            // Copying into a set collapses repeated entries of the same photo object.
            photosSearchResult.add(simPhotos.toMutableSet())
        }

        return photosSearchResult
    }

    private fun compareImages(
        progressEmitter: ObservableEmitter<CompareProgress>,
        imagesOnDeviceCount: Int,
        allImages: MutableList<ImageModel>
    ): Collection<Set<ImageModel>> {
        val imagesSearchResult = mutableListOf<Set<ImageModel>>()
        allImages.forEach { image ->
            val currentImage = imagesOnDeviceCount - allImages.size + allImages.indexOf(image) + 1
            progressEmitter.onNext(CompareProgress(imagesOnDeviceCount, currentImage, null))

            if (isImageAlreadyCompared(imagesSearchResult, image)) {
                Timber.w("Image has been already checked")
                return@forEach
            }

            Timber.d("Comparing image: ${image.path} with others")
            val similarImagesList = ImageUtil.getSimilarImagesList(image, allImages)
            // Unlike the photo pass, no existing-group check is made before adding.
            if (similarImagesList.isEmpty()) return@forEach
            imagesSearchResult.add(similarImagesList)
        }

        return imagesSearchResult
    }

    fun mapImages(duplicates: List<Set<BaseImageModel>>): Single<List<GroupingResult>> {
        return SingleFromCallable {
                // The mapping runs on subscribe, and the result reaches the storage only through
                // doOnSuccess, so a failed mapping leaves the cached value unchanged.
                ImageUtil.mapImagesModelsToGroupingResult(duplicates)
            }
            .doOnSuccess {
                duplicatesImagesStorage.groupingResult = it
            }
    }

    fun cleanStorage() {
        // Stores an empty list rather than null.
        duplicatesImagesStorage.groupingResult = emptyList()
    }

    fun getPhotoDuplicates(): List<GroupingResult>? {
        // Nullable as declared; callers must handle null as well as an empty list.
        return duplicatesImagesStorage.groupingResult
    }

    /**
     * Pairs the two filtered lists so they pass through zipWith as one value.
     */
    private data class ImagesDataWrapper(
        val allImages: MutableList<ImageModel>,
        val photos: MutableList<PhotoModel>
    )
}
