/*
 * Plain holder for an embedded flag and a list of notify path strings; the setter stores the list
 * reference as given, without copying.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

import java.util.List;

public class Notify {

    boolean embedded;

    List<String> pathNotify;

    public List<String> getPathNotify() {
        return pathNotify;
    }

    public void setPathNotify(List<String> pathNotify) {
        this.pathNotify = pathNotify;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

}
