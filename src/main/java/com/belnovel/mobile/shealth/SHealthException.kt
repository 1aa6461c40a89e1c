/*
 * Carries an SHealthError whose text becomes the message of the aggregator exception it extends.
 */
package com.belnovel.mobile.shealth

import com.belnovel.mobile.aggregator.AggregatorException

enum class SHealthError(val message: String) {
    INVALID_PERMISSION("The user has not granted access to the Samsung Health data")
}

class SHealthException(val error: SHealthError) : AggregatorException(error.message)
