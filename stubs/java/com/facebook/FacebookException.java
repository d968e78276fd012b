/*
 * Stand-in for the Facebook SDK's FacebookException (a sign-in service that is replaced by a
 * local stand-in here).
 */
package com.facebook;

/**
 * An error of the Facebook SDK.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
