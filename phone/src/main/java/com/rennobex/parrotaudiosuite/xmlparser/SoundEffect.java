/*
 * Sound-effect setting (enabled flag, room size string, angle) read from and written to a Wearable
 * DataMap under the keys "enabled", "roomSize" and "angle". It has getters but no setters.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

import com.google.android.gms.wearable.DataMap;

public class SoundEffect {

    boolean enabled;

    String roomSize;

    int angle;

    public SoundEffect(final boolean enabled, final String roomSize, final int angle) {
        this.enabled = enabled;

        this.roomSize = roomSize;

        this.angle = angle;
    }

    public SoundEffect(final DataMap dataMap) {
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

    /**
     * Writes the three keys that the DataMap constructor reads, and returns the same map.
     */
    public DataMap putToDataMap(final DataMap dataMap) {
        dataMap.putBoolean("enabled", enabled);
        dataMap.putString("roomSize", roomSize);
        dataMap.putInt("angle", angle);
        return dataMap;
    }
}
