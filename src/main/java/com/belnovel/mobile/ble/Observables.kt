package com.belnovel.mobile.ble

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Completes the outer stream as soon as any emitted inner stream completes
 * Note: we use a PublishSubject here. However - this is ONLY SAFE IF THE MAPPING FUNCTION DOESN'T CALL ONCOMPLETE OR ONERROR ITSELF
 */
internal fun <T>Observable<Observable<T>>.completeOnChildCompletion() : Observable<Observable<T>> {
    // One subject per call. Its element type is never used, because only its completion matters:
    // the first inner stream to complete ends the outer stream through takeUntil.
    val subject = PublishSubject.create<ByteArray>()

    return this
            .map { it
                    .doOnComplete { subject.onComplete() }
            }
            .takeUntil(subject)
}

/**
 * Maps each item with [transform], skipping items for which [transform] returns null
 */
internal inline fun <T, S>Observable<T>.mapNotNull(crossinline transform : (T) -> S?) : Observable<S> {
    return this
            .flatMap {
                // Null results become an empty inner stream, so they are skipped without ending
                // the stream. Each inner stream emits at once, so order is kept.
                val mapped = transform(it)
                if (mapped != null) {
                    Observable.just(mapped)
                }
                else {
                    Observable.empty<S>()
                }
            }
}
