package com.belnovel.mobile.shealth

/** A Samsung Health history that the app keeps in sync with the Session. */
data class SHealthSubscription(val historicalSet: SHealthHistoricalSet) {

    enum class SHealthHistoricalSet(val dataType: String) {
        ROUTINE(SHealthManager.STEPS),
        FITNESS(SHealthManager.EXERCISE)
    }
}
