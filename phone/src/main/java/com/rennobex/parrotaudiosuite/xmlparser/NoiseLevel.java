/*
 * Pair of internal and external noise levels with a round trip to a Wearable DataMap under the
 * keys "internalLevel" and "externalLevel". The no-argument constructor starts both at 0.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

import com.google.android.gms.wearable.DataMap;

public class NoiseLevel {

    int internalLevel;

    int externalLevel;

    public NoiseLevel() {
        this.internalLevel = 0;
        this.externalLevel = 0;
    }

    public NoiseLevel(final int internalLevel, final int externalLevel) {
        this.internalLevel = internalLevel;
        this.externalLevel = externalLevel;
    }

    /**
     * Uses the same two keys that putToDataMap writes.
     */
    public NoiseLevel(final DataMap dataMap) {
        this(dataMap.getInt("internalLevel"), dataMap.getInt("externalLevel"));
    }

    public int getInternalLevel() {
        return internalLevel;
    }

    public void setInternalLevel(int internalLevel) {
        this.internalLevel = internalLevel;
    }

    public int getExternalLevel() {
        return externalLevel;
    }

    public void setExternalLevel(int externalLevel) {
        this.externalLevel = externalLevel;
    }

    /**
     * Adds both ints to the passed map and returns that same map, so calls can be chained.
     */
    public DataMap putToDataMap(final DataMap dataMap) {
        dataMap.putInt("internalLevel", internalLevel);
        dataMap.putInt("externalLevel", externalLevel);
        return dataMap;
    }
}
