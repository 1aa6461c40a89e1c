package com.belnovel.mobile.auth;

/** Thrown where the SDK's licence does not grant a feature that is called. */
public class PackageAccessException extends RuntimeException {

    public PackageAccessException(String message) {
        super(message);
    }
}
