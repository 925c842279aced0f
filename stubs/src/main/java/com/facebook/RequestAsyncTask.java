package com.facebook;

import android.os.AsyncTask;

/**
 * Stand-in for the Facebook SDK 3.x RequestAsyncTask (see Session): runs a Request in the
 * background and calls its callback on the main thread unless cancelled.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request request;

    RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.execute();
    }

    @Override
    protected void onPostExecute(Response response) {
        request.complete(response);
    }
}
