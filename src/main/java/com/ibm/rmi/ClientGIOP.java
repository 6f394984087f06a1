package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.Connection;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;

/**
 * One GIOP request from the client side: the request message to the reference's address, in
 * GIOP 1.min(MaxGIOPMinor, profile's minor), and its reply.
 */
public class ClientGIOP {
    private final com.ibm.rmi.iiop.ORB orb;
    private Connection connection;
    private int requestId;
    private boolean responseExpected;

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Opens (or reuses) the connection and writes the Request header. */
    public IIOPOutputStream createRequest(IOR ior, String op, boolean responseExpected) {
        Profile profile = ior.getProfile();
        if (profile == null) {
            throw new INV_OBJREF("Reference has no IIOP profile", 1229128705, CompletionStatus.COMPLETED_NO);
        }
        this.responseExpected = responseExpected;
        connection = orb.getTransportManager().getConnection(profile.getHost(), profile.getPort());
        requestId = connection.nextRequestId();
        IIOPOutputStream out = orb.newOutputStream(connection);
        out.writeRequestHeader(Math.min(orb.getMaxGIOPMinor(), profile.getMinor()), requestId, responseExpected,
                               profile.getObjectKeyObject().getBytes(), op);
        out.setClientGIOP(this);
        return out;
    }

    /**
     * Sends the request and, when a response is expected, returns the reply body. A user
     * exception reply raises ApplicationException; a system exception reply raises that
     * exception.
     */
    public CDRInputStream invoke(IIOPOutputStream out) throws ApplicationException {
        if (!responseExpected) {
            out.send();
            return null;
        }
        connection.expectReply(requestId);
        try {
            out.send();
        } catch (SystemException e) {
            connection.cancelReply(requestId);
            throw e;
        }
        Connection.Reply reply = connection.waitReply(requestId, orb.getRequestTimeout());
        CDRInputStream in = reply.in;
        switch (reply.status) {
        case 0:
            return in;
        case 1: {
            int mark = in.getPosition();
            String id = in.read_string();
            in.setPosition(mark);
            throw new ApplicationException(id, in);
        }
        case 2:
            throw readSystemException(in);
        default:
            throw new INTERNAL("Unsupported reply status " + reply.status, 1229128706, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Reads a system exception reply body: repository id, minor code and completion status. */
    private static SystemException readSystemException(org.omg.CORBA.portable.InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        String name = id.startsWith("IDL:omg.org/CORBA/") ? id.substring(18, id.lastIndexOf(':')) : "UNKNOWN";
        try {
            Class c = Class.forName("org.omg.CORBA." + name);
            return (SystemException) c.getConstructor(new Class[] { String.class, int.class, CompletionStatus.class })
                .newInstance(new Object[] { "Server raised " + name, new Integer(minor), completed });
        } catch (Exception e) {
            return new UNKNOWN(id, minor, completed);
        }
    }
}
