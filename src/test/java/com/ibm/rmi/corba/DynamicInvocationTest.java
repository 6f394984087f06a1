/*
 * Runs DII requests from a client ORB to a servant on a server ORB, both made afresh for each test
 * and destroyed after it. The semaphore gate lets the servant's calc proceed only while permits
 * remain. Tests drain it to hold replies back, which makes poll_response and poll_next_response
 * false while a request is still outstanding. A latch tells the test thread when a oneway "note"
 * has arrived.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** DII requests from a client ORB to a servant on a server ORB. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DynamicInvocationTest {
    /**
     * The servant writes this id at the front of the fail exception, and the ExceptionList in the
     * first test declares a struct with this id.
     */
    static final String EX_ID = "IDL:test/Failed:1.0";

    final CountDownLatch noted = new CountDownLatch(1);
    /**
     * 1000 permits let calc run freely until a test drains them.
     */
    final Semaphore gate = new Semaphore(1000);
    /**
     * Written on a server thread; the test reads it only after the latch opens.
     */
    volatile String note;
    com.ibm.CORBA.iiop.ORB server;
    com.ibm.CORBA.iiop.ORB client;
    ObjectImpl obj;

    /** calc(in long a, inout long b, out string s) returns a + b, b becomes 2b, s "out:a". */
    class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] {"IDL:test/Dii:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler h) {
            if (op.equals("calc")) {
                // Waits before reading any argument, so a drained gate keeps the calc reply
                // outstanding.
                gate.acquireUninterruptibly();
                int a = in.read_long();
                int b = in.read_long();
                OutputStream out = h.createReply();
                out.write_long(a + b);
                out.write_long(2 * b);
                out.write_string("out:" + a);
                return out;
            } else if (op.equals("fail")) {
                // The exception body is the repository id followed by one long, which matches the
                // declared struct with its single long member "code".
                OutputStream out = h.createExceptionReply();
                out.write_string(EX_ID);
                out.write_long(in.read_long());
                return out;
            } else if (op.equals("note")) {
                note = in.read_string();
                noted.countDown();
                return h.createReply();
            }
            // Any other operation ends in a system exception with minor 7, which the client finds
            // in the request's environment.
            throw new NO_PERMISSION("refused", 7, CompletionStatus.COMPLETED_NO);
        }
    }

    @BeforeEach
    void start() {
        // A free port gives the server a listener, and so the IOR it makes has an endpoint the
        // client can reach.
        server = TestOrbs.init("com.ibm.CORBA.ListenerPort", String.valueOf(TestOrbs.freePort()));
        Servant servant = new Servant();
        server.connect(servant);
        client = TestOrbs.init();
        obj = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    @AfterEach
    void stop() {
        // Calls that a failed test left at the gate end, so the server's shutdown does not wait for them.
        gate.release(1000);
        client.destroy();
        server.destroy();
    }

    Request calc(int a, int b) {
        Request r = obj._request("calc");
        r.add_in_arg().insert_long(a);
        r.add_inout_arg().insert_long(b);
        // The out argument and the result carry only a type, which tells the client how to decode
        // the reply into them.
        r.add_out_arg().type(client.get_primitive_tc(TCKind.tk_string));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        return r;
    }

    void assertCalc(Request r, int a, int b) throws Exception {
        assertNull(r.env().exception());
        assertEquals(a + b, r.return_value().extract_long());
        // Argument 1 is the inout b and argument 2 the out s, so calc(5, 7) gives a result of 12,
        // b of 14 and s of "out:5".
        assertEquals(2 * b, r.arguments().item(1).value().extract_long());
        assertEquals("out:" + a, r.arguments().item(2).value().extract_string());
    }

    @Test
    void invokeFillsResultsAndEnvironment() throws Exception {
        Request r = calc(5, 7);
        r.invoke();
        assertCalc(r, 5, 7);

        NVList args = client.create_list(3);
        args.add_value("a", client.create_any(), ARG_IN.value).value().insert_long(1);
        args.add_item("b", ARG_INOUT.value).value().insert_long(2);
        args.add(ARG_OUT.value).value().type(client.get_primitive_tc(TCKind.tk_string));
        Any ret = client.create_any();
        ret.type(client.get_primitive_tc(TCKind.tk_long));
        // This builds the same call by hand, with an NVList and a result named value of type long.
        r = obj._create_request(null, "calc", args, client.create_named_value("", ret, ARG_OUT.value));
        r.invoke();
        assertCalc(r, 1, 2);

        ExceptionList exs = client.create_exception_list();
        exs.add(client.create_exception_tc(EX_ID, "Failed",
            new StructMember[] {new StructMember("code", client.get_primitive_tc(TCKind.tk_long), null)}));
        // With the exception declared, the reply becomes an UnknownUserException, and its Any's
        // stream begins with the id and then 42.
        r = obj._create_request(null, "fail", client.create_list(0), null, exs, null);
        r.add_in_arg().insert_long(42);
        r.invoke();
        Any ex = ((UnknownUserException) r.env().exception()).except;
        assertEquals(EX_ID, ex.type().id());
        InputStream in = ex.create_input_stream();
        assertEquals(EX_ID, in.read_string());
        assertEquals(42, in.read_long());

        // With no exception list, the same reply cannot be matched and shows up as UNKNOWN.
        r = obj._request("fail");
        r.add_in_arg().insert_long(1);
        r.invoke();
        assertInstanceOf(UNKNOWN.class, r.env().exception());

        r = obj._request("refuse");
        r.invoke();
        assertEquals(7, ((NO_PERMISSION) r.env().exception()).minor);
    }

    @Test
    void onewayAndDeferred() throws Exception {
        Request r = obj._request("note");
        r.add_in_arg().insert_string("hello");
        r.send_oneway();
        assertTrue(noted.await(20, TimeUnit.SECONDS));
        assertEquals("hello", note);

        // With no permits left, calc blocks in the servant, so the poll_response just after
        // send_deferred is false.
        gate.drainPermits();
        r = calc(3, 4);
        r.send_deferred();
        assertFalse(r.poll_response());
        gate.release(1000);
        r.get_response();
        assertTrue(r.poll_response());
        assertCalc(r, 3, 4);
    }

    @Test
    void multipleRequests() throws Exception {
        Request[] oneway = {obj._request("note")};
        oneway[0].add_in_arg().insert_string("many");
        client.send_multiple_requests_oneway(oneway);
        assertTrue(noted.await(20, TimeUnit.SECONDS));

        // Each reply is let through only once this thread waits in get_next_response.
        gate.drainPermits();
        Thread me = Thread.currentThread();
        AtomicInteger taken = new AtomicInteger();
        // The opener frees the k-th reply only once k responses have been taken and the test
        // thread is WAITING, as it is when blocked in get_next_response.
        Thread opener = new Thread(() -> {
            for (int k = 0; k < 3; k++) {
                while (taken.get() < k || me.getState() != Thread.State.WAITING) {
                    Thread.onSpinWait();
                }
                gate.release();
            }
        });
        opener.setDaemon(true);
        Request[] rs = {calc(0, 1), calc(1, 2), calc(2, 3)};
        client.send_multiple_requests_deferred(rs);
        // The opener has not started yet and the gate is empty, so no reply can have arrived.
        assertFalse(client.poll_next_response());
        opener.start();
        Set<Request> got = new HashSet<>();
        for (int k = 0; k < 3; k++) {
            Request r = client.get_next_response();
            taken.incrementAndGet();
            // No response order is assumed: each request must come back once, and a is read from
            // its in argument, since every request here was made as calc(a, a + 1).
            assertTrue(got.add(r));
            int a = r.arguments().item(0).value().extract_long();
            assertCalc(r, a, a + 1);
        }
        assertFalse(client.poll_next_response());
    }
}
