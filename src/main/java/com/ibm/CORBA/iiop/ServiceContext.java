package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: its id and its encapsulated data.
 */
public interface ServiceContext {
    int getId();
    byte[] getData();
}
