/*
 * Holds a noise-control setting as a type string, an integer value and an auto flag, and converts
 * it to and from a Wearable DataMap. The DataMap constructor and putToDataMap use the same three
 * keys, so a map written by one reads back intact in the other.
 */
package com.renrinix.zik2.xmlparser;

import com.google.android.gms.wearable.DataMap;

public class ANCandAOC {
    String type;
    int value;
    boolean autoNc;

    /**
     * Defaults are an empty type, value 0 and auto off.
     */
    public ANCandAOC() {
        this("", 0, false);
    }

    public ANCandAOC(String type, int value, boolean autoNc) {
        this.type = type;
        this.value = value;
        this.autoNc = autoNc;
    }

    /**
     * Missing keys give DataMap defaults: null type, 0 value, false auto_nc.
     */
    public ANCandAOC(DataMap dataMap) {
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
     * Writes into the caller's map and returns it, replacing any entries under these keys.
     */
    public DataMap putToDataMap(DataMap dataMap) {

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
