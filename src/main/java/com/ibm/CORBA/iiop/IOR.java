package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {

    /** Returns the "IOR:" string form of this reference. */
    String stringify();

    /** Returns the IIOP profile, or null when the reference has none. */
    Profile getProfile();
}
