package com.selbevan.belnovel_package.utils

/**
 * The purpose of this class is to have the key for fetch and store data
 */
object IntentKey {

    const val PERIPHERAL = "peripheral"

    const val LISTENER = "listener"

    const val PERIPHERAL_TYPE = "peripheral_type"

    const val PERIPHERAL_LIST = "peripheral_list"

    const val PAST_PERIPHERAL_LIST = "past_peripheral_list"

    const val IS_FROM_GUIDED_DASHBOARD = "fromGuidedSession"

    const val IS_FROM_MANAGED_DEVICES = "fromManagedDevice"

    const val IS_PAIRING = "isPairing"

    const val RECORD = "record"
    const val PERIPHERAL_JSON = "peripheral_json"
    const val PERIPHERAL_IMAGE = "image"
    const val UNIT_PREFERENCE = "unitPreference"
    /**
     * The value is the key as stored and passed, so changing its spelling breaks reading data
     * saved under it.
     */
    const val BLOOD_SUGAR_PREFERENCE = "bloodGlucosPreference"

}
