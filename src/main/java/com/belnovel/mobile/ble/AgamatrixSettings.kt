package com.belnovel.mobile.ble

/** The meter's date, time and unit settings, as its three custom characteristics hold them. */
class AgamatrixSettings(val date: ByteArray, val time: ByteArray, val unit: ByteArray)
