/*
 * Sound effect settings (an on/off flag, a room size name and an angle) exchanged through a
 * DataMap. There are only getters, so a change means building a new instance, either from fields
 * or from a map filled by putToDataMap.
 */
package com.renrinix.zik2.xmlparser;

import com.google.android.gms.wearable.DataMap;

public class SoundEffect {

    boolean enabled;
    String roomSize;
    int angle;

    public SoundEffect(boolean enabled, String roomSize, int angle) {
        this.enabled = enabled;
        this.roomSize = roomSize;
        this.angle = angle;
    }

    /**
     * roomSize is null if the map lacks that key.
     */
    public SoundEffect(DataMap dataMap) {
        this(dataMap.getBoolean("enabled"), dataMap.getString("roomSize"), dataMap.getInt("angle"));

    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getRoomSize() {
        return roomSize;
    }

    public int getAngle() {
        return angle;
    }

    public DataMap putToDataMap(DataMap dataMap) {
            dataMap.putBoolean("enabled", enabled);
            dataMap.putString("roomSize", roomSize);
            dataMap.putInt("angle", angle);

        return dataMap;
    }
}
