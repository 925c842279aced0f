package com.facebook;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3.x Response (see Session): the user a request answered with,
 * or its error.
 */
public class Response {
    private final GraphUser user;
    private final FacebookRequestError error;

    Response(GraphUser user, FacebookRequestError error) {
        this.user = user;
        this.error = error;
    }

    GraphUser getUser() {
        return user;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
