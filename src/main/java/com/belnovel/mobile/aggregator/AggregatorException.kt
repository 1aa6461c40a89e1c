package com.belnovel.mobile.aggregator

/** An error of a health data aggregator (Google Fit, Samsung Health), told to AggregatorListener. */
open class AggregatorException(
    message: String? = null,
    val exception: Exception? = null,
    cause: Throwable? = exception
) : Exception(message ?: cause?.message, cause)
