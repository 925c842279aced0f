package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x FacebookAuthorizationException (see Session).
 */
public class FacebookAuthorizationException extends RuntimeException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
