/*
 * Loads a URL into an ImageView with Picasso, showing ic_no_preview if the load fails. A null or
 * empty URL, or a null view, leaves the view unchanged. The second variant uses a Picasso instance
 * supplied by the caller.
 */
package com.selbevan.belnovel_package.utils

import android.widget.ImageView

import com.selbevan.belnovel_package.R
import com.squareup.picasso.Picasso

/**
 * The purpose of this class is to load image from url
 */
object ImageLoaderUtils {
    private const val DEFAULT_IMAGE = -1
    const val TAG = "ImageLoaderUtils"

    fun loadImage(url: String?, imageView: ImageView?) {
        if (url != null && !url.isEmpty() && imageView != null) {
            Picasso.get().load(url).error(R.drawable.ic_no_preview).into(imageView)
        }
    }

    fun loadImageInViewHolder(url: String?, imageView: ImageView?, picasso: Picasso) {
        if (url != null && !url.isEmpty() && imageView != null) {
            picasso.load(url).error(R.drawable.ic_no_preview).into(imageView)
        }
    }
}
