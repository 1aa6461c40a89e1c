package com.belnovel.mobile.aggregator.fit

import com.belnovel.mobile.aggregator.AggregatorException
import com.google.android.gms.common.api.Status

/** Google Fit answered with a failed status. */
class FitAggregatorException(val status: Status, cause: Throwable? = null) :
    AggregatorException("Google Fit answered ${status.statusCode} ${status.statusMessage ?: ""}".trim(), cause = cause)
