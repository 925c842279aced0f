package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Facebook SDK 3.x Session (the sign-in service can't be had here). Opening a
 * session signs in the account that the system property "facebook.account" names, and calls the
 * request's callback at once; with no account set, the login calls back cancelled.
 */
public class Session {
    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String account;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    String getAccount() {
        return account;
    }

    public void openForRead(OpenRequest request) {
        account = System.getProperty("facebook.account", "");
        Exception exception = null;
        if (account.isEmpty()) {
            state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new FacebookOperationCanceledException("Log in cancelled");
        } else {
            state = SessionState.OPENED;
        }
        if (request.callback != null) {
            request.callback.call(this, state, exception);
        }
    }

    /** No login activity is started, so no result is this session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        account = null;
        state = SessionState.CLOSED;
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
