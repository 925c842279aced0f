package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3.x GraphUser (see com.facebook.Session): the properties the
 * "me" request answered with.
 */
public class GraphUser {
    private final Map<String, Object> properties;

    public GraphUser(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
