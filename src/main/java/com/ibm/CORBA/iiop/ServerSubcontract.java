package com.ibm.CORBA.iiop;

/**
 * Server side of a subcontract: exports objects and finds their servants again.
 */
public interface ServerSubcontract {

    /**
     * Exports obj: gives it a new object key (holding key, when given) and a delegate whose
     * reference carries the profile's address (no profile when profile is null).
     */
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);

    /** Takes an exported object back. */
    void destroyObjref(org.omg.CORBA.Object obj);

    /** The object exported under the key, or null. */
    org.omg.CORBA.Object getServant(ObjectKey key);
}
