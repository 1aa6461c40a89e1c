package com.belnovel.mobile.ble

/** A ChoiceMMed device answered its crypto check with other bytes than expected. */
class ChoiceMMedCryptoFailedException(message: String, val bytes: ByteArray) : Exception(message)
