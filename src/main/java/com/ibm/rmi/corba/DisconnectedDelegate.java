/*
 * Serves as the delegate of an object not attached to any ORB. Each operation, local or remote,
 * throws OBJECT_NOT_EXIST with COMPLETED_NO, so a caller learns at the first use of the reference
 * that it cannot be invoked, and nothing is attempted.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of an object that is not connected to an ORB: every call raises
 * OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends Delegate {

    /**
     * Builds a new exception per call instead of sharing one, so each thrown exception carries the
     * stack trace of the call that failed.
     */
    private static OBJECT_NOT_EXIST notConnected() {
        return new OBJECT_NOT_EXIST("Object is not connected to an ORB", 1229126693, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) { throw notConnected(); }
    /**
     * Even duplicate and release throw, so reference counting on a disconnected object fails
     * instead of being silently ignored.
     */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) { throw notConnected(); }
    public void release(org.omg.CORBA.Object self) { throw notConnected(); }
    public boolean is_a(org.omg.CORBA.Object self, String id) { throw notConnected(); }
    public boolean non_existent(org.omg.CORBA.Object self) { throw notConnected(); }
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) { throw notConnected(); }
    public int hash(org.omg.CORBA.Object self, int max) { throw notConnected(); }
    public Request request(org.omg.CORBA.Object self, String op) { throw notConnected(); }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result) {
        throw notConnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result,
                                  ExceptionList exceptions, ContextList contexts) {
        throw notConnected();
    }

    /**
     * The streaming path throws before any output stream exists, so no request is marshalled.
     */
    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        throw notConnected();
    }
}
