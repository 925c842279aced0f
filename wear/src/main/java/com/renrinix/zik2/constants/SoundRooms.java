/*
 * Maps the four sound room names to two numberings: the index constants below, and a separate Zik
 * numbering that runs in the reverse order. switchInt and switchString convert between names and
 * indexes, and switchZikInt gives the Zik number.
 */
package com.renrinix.zik2.constants;

/**
 * Constants for sound rooms.
 */
public final class SoundRooms {

    public static final String CONCERT = "concert";
    public static final String JAZZ = "jazz";
    public static final String LIVING = "living";
    public static final String SILENT = "silent";

    /**
     * Indexes run from concert 0 to silent 3, the reverse of switchZikInt.
     */
    public static final int CONCERT_INDEX = 0;
    public static final int JAZZ_INDEX = 1;
    public static final int LIVING_INDEX = 2;
    public static final int SILENT_INDEX = 3;

    private SoundRooms() {
    }

    /**
     * An unknown name shares CONCERT's default and returns 0. A null name throws
     * NullPointerException, as any switch on a String does.
     */
    public static int switchInt(final String roomSize) {
        switch (roomSize) {
            case CONCERT:
            default:
                return CONCERT_INDEX;
            case JAZZ:
                return JAZZ_INDEX;
            case LIVING:
                return LIVING_INDEX;
            case SILENT:
                return SILENT_INDEX;
        }
    }

    /**
     * Inverse of switchInt for 0 to 3; any other index returns null instead of a default name.
     */
    public static String switchString(final int roomSize) {
        switch (roomSize) {
            case CONCERT_INDEX:
                return CONCERT;
            case JAZZ_INDEX:
                return JAZZ;
            case LIVING_INDEX:
                return LIVING;
            case SILENT_INDEX:
                return SILENT;
            default:
                return null;
        }
    }

    /**
     * Switches a String room size to its Zik-related number
     *
     * @param roomSize : the room size name
     * @return number of the room size, 0 for an unknown name
     */
    public static int switchZikInt(final String roomSize) {
        // A null name throws here too. Example: LIVING gives 1 here, while LIVING_INDEX is 2.
        switch (roomSize) {
            case SILENT:
            default:
                return 0;
            case LIVING:
                return 1;
            case JAZZ:
                return 2;
            case CONCERT:
                return 3;
        }
    }

}
