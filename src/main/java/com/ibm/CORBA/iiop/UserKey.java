package com.ibm.CORBA.iiop;

/**
 * The user's part of an object key.
 */
public interface UserKey {
    byte[] getBytes();
}
