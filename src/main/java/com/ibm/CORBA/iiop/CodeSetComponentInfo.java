package com.ibm.CORBA.iiop;

/**
 * The native char and wchar code sets of an ORB.
 */
public interface CodeSetComponentInfo {
    int getCharCodeSet();
    int getWCharCodeSet();
}
