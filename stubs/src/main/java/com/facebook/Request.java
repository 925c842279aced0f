package com.facebook;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3.x Request (see Session): the "me" request answers with the
 * signed-in account as the user's e-mail, or with an error when the session is not open.
 */
public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public RequestAsyncTask executeAsync() {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("Session is not open"));
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("email", session.getAccount());
        return new Response(new GraphUser(properties), null);
    }

    void complete(Response response) {
        if (callback != null) {
            callback.onCompleted(response.getUser(), response);
        }
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
