/*
 * Stand-in for the JVM's constants class, which ships inside the IBM JVM and is
 * not available on other JDKs. It holds only the constant the ORB reads.
 */
package com.ibm.jvm;

public class Constants {
    /** Name of the ORB properties file read from java.home/lib and user.home. */
    public static final String orb_properties = "orb.properties";
}
