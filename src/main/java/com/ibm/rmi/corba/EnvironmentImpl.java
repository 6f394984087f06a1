package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/** Holds the exception, if any, raised by a dynamic invocation. */
public class EnvironmentImpl extends Environment {
    private Exception exception;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception e) {
        exception = e;
    }

    public void clear() {
        exception = null;
    }
}
