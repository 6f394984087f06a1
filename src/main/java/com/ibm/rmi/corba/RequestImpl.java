package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

import com.ibm.CORBA.ras.ORBRas;

/**
 * A dynamic (DII) request on a remote object: marshals the IN and INOUT arguments through the
 * target's streaming delegate and unmarshals the result and the OUT and INOUT arguments. Errors
 * are left in env(), never thrown. A deferred request runs on its own thread (AsynchInvoke); a
 * later invoke or send_deferred waits until it is complete.
 */
public class RequestImpl extends Request {
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    private boolean pending;      // an invocation is in flight
    private boolean gotResponse;  // the last invocation is complete

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
                       NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        this.arguments = arguments != null ? arguments : new NVListImpl(orb, 0);
        if (result == null) {
            Any any = orb.create_any();
            any.type(orb.get_primitive_tc(TCKind.tk_void));
            result = new NamedValueImpl(orb, "", any, 0);
        }
        this.result = result;
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts != null ? contexts : new ContextListImpl(orb);
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return arguments;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context c) {
        ctx = c;
    }

    public Any add_in_arg() {
        return arguments.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return arguments.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return arguments.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return arguments.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return arguments.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return arguments.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        begin();
        doInvoke();
    }

    public void send_oneway() {
        ObjectImpl obj = (ObjectImpl) target;
        while (true) {
            try {
                OutputStream out = obj._request(operation, false);
                writeArgs(out);
                obj._invoke(out);
                return;
            } catch (RemarshalException e) {
                // the delegate asks for the request to be marshalled again
            } catch (ApplicationException e) {
                // a oneway has no reply, so no delegate raises this
                throw new UNKNOWN(e.getId(), 1229129473, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public void send_deferred() {
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response() {
        return gotResponse;
    }

    /** Waits until the invocation in flight, if any, is complete. */
    public synchronized void get_response() {
        while (pending) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting: the reply (or its error) always ends the invocation
            }
        }
    }

    /** Waits for the invocation in flight and marks a new one in flight. */
    synchronized void begin() {
        get_response();
        pending = true;
        gotResponse = false;
    }

    /**
     * Sends the request and reads its reply into the result and arguments; a system exception,
     * raised or replied, goes to env. Then marks the request complete.
     */
    void doInvoke() {
        try {
            env.clear();
            call();
        } catch (SystemException e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "doInvoke", operation + ": " + e);
            }
            env.exception(e);
        } finally {
            synchronized (this) {
                pending = false;
                gotResponse = true;
                notifyAll();
            }
        }
    }

    private void call() {
        ObjectImpl obj = (ObjectImpl) target;
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = obj._request(operation, true);
                writeArgs(out);
                in = obj._invoke(out);
                TypeCode rt = result.value().type();
                if (rt.kind().value() != TCKind._tk_void) {
                    result.value().read_value(in, rt);
                }
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue arg = arg(i);
                    if ((arg.flags() & ARG_OUT.value) != 0) {
                        arg.value().read_value(in, arg.value().type());
                    }
                }
                return;
            } catch (RemarshalException e) {
                // the delegate asks for the request to be marshalled again
            } catch (ApplicationException e) {
                env.exception(userException(e));
                return;
            } finally {
                obj._releaseReply(in);
            }
        }
    }

    private void writeArgs(OutputStream out) {
        for (int i = 0; i < arguments.count(); i++) {
            NamedValue arg = arg(i);
            if ((arg.flags() & ARG_IN.value) != 0) {
                arg.value().write_value(out);
            }
        }
    }

    private NamedValue arg(int i) {
        try {
            return arguments.item(i);
        } catch (Bounds e) {
            throw new BAD_PARAM("Argument list changed during the request", 1229129474, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * A user exception whose TypeCode is in the exception list, as UnknownUserException holding
     * it in an Any; any other as UNKNOWN.
     */
    private Exception userException(ApplicationException e) {
        for (int i = 0; i < exceptions.count(); i++) {
            try {
                TypeCode tc = exceptions.item(i);
                if (e.getId().equals(tc.id())) {
                    Any any = orb.create_any();
                    any.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            } catch (UserException ex) {
                // Bounds or BadKind: the entry is gone or not an exception TypeCode, so no match
            }
        }
        return new UNKNOWN("Unlisted user exception " + e.getId(), 1229129473, CompletionStatus.COMPLETED_YES);
    }
}
