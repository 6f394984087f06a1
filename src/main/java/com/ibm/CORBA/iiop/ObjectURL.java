package com.ibm.CORBA.iiop;

/**
 * A parsed object URL: a stringified IOR, a corbaloc or a corbaname.
 */
public interface ObjectURL {
    boolean isIOR();
}
