package com.ibm.rmi.io;

/**
 * The SendingContext code base servant the ORB exports for a partner ORB. It keeps the partner's
 * version; the code base operations themselves are not built.
 */
public class FVDCodeBaseImpl {

    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;

    /** Records the version of the partner ORB this code base serves. */
    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }
}
