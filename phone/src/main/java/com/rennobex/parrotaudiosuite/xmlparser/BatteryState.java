/*
 * Mutable holder for a battery reading: a state string, a percentage and a time-left value, each
 * with a getter and a setter.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

public class BatteryState {

    // 0-100%
    int percent;
    int timeleft;
    String state;

    /**
     * Arguments come in the order state, percent, timeleft, which differs from the field order.
     */
    public BatteryState(String state, int percent, int timeleft) {
        this.percent = percent;
        this.timeleft = timeleft;
        this.state = state;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getTimeleft() {
        return timeleft;
    }

    public void setTimeleft(int timeleft) {
        this.timeleft = timeleft;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
