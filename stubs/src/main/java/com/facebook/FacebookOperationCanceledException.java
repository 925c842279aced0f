package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException (see Session): a login
 * with no account set ends with it.
 */
public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
