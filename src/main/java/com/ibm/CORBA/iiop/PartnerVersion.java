package com.ibm.CORBA.iiop;

/**
 * Version of the ORB at the other end of a connection.
 */
public interface PartnerVersion {
    short getPartnerMajor();
    short getPartnerMinor();
    short getPartnerExtended();
}
