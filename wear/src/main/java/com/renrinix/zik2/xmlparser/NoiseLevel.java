/*
 * Pairs an internal and an external noise level and moves them through a Wearable DataMap under
 * the keys internalLevel and externalLevel. Both levels default to zero, and the DataMap
 * constructor reads back exactly what putToDataMap writes.
 */
package com.renrinix.zik2.xmlparser;

import com.google.android.gms.wearable.DataMap;

public class NoiseLevel {

    int internalLevel = 0;
    int externalLevel = 0;

    public NoiseLevel() {
    }

    public NoiseLevel(int internalLevel, int externalLevel) {
        this.internalLevel = internalLevel;
        this.externalLevel = externalLevel;
    }

    public NoiseLevel(DataMap dataMap) {
       // A missing key reads as 0, the same as the no-argument constructor.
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
     * Adds both levels to the given map and returns that same map.
     */
    public DataMap putToDataMap(DataMap dataMap) {
            dataMap.putInt("internalLevel", internalLevel);
            dataMap.putInt("externalLevel", externalLevel);

        return dataMap;
    }
}
