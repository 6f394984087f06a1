package com.ibm.rmi.util;

/**
 * The version level of this ORB (1.4) and the checks made on the level of a partner ORB.
 */
public class PartnerVersionUtil {

    private static final short ORB_MAJOR = 1;
    private static final short ORB_MINOR = 4;

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /** Whether major.minor is 1.4 or greater. */
    public static boolean isORB14OrGreater(short major, short minor) {
        return major > 1 || (major == 1 && minor >= 4);
    }

    /** Packs the version into one int: major in the high half, minor in the low half. */
    public static int pack(short major, short minor) {
        return (major << 16) | (minor & 0xffff);
    }

    /** Whether a partner of that version takes the current wchar encoding (1.4 or greater). */
    public static boolean useWChar(short major, short minor) {
        return isORB14OrGreater(major, minor);
    }
}
