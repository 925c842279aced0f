package com.rennobex.parrotaudiosuite.bluetooth;

/**
 * One frame from the headset: [zzFirst u16][type][X][Y][zz u16][data]. zzFirst is the frame
 * length; Y above 1 means part X of a message in Y parts.
 */
public class InMessage {

    private int zzFirst;
    private byte type;
    private byte x;
    private byte y;
    private int zz;
    private byte[] data;

    public int getZzFirst() {
        return zzFirst;
    }

    public void setZzFirst(int zzFirst) {
        this.zzFirst = zzFirst;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getX() {
        return x;
    }

    public void setX(byte x) {
        this.x = x;
    }

    public byte getY() {
        return y;
    }

    public void setY(byte y) {
        this.y = y;
    }

    public void setZz(int zz) {
        this.zz = zz;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
