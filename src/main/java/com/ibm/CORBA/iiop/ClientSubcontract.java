package com.ibm.CORBA.iiop;

/**
 * Client side of a subcontract: the delegate of an object reference.
 */
public abstract class ClientSubcontract extends org.omg.CORBA.portable.Delegate {

    /** Returns the reference this delegate calls. */
    public abstract IOR marshal();
}
