package com.rennobex.parrotaudiosuite.xmlparser;

/**
 * The headset's preset action counter, and the headset id of the preset an answer is about (0
 * when the answer names none).
 */
public class PresetCounter {

    int id;

    int counter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
