/*
 * Lists the kinds of end a Bluetooth operation can fail with, each tied to a string resource id;
 * BluetoothController.toBluetoothException picks among them when it maps failures.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.StringRes;

import com.belnovel.mobile.BelnovelMobile;

/** What went wrong in a Bluetooth operation; getMessage() gives its text from the ble strings. */
public enum BluetoothError {
    APIErrorCodeInvalidRecordType(R.string.APIErrorCodeInvalidRecordType),
    APIErrorCodeInvalidRecords(R.string.APIErrorCodeInvalidRecords),
    APIErrorCodeMismatchedRecordTypes(R.string.APIErrorCodeMismatchedRecordTypes),
    APIErrorCodeMissingRecord(R.string.APIErrorCodeMissingRecord),
    APIErrorCodeMissingRecordID(R.string.APIErrorCodeMissingRecordID),
    BluetoothTurnedOff(R.string.BluetoothTurnedOff),
    CommunicationFailure(R.string.CommunicationFailure),
    ConnectionFailure(R.string.ConnectionFailure),
    ConnectionTimeout(R.string.ConnectionTimeout),
    Duplicate(R.string.Duplicate),
    InvalidPermissions(R.string.InvalidPermissions),
    NoReading(R.string.NoReading),
    NoUser(R.string.NoUser),
    PairingFailure(R.string.PairingFailure),
    ReadingTimeout(R.string.ReadingTimeout),
    BelnovelErrorInvalidPin(R.string.BelnovelErrorInvalidPin),
    BelnovelErrorNone(R.string.BelnovelErrorNone),
    BelnovelErrorUnknown(R.string.BelnovelErrorUnknown),
    /**
     * These three constants use resource names that differ from their own names.
     */
    Cancelled(R.string.error_code_cancelled),
    InvalidLicense(R.string.invalid_license),
    LocationOff(R.string.location_off);

    /**
     * Only the resource id is stored; the text is looked up each time getMessage is called.
     */
    @StringRes
    private final int message;

    BluetoothError(@StringRes int message) {
        this.message = message;
    }

    /**
     * Reads the string through the application context from BelnovelMobile, so that context must
     * be available when this is called.
     */
    public String getMessage() {
        return BelnovelMobile.getApplicationContext().getString(message);
    }
}
