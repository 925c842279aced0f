/*
 * Converts between four sound room names and integer indexes in two opposite orders. switchInt and
 * switchString share one order, from concert 0 up to silent 3, and switchZikInt uses the reverse,
 * from silent 0 up to concert 3. An unknown name yields 0 from either int method, and an unknown
 * index yields null from switchString. A null name throws NullPointerException from the string
 * switch.
 */
package com.rennobex.parrotaudiosuite.constants;

public final class SoundRooms {
    public final static String SILENT = "silent";
    public final static String LIVING = "living";
    public final static String JAZZ = "jazz";
    public final static String CONCERT = "concert";

    public final static int SILENT_INDEX = 3;
    public final static int LIVING_INDEX = 2;
    public final static int JAZZ_INDEX = 1;
    public final static int CONCERT_INDEX = 0;

    private SoundRooms() {
    }

    /**
     * An unknown name falls through every case and returns 0, the same value as concert.
     */
    public static int switchInt(String number) {
        int returnParam = 0;
        switch (number) {
            case SILENT:
                returnParam = SILENT_INDEX;
                break;
            case LIVING:
                returnParam = LIVING_INDEX;
                break;
            case JAZZ:
                returnParam = JAZZ_INDEX;
                break;
            case CONCERT:
                returnParam = CONCERT_INDEX;
                break;
        }
        return returnParam;
    }

    /**
     * This uses the reverse of switchInt's order, and switchString does not invert it:
     * switchZikInt("jazz") is 2, but switchString(2) gives "living". An unknown name returns 0,
     * the same value as silent.
     */
    public static int switchZikInt(String number) {
        int returnParam = 0;
        switch (number) {
            case SILENT:
                returnParam = 0;
                break;
            case LIVING:
                returnParam = 1;
                break;
            case JAZZ:
                returnParam = 2;
                break;
            case CONCERT:
                returnParam = 3;
                break;
        }
        return returnParam;
    }

    /**
     * This is the inverse of switchInt only; any index outside 0 to 3 leaves the null default.
     */
    public static String switchString(int string) {
        String returnParam = null;
        switch (string) {
            case SILENT_INDEX:
                returnParam = SILENT;
                break;
            case LIVING_INDEX:
                returnParam = LIVING;
                break;
            case JAZZ_INDEX:
                returnParam = JAZZ;
                break;
            case CONCERT_INDEX:
                returnParam = CONCERT;
                break;
        }

        return returnParam;
    }

}
