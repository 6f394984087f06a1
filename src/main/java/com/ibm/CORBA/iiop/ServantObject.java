package com.ibm.CORBA.iiop;

/**
 * The servant a proxy invocation runs on, kept per thread by the ORB.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
}
