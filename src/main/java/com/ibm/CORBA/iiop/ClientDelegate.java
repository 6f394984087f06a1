/*
 * Acts as the portable Delegate for the reference described by one IOR. A stub call runs request,
 * then invoke. request has the ORB's ClientGIOP build an IIOPOutputStream addressed to the IOR,
 * and invoke hands that stream to the ClientGIOP held on it, which returns the reply or throws.
 * is_a and non_existent use the same path through call, which turns the checked exceptions into
 * system exceptions. Equivalence and hashing depend only on the IOR, and dynamic invocation goes
 * to RequestImpl.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of every connected or resolved object: calls the object its IOR names over
 * GIOP.
 */
public class ClientDelegate extends ClientSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * The identity of this delegate: calls, equality, hashing and toString all use it.
     */
    private final IOR ior;

    public ClientDelegate(com.ibm.rmi.iiop.ORB orb, IOR ior) {
        this.orb = orb;
        this.ior = ior;
    }

    public com.ibm.CORBA.iiop.IOR marshal() {
        return ior;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        return orb.getClientGIOP().createRequest(ior, op, responseExpected);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
        throws ApplicationException, RemarshalException {
        IIOPOutputStream request = (IIOPOutputStream) out;
        // out must be the IIOPOutputStream made by request, since the ClientGIOP that sends it is
        // taken from the stream.
        return request.getClientGIOP().invoke(request);
    }

    /** A reply is read from its own byte array, so there is nothing to give back. */
    public void releaseReply(org.omg.CORBA.Object self, InputStream in) {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id) {
        // A match on the IOR's own type id answers without a call; any other id, including a base
        // interface, costs a remote _is_a.
        if (id.equals(ior.getTypeId())) {
            return true;
        }
        OutputStream out = request(self, "_is_a", true);
        out.write_string(id);
        return call(self, out).read_boolean();
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        try {
            // Only OBJECT_NOT_EXIST counts as nonexistence; other system exceptions, such as
            // transport failures, propagate.
            return call(self, request(self, "_non_existent", true)).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    private InputStream call(org.omg.CORBA.Object self, OutputStream out) {
        try {
            return invoke(self, out);
        } catch (ApplicationException e) {
            // An application exception cannot be passed on from a built-in operation, so it
            // becomes UNKNOWN with COMPLETED_MAYBE; a remarshal request becomes TRANSIENT with
            // COMPLETED_NO, marking the call as not processed.
            throw new org.omg.CORBA.UNKNOWN(e.getId(), 0, CompletionStatus.COMPLETED_MAYBE);
        } catch (RemarshalException e) {
            throw new org.omg.CORBA.TRANSIENT(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        if (self == other) {
            return true;
        }
        if (!(other instanceof ObjectImpl)) {
            return false;
        }
        org.omg.CORBA.portable.Delegate d = ((ObjectImpl) other)._get_delegate();
        // Delegates of any other kind are never equivalent; two delegates are only when their IORs
        // are equal.
        return (d instanceof ClientSubcontract) && ior.equals(((ClientSubcontract) d).marshal());
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        // The hash is taken unsigned, modulo max + 1, giving 0 to max; max is widened so
        // Integer.MAX_VALUE + 1 cannot overflow. Example: hashCode -1 is 4294967295, and with max
        // 10, 4294967295 % 11 = 3.
        return (int) ((ior.hashCode() & 0xffffffffL) % ((long) max + 1));
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    /** References hold no resources of their own; connections belong to the transport manager. */
    public void release(org.omg.CORBA.Object self) {
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("get_interface_def() not implemented", 0, CompletionStatus.COMPLETED_NO);
    }

    public Request request(org.omg.CORBA.Object self, String op) {
        // Builds a dynamic Request with no arguments or result; this is unrelated to the
        // three-argument request overload used for stub calls.
        return new RequestImpl(orb, self, null, op, null, null, null, null);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result) {
        return new RequestImpl(orb, self, ctx, op, args, result, null, null);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result,
                                  ExceptionList exceptions, ContextList contexts) {
        return new RequestImpl(orb, self, ctx, op, args, result, exceptions, contexts);
    }

    public String toString(org.omg.CORBA.Object self) {
        return ior.toString();
    }
}
