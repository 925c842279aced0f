package com.rennobex.parrotaudiosuite.bluetooth;

/**
 * A queued headset request: the API path and its arguments (null when there are none).
 */
public class Request {

    private final String path;
    private final String data;

    public Request(String path, String data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public String getData() {
        return data;
    }
}
