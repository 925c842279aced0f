/*
 * Mutable noise-control setting (type, value, auto flag) that converts to and from a Wearable
 * DataMap. The keys are "type", "value" and "auto_nc", and the DataMap constructor and
 * putToDataMap use the same keys.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

import com.google.android.gms.wearable.DataMap;

public class NoiseControlState {

    String type;

    int value;

    boolean autoNc;

    public NoiseControlState() {
        // The default is an empty type, value 0 and auto off.
        this("", 0, false);
    }

    public NoiseControlState(final String type, final int value, final boolean autoNc) {

        this.type = type;

        this.value = value;

        this.autoNc = autoNc;
    }

    /**
     * Reads the same three keys that putToDataMap writes, so a map written by one instance
     * rebuilds an equal one.
     */
    public NoiseControlState(final DataMap dataMap) {
        this(dataMap.getString("type"), dataMap.getInt("value"), dataMap.getBoolean("auto_nc"));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Writes into the given map and returns that same map, so calls can be chained.
     */
    public DataMap putToDataMap(final DataMap dataMap) {
        dataMap.putString("type", type);
        dataMap.putInt("value", value);
        dataMap.putBoolean("auto_nc", autoNc);
        return dataMap;
    }

    public boolean isAutoNc() {
        return autoNc;
    }

    public void setAutoNc(boolean autoNc) {
        this.autoNc = autoNc;
    }
}
