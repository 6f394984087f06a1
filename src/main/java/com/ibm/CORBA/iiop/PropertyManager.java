package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB property names, read through ORB.readProperties.
 */
public interface PropertyManager {
    String getProperty(String key);
    boolean setProperty(String key, String value);
}
