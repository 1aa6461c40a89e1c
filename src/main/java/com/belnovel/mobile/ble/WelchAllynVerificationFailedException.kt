package com.belnovel.mobile.ble

/** A Welch Allyn device dropped the connection instead of verifying the pairing. */
class WelchAllynVerificationFailedException : Exception("Welch Allyn verification failed")
