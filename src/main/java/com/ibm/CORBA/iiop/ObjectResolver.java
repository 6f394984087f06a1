package com.ibm.CORBA.iiop;

/**
 * Resolver handed to the ORB in the ORB.init properties (com.ibm.CORBA.ObjectResolver); its
 * presence enables ORB.register.
 */
public interface ObjectResolver {
}
