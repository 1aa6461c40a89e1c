package com.belnovel.mobile;

/** A record was submitted without a signed-in user, or for the default user. */
public class InvalidUserException extends Exception {

    public InvalidUserException(String message) {
        super(message);
    }
}
