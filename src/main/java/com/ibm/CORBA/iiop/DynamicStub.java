package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A dynamic proxy stub, which wraps the stub that holds the delegate.
 */
public interface DynamicStub {
    ObjectImpl getStub();
}
