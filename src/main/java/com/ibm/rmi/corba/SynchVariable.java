package com.ibm.rmi.corba;

/**
 * A boolean flag that callers wait and notify on: the ORB sets it when a deferred response
 * arrives. Callers synchronize on this object themselves.
 */
public class SynchVariable {
    private boolean value;

    public void set() {
        value = true;
    }

    public void reset() {
        value = false;
    }

    public boolean value() {
        return value;
    }
}
