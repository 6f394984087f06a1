/*
 * Carries GIOP messages over one socket in both directions. run reads each message; a reply is
 * matched by request id to its entry in pending, where a thread blocked in waitReply picks it up,
 * and a request is counted with the TransportManager and dispatched on the ORB thread pool, which
 * finds the servant by object key and writes a reply through an IIOPOutputStream. A caller
 * registers an id with expectReply, sends, then waits. close runs on a write failure and whenever
 * run ends, and wakes all waiters with the CLOSED marker.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A GIOP connection over TCP. Its reader loop (run on the ReaderPool) hands replies to the
 * waiting requests and runs each incoming request on the ThreadPool.
 */
public class Connection implements Runnable {

    /** A reply: its status and its body. */
    public static class Reply {
        /**
         * Status from the GIOP reply header; -1 only in the CLOSED marker.
         */
        public final int status;
        /**
         * Positioned at the start of the reply body once readReply has parsed the header; null in
         * CLOSED.
         */
        public final CDRInputStream in;

        Reply(int status, CDRInputStream in) {
            this.status = status;
            this.in = in;
        }
    }

    /**
     * Stored by close into every entry still waiting, so waitReply can tell a closed connection
     * from a real reply by identity.
     */
    private static final Reply CLOSED = new Reply(-1, null);

    private final ORB orb;
    private final Socket socket;
    private final DataInputStream input;
    private final OutputStream output;
    /**
     * Request id to reply: an id mapped to null means a thread expects that reply, a Reply value
     * means it has arrived. Its own monitor guards it and is also the one waiters block on.
     */
    private final Map pending = new HashMap();
    private int nextRequestId = 0;
    /**
     * Volatile so the reader loop and isClosed see a close without taking the pending lock.
     */
    private volatile boolean closed = false;

    public Connection(ORB orb, Socket socket) throws IOException {
        this.orb = orb;
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
    }

    /**
     * Synchronized so concurrent callers get distinct ids.
     */
    public synchronized int nextRequestId() {
        return nextRequestId++;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Writes one message; a failure closes the connection and gives COMM_FAILURE. */
    public void send(byte[] data, int length) {
        try {
            // Several threads share one stream; the lock keeps each message's bytes together.
            synchronized (output) {
                output.write(data, 0, length);
                output.flush();
            }
        } catch (IOException e) {
            // Closing wakes every thread in waitReply with a COMM_FAILURE instead of leaving it
            // blocked.
            close();
            throw new COMM_FAILURE("Write failed: " + e, 1229128707, CompletionStatus.COMPLETED_NO);
        }
    }

    public void expectReply(int requestId) {
        // Must happen before the request is sent, because readReply drops a reply whose id has no
        // entry; after close, registering fails.
        synchronized (pending) {
            if (closed) {
                throw new COMM_FAILURE("Connection closed", 1229128708, CompletionStatus.COMPLETED_NO);
            }
            pending.put(new Integer(requestId), null);
        }
    }

    public void cancelReply(int requestId) {
        synchronized (pending) {
            // A reply arriving later for this id is then dropped by readReply.
            pending.remove(new Integer(requestId));
        }
    }

    /** Waits for the reply to the request (timeout in ms, 0 for none). */
    public Reply waitReply(int requestId, int timeout) {
        // requestId must have been registered with expectReply; only registered entries receive a
        // Reply or the CLOSED marker.
        Integer id = new Integer(requestId);
        // Unused when timeout is 0. Example: timeout 500 started at time T fails on the first
        // wakeup at or after T+500.
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (pending) {
            try {
                // Loops because wait can return spuriously or be woken by notifyAll for another
                // id's reply.
                while (pending.get(id) == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0) {
                        // Removing the entry makes a late reply be dropped rather than stored.
                        pending.remove(id);
                        // The request was already sent and may have run, hence COMPLETED_MAYBE.
                        throw new NO_RESPONSE("No reply within " + timeout + "ms", 1229128709, CompletionStatus.COMPLETED_MAYBE);
                    }
                    // wait(0) waits without limit; waiting only the remaining time keeps repeated
                    // wakeups from stretching the total.
                    pending.wait(timeout > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                pending.remove(id);
                throw new COMM_FAILURE("Interrupted", 1229128710, CompletionStatus.COMPLETED_MAYBE);
            }
            // Removing here clears the entry for both a real reply and the CLOSED marker.
            Reply reply = (Reply) pending.remove(id);
            if (reply == CLOSED) {
                throw new COMM_FAILURE("Connection closed", 1229128708, CompletionStatus.COMPLETED_MAYBE);
            }
            return reply;
        }
    }

    /** Closes the socket and fails the requests that wait for a reply. */
    public void close() {
        synchronized (pending) {
            // Set under the pending lock so no expectReply can register after the marking pass
            // below.
            closed = true;
            for (Iterator it = pending.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Entries that already hold a Reply keep it, so a waiter whose reply came before
                // the close still gets it.
                if (e.getValue() == null) {
                    e.setValue(CLOSED);
                }
            }
            pending.notifyAll();
        }
        try {
            // A reader blocked in readFully then fails, which ends run.
            socket.close();
        } catch (IOException e) {
        }
    }

    /** The reader loop. */
    public void run() {
        try {
            // Twelve bytes: magic, version, flags, message type, body size.
            byte[] header = new byte[12];
            while (!closed) {
                input.readFully(header);
                if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P') {
                    throw new IOException("Not a GIOP message");
                }
                // Bit 0 of the flags octet is the byte order: set means little-endian.
                boolean little = (header[6] & 1) != 0;
                // Example: size bytes 00 00 01 02 give 258 in big-endian order, and 02 01 00 00
                // give 258 in little-endian order.
                int size = little
                    ? (header[8] & 0xff) | (header[9] & 0xff) << 8 | (header[10] & 0xff) << 16 | (header[11] & 0xff) << 24
                    : (header[11] & 0xff) | (header[10] & 0xff) << 8 | (header[9] & 0xff) << 16 | (header[8] & 0xff) << 24;
                // The header stays in front of the body so CDR alignment counts from the message
                // start; the stream then skips it by starting at 12.
                byte[] msg = new byte[12 + size];
                System.arraycopy(header, 0, msg, 0, 12);
                input.readFully(msg, 12, size);
                // Picks the header layout in readReply and dispatch.
                final int minor = header[5];
                final CDRInputStream in = new CDRInputStream(orb, msg, 0, msg.length, little, minor);
                in.setPosition(12);
                switch (header[7]) {
                case IIOPOutputStream.REQUEST:
                    final TransportManager manager = orb.getTransportManager();
                    // Counted on the reader thread before the work is queued, so
                    // TransportManager.shutdown already waits for work that has not started yet.
                    manager.requestReceived();
                    orb.getThreadPool().startWork(new Runnable() {
                        public void run() {
                            // Marks the worker thread so ORB.shutdown(true) can see it is inside a
                            // request; requestEnded in the finally clears the mark and the count
                            // even when dispatch throws.
                            manager.requestStarted();
                            try {
                                dispatch(in, minor);
                            } finally {
                                manager.requestEnded();
                            }
                        }
                    });
                    break;
                case IIOPOutputStream.REPLY:
                    // Replies are parsed directly on the reader thread; only requests go to the
                    // pool.
                    readReply(in, minor);
                    break;
                case 5:                               // CloseConnection
                case 6:                               // MessageError
                    throw new IOException("Connection closed by peer");
                default:
                    break;
                }
            }
        } catch (IOException e) {
            // After close an exception is the expected result of closing the socket, so only
            // failures on an open connection are traced.
            if (ORBRas.isTrcLogging && !closed) {
                ORBRas.orbTrcLogger.trace(8208L, this, "run", e.toString());
            }
        } finally {
            // Runs on every exit, so waiters are woken whatever ended the loop.
            close();
        }
    }

    private void readReply(CDRInputStream in, int minor) {
        int requestId;
        int status;
        // GIOP 1.0 and 1.1 put the service contexts before the request id; 1.2 puts them after the
        // status and aligns the body to 8.
        if (minor < 2) {
            skipServiceContexts(in);
            requestId = in.read_ulong();
            status = in.read_ulong();
        } else {
            requestId = in.read_ulong();
            status = in.read_ulong();
            skipServiceContexts(in);
            in.align(8);
        }
        synchronized (pending) {
            Integer id = new Integer(requestId);
            // Replies to cancelled, timed-out or unknown ids are dropped.
            if (pending.containsKey(id)) {
                pending.put(id, new Reply(status, in));
                pending.notifyAll();
            }
        }
    }

    private static void skipServiceContexts(CDRInputStream in) {
        // Each context is a ulong id followed by an octet sequence; both are discarded.
        int count = in.read_ulong();
        for (int i = 0; i < count; i++) {
            in.read_ulong();
            readOctets(in);
        }
    }

    private static byte[] readOctets(CDRInputStream in) {
        // An octet sequence is a ulong length followed by that many octets.
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        return data;
    }

    /** Reads a Request and runs it on the servant its object key names. */
    void dispatch(CDRInputStream in, final int minor) {
        final int requestId;
        boolean responseExpected;
        byte[] key;
        String op;
        // GIOP 1.0 and 1.1 order: contexts, request id, response flag, three reserved octets in
        // 1.1 only, object key, operation, then a principal that is read and discarded.
        if (minor < 2) {
            skipServiceContexts(in);
            requestId = in.read_ulong();
            responseExpected = in.read_boolean();
            if (minor == 1) {
                in.read_octet_array(new byte[3], 0, 3);
            }
            key = readOctets(in);
            op = in.read_string();
            readOctets(in);
        } else {
            requestId = in.read_ulong();
            // Any nonzero flags octet counts as expecting a response.
            responseExpected = in.read_octet() != 0;
            in.read_octet_array(new byte[3], 0, 3);
            // Target address discriminator; the target is then read as an object key.
            in.read_short();
            key = readOctets(in);
            op = in.read_string();
            skipServiceContexts(in);
            in.align(8);
        }
        // One-element holder lets the anonymous handler record the stream it creates, so dispatch
        // can send or release it afterwards and writeSystemException can replace it.
        final IIOPOutputStream[] reply = new IIOPOutputStream[1];
        ResponseHandler handler = new ResponseHandler() {
            public org.omg.CORBA.portable.OutputStream createReply() {
                // Reply status 0 is NO_EXCEPTION and 1 is USER_EXCEPTION; writeSystemException
                // uses 2.
                return reply[0] = replyStream(minor, requestId, 0);
            }

            public org.omg.CORBA.portable.OutputStream createExceptionReply() {
                return reply[0] = replyStream(minor, requestId, 1);
            }
        };
        try {
            ObjectKey objectKey = new ObjectKey(key);
            org.omg.CORBA.Object servant =
                ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).getServant(objectKey);
            // Answered even when no servant exists: true exactly when the key names none.
            if (op.equals("_non_existent") || op.equals("_not_existent")) {
                handler.createReply().write_boolean(servant == null);
            } else if (servant == null) {
                throw new OBJECT_NOT_EXIST("No object for key " + objectKey, 1229128711, CompletionStatus.COMPLETED_NO);
            } else if (op.equals("_is_a")) {
                String id = in.read_string();
                // The base Object id always matches; otherwise the id must equal one of the
                // servant's _ids. A servant that is not an ObjectImpl fails the cast below and
                // yields an UNKNOWN reply.
                boolean isA = id.equals("IDL:omg.org/CORBA/Object:1.0");
                String[] ids = ((ObjectImpl) servant)._ids();
                for (int i = 0; i < ids.length; i++) {
                    isA |= ids[i].equals(id);
                }
                handler.createReply().write_boolean(isA);
            } else if (servant instanceof InvokeHandler) {
                ((InvokeHandler) servant)._invoke(op, in, handler);
            } else if (servant instanceof DynamicImplementation) {
                // Static skeletons read arguments and write their own reply; a DSI servant fills
                // this request, which then writes the reply.
                ServerRequestImpl request = new ServerRequestImpl(op, in);
                ((DynamicImplementation) servant).invoke(request);
                request.reply(handler);
            } else {
                throw new BAD_OPERATION("Servant cannot be invoked: " + op, 1229128712, CompletionStatus.COMPLETED_NO);
            }
        } catch (SystemException e) {
            // A system exception from any step, even after the servant began a reply, replaces
            // that reply.
            writeSystemException(reply, minor, requestId, e);
        } catch (RuntimeException | Error e) {
            // Other failures become UNKNOWN with COMPLETED_MAYBE, since the servant may already
            // have acted.
            writeSystemException(reply, minor, requestId, new UNKNOWN(e.toString(), 1229128713, CompletionStatus.COMPLETED_MAYBE));
        }
        // A one-way request still builds its reply, which is only released, never sent.
        if (responseExpected && reply[0] != null) {
            try {
                reply[0].send();
            } catch (SystemException e) {
                // the client has gone; nothing more can be done with this reply
            }
        } else if (reply[0] != null) {
            reply[0].releaseBuffer();
        }
    }

    /** A request for a dynamic skeleton (DSI) servant. */
    private static class ServerRequestImpl extends ServerRequest {
        private final String op;
        private final CDRInputStream in;
        private NVList args;
        private Any result;
        private Any exception;

        ServerRequestImpl(String op, CDRInputStream in) {
            this.op = op;
            this.in = in;
        }

        public String operation() {
            return op;
        }

        /** Reads the IN and INOUT arguments into the servant's list. */
        public void arguments(NVList list) {
            // Kept so reply can write the OUT and INOUT values back. Values are read in list
            // order, so the list must follow the operation's parameter order.
            args = list;
            for (int i = 0; i < list.count(); i++) {
                NamedValue nv = item(i);
                // Every flag other than ARG_OUT is read, that is IN and INOUT.
                if (nv.flags() != ARG_OUT.value) {
                    nv.value().read_value(in, nv.value().type());
                }
            }
        }

        private NamedValue item(int i) {
            try {
                return args.item(i);
            } catch (Bounds e) {
                // Turns the checked Bounds into a system exception, which dispatch sends to the
                // client as a reply.
                throw new BAD_PARAM(e.toString(), 1229128716, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        public void set_result(Any any) {
            result = any;
        }

        public void set_exception(Any any) {
            exception = any;
        }

        public Context ctx() {
            return null;
        }

        /** Writes the user exception, or the result and the OUT and INOUT arguments. */
        void reply(ResponseHandler handler) {
            // A user exception replaces the normal reply; neither result nor arguments are
            // written.
            if (exception != null) {
                exception.write_value(handler.createExceptionReply());
                return;
            }
            org.omg.CORBA.portable.OutputStream out = handler.createReply();
            if (result != null) {
                result.write_value(out);
            }
            // If arguments was never called, args is null and only the result is written.
            for (int i = 0; args != null && i < args.count(); i++) {
                if (item(i).flags() != ARG_IN.value) {
                    item(i).value().write_value(out);
                }
            }
        }
    }

    /**
     * Each reply goes back on this connection with the request's minor version and id.
     */
    private IIOPOutputStream replyStream(int minor, int requestId, int status) {
        IIOPOutputStream out = orb.newOutputStream(this);
        out.writeReplyHeader(minor, requestId, status);
        return out;
    }

    private void writeSystemException(IIOPOutputStream[] reply, int minor, int requestId, SystemException e) {
        // Releases a reply the servant had started, so its partial body is not sent.
        if (reply[0] != null) {
            reply[0].releaseBuffer();
        }
        reply[0] = replyStream(minor, requestId, 2);
        String name = e.getClass().getName();
        // Example: org.omg.CORBA.OBJECT_NOT_EXIST becomes IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0,
        // substring(14) removing the 14-character package prefix; classes from elsewhere are
        // reported as UNKNOWN.
        reply[0].write_string(name.startsWith("org.omg.CORBA.")
            ? "IDL:omg.org/CORBA/" + name.substring(14) + ":1.0" : "IDL:omg.org/CORBA/UNKNOWN:1.0");
        // The repository id is followed by the minor code and completion status, both as ulongs.
        reply[0].write_ulong(e.minor);
        reply[0].write_ulong(e.completed.value());
    }
}
