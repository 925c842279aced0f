package com.rennobex.parrotaudiosuite.xmlparser;

/**
 * Header of a headset answer: its state (-1 when absent), path and error flag.
 */
public class MesState {

    int state;

    String path;

    boolean error;

    public MesState(final int state, final String path, final boolean error) {
        this.state = state;
        this.path = path;
        this.error = error;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isError() {
        return error;
    }
}
