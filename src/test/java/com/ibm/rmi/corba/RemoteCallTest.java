/*
 * Tests IIOP calls between ORBs on 127.0.0.1. Each test instance takes a free port, a server ORB
 * listens on it, and client ORBs reach servants there through IORs, corbaloc and corbaname
 * strings. Every ORB made through orb() is destroyed after the test. Echo is the servant. call
 * sends one string and reads one string back, so each outcome shows as returned text or as an
 * exception. Cases cover replies, user and system exceptions, GIOP version limits, shutdown, and
 * where initial references come from.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming._NamingContextImplBase;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/** Calls between a server ORB and client ORBs over IIOP on 127.0.0.1. */
class RemoteCallTest {

    /**
     * Every ORB made through orb() is kept here so destroy can end it, even when the test fails.
     */
    private final List<com.ibm.CORBA.iiop.ORB> orbs = new ArrayList<>();
    /**
     * Chosen once per test instance; server and the URL builders all use it.
     */
    private final int port = TestOrbs.freePort();

    @AfterEach
    void destroy() {
        for (com.ibm.CORBA.iiop.ORB orb : orbs) {
            orb.destroy();
        }
    }

    private com.ibm.CORBA.iiop.ORB orb(String[] args, String... keyValues) {
        com.ibm.CORBA.iiop.ORB orb = TestOrbs.init(args, keyValues);
        orbs.add(orb);
        return orb;
    }

    private com.ibm.CORBA.iiop.ORB server(String... keyValues) {
        List<String> kv = new ArrayList<>(Arrays.asList(keyValues));
        // The listener port is appended after the caller's pairs.
        kv.addAll(Arrays.asList("com.ibm.CORBA.ListenerPort", String.valueOf(port)));
        return orb(new String[0], kv.toArray(new String[0]));
    }

    /**
     * Echoes "tag:text"; "slow" after a while, "stop" after shutdown(text is "wait") of its ORB;
     * "fail" raises a user exception, "err" an AssertionError, "sys" NO_PERMISSION.
     */
    static class Echo extends ObjectImpl implements InvokeHandler {
        /**
         * The tag prefixes each reply, which shows which servant answered (A, B or C).
         */
        final String tag;
        /**
         * Counted down once "slow" has begun, so a test can shut the ORB down while that request
         * is still running.
         */
        final CountDownLatch slowStarted = new CountDownLatch(1);

        Echo(String tag) {
            this.tag = tag;
        }

        public String[] _ids() {
            return new String[] { "IDL:test/Echo:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler h) {
            // Every operation reads its one string argument before branching, even those that then
            // fail.
            String text = in.read_string();
            OutputStream out;
            if (op.equals("slow")) {
                slowStarted.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            } else if (op.equals("stop")) {
                // Shuts down the servant's own ORB from inside a request. With "wait", the test
                // expects BAD_INV_ORDER at the client; otherwise a reply is still sent.
                _orb().shutdown(text.equals("wait"));
            } else if (op.equals("err")) {
                // The AssertionError escapes the servant, and the client is expected to see
                // UNKNOWN.
                throw new AssertionError(text);
            }
            if (op.equals("echo") || op.equals("slow") || op.equals("stop")) {
                out = h.createReply();
                out.write_string(tag + ":" + text);
            } else if (op.equals("fail")) {
                // A user exception reply holds the repository id followed by its data, 7; the
                // client reads both from ApplicationException's stream in that order.
                out = h.createExceptionReply();
                out.write_string("IDL:test/Oops:1.0");
                out.write_long(7);
            } else {
                // Any other operation, such as "sys", ends here with minor 42 and COMPLETED_MAYBE,
                // which the client must receive unchanged.
                throw new NO_PERMISSION(op, 42, CompletionStatus.COMPLETED_MAYBE);
            }
            return out;
        }
    }

    /** A naming context (dynamic skeleton) that knows the name a.k/b only. */
    static class Context extends _NamingContextImplBase {
        final org.omg.CORBA.Object target;

        Context(org.omg.CORBA.Object target) {
            this.target = target;
        }

        public org.omg.CORBA.Object resolve(NameComponent[] n) throws NotFound {
            // Only a.k/b resolves: id a with kind k, then id b with empty kind; anything else is
            // NotFound.
            if (n.length == 2 && n[0].id.equals("a") && n[0].kind.equals("k") && n[1].id.equals("b") && n[1].kind.equals("")) {
                return target;
            }
            throw new NotFound(NotFoundReason.missing_node, n);
        }

        /**
         * Only resolve is used by the tests; every other naming operation raises NO_IMPLEMENT.
         */
        public void bind(NameComponent[] n, org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
        public void bind_context(NameComponent[] n, NamingContext nc) { throw new NO_IMPLEMENT(); }
        public void rebind(NameComponent[] n, org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
        public void rebind_context(NameComponent[] n, NamingContext nc) { throw new NO_IMPLEMENT(); }
        public void unbind(NameComponent[] n) { throw new NO_IMPLEMENT(); }
        public NamingContext new_context() { throw new NO_IMPLEMENT(); }
        public NamingContext bind_new_context(NameComponent[] n) { throw new NO_IMPLEMENT(); }
        public void destroy() { throw new NO_IMPLEMENT(); }
        public void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi) { throw new NO_IMPLEMENT(); }
    }

    /** A thread pool and a reader pool that count what they run. */
    public static class CountingThreadPool extends com.ibm.rmi.iiop.DefaultThreadPool {
        /**
         * Static, so it counts across all ORBs that use this class; the first test reads it.
         */
        static final AtomicInteger work = new AtomicInteger();

        public void startWork(Runnable r) {
            work.incrementAndGet();
            super.startWork(r);
        }
    }

    public static class CountingReaderPool extends com.ibm.rmi.transport.DefaultReaderPool {
        static final AtomicInteger readers = new AtomicInteger();

        public void startReader(Runnable r) {
            readers.incrementAndGet();
            super.startReader(r);
        }
    }

    /** Registers "Echo" (tag A) as an initial reference of the server. */
    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            try {
                info.register_initial_reference("Echo", new Echo("A"));
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e) {
                throw new IllegalStateException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    /**
     * Sends op with one string argument, expecting a response, and returns the string reply. The
     * reply is released in finally even when in is still null because _invoke threw.
     */
    static String call(org.omg.CORBA.Object obj, String op, String text) throws ApplicationException {
        ObjectImpl o = (ObjectImpl) obj;
        InputStream in = null;
        try {
            OutputStream out = o._request(op, true);
            out.write_string(text);
            in = o._invoke(out);
            return in.read_string();
        } catch (org.omg.CORBA.portable.RemarshalException e) {
            throw new IllegalStateException(e);
        } finally {
            o._releaseReply(in);
        }
    }

    private String loc(String key) {
        // Builds a corbaloc URL for an object key at the server's port.
        return "corbaloc:iiop:127.0.0.1:" + port + "/" + key;
    }

    @Test
    void remoteCallsCarryResultsAndExceptions() throws Exception {
        com.ibm.CORBA.iiop.ORB server = server("com.ibm.CORBA.ORBPluginClass." + CountingThreadPool.class.getName(), "",
            "com.ibm.CORBA.ORBPluginClass." + CountingReaderPool.class.getName(), "");
        Echo echo = new Echo("A");
        server.connect(echo);
        String ior = server.object_to_string(echo);
        org.omg.CORBA.Object obj = orb(new String[0], "com.ibm.CORBA.RequestTimeout", "5").string_to_object(ior);

        assertEquals("A:hi", call(obj, "echo", "hi"));
        // One echo request gives exactly one piece of work on the server's thread pool.
        assertEquals(1, CountingThreadPool.work.get());
        assertEquals(2, CountingReaderPool.readers.get());   // the listener and the accepted connection
        ApplicationException user = assertThrows(ApplicationException.class, () -> call(obj, "fail", "x"));
        assertEquals("IDL:test/Oops:1.0", user.getId());
        // The exception stream is read in order: first the id string, then the 7.
        assertEquals("IDL:test/Oops:1.0", user.getInputStream().read_string());
        assertEquals(7, user.getInputStream().read_long());
        NO_PERMISSION sys = assertThrows(NO_PERMISSION.class, () -> call(obj, "sys", "x"));
        assertEquals(42, sys.minor);
        assertEquals(CompletionStatus.COMPLETED_MAYBE, sys.completed);
        assertThrows(UNKNOWN.class, () -> call(obj, "err", "x"));
        assertTrue(obj._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertFalse(obj._is_a("IDL:test/Other:1.0"));
        assertFalse(obj._non_existent());

        // GIOP 1.1: a listener that is no ORB sees the version; the real server still replies
        com.ibm.CORBA.iiop.ORB oldClient = orb(new String[0], "com.ibm.CORBA.MaxGIOPMinor", "1");
        assertEquals("A:old", call(oldClient.string_to_object(ior), "echo", "old"));
        // The raw socket captures the first 6 bytes the capped client sends. The corbaloc asks for
        // 1.2, yet the header must say "GIOP" then version 1 1. The fake closes without replying,
        // so the call fails with COMM_FAILURE.
        byte[] header = new byte[6];
        try (ServerSocket raw = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = raw.accept()) {
                    s.getInputStream().readNBytes(header, 0, 6);
                } catch (IOException e) {
                    // header stays empty
                }
            });
            t.start();
            org.omg.CORBA.Object fake = oldClient.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + raw.getLocalPort() + "/x");
            assertThrows(COMM_FAILURE.class, () -> call(fake, "echo", "x"));
            t.join();
        }
        assertArrayEquals("GIOP\1\1".getBytes("ISO-8859-1"), header);

        // Once the servant is disconnected, calls raise OBJECT_NOT_EXIST and _non_existent becomes
        // true.
        server.disconnect(echo);
        assertThrows(OBJECT_NOT_EXIST.class, () -> call(obj, "echo", "gone"));
        assertTrue(obj._non_existent());

        // Nothing listens on a fresh free port, so either COMM_FAILURE or TRANSIENT is accepted.
        org.omg.CORBA.Object nobody = oldClient.string_to_object("corbaloc:iiop:127.0.0.1:" + TestOrbs.freePort() + "/x");
        SystemException down = assertThrows(SystemException.class, () -> call(nobody, "echo", "x"));
        assertTrue(down instanceof COMM_FAILURE || down instanceof TRANSIENT, down.toString());
    }

    @Test
    void shutdownLetsRequestsEndAndStopsRunAndCalls() throws Exception {
        com.ibm.CORBA.iiop.ORB server = server();
        Echo echo = new Echo("A");
        server.connect(echo);
        com.ibm.CORBA.iiop.ORB client = orb(new String[0]);
        org.omg.CORBA.Object obj = client.string_to_object(server.object_to_string(echo));
        Thread runner = new Thread(server::run);
        runner.start();
        // Calling shutdown with wait from inside a request is refused with BAD_INV_ORDER, and the
        // server keeps serving, as the next echo shows.
        BAD_INV_ORDER inside = assertThrows(BAD_INV_ORDER.class, () -> call(obj, "stop", "wait"));
        assertEquals(1330446339, inside.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, inside.completed);
        assertEquals("A:hi", call(obj, "echo", "hi"));
        // Waits until run blocks, so the shutdown below is what ends it.
        while (runner.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        FutureTask<String> slow = new FutureTask<>(() -> call(obj, "slow", "x"));
        new Thread(slow).start();
        // Shuts down only once the slow request is inside the servant; shutdown(true) must still
        // let it finish and reply "A:x".
        echo.slowStarted.await();
        server.shutdown(true);
        assertEquals("A:x", slow.get(5, TimeUnit.SECONDS));
        runner.join(5000);
        assertFalse(runner.isAlive());
        // After shutdown the listener is closed, so connecting fails and further calls raise
        // COMM_FAILURE.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        assertThrows(COMM_FAILURE.class, () -> call(obj, "echo", "late"));

        com.ibm.CORBA.iiop.ORB other = orb(new String[0]);
        Echo stopper = new Echo("B");
        other.connect(stopper);
        org.omg.CORBA.Object ref = client.string_to_object(other.object_to_string(stopper));
        // The other ORB shuts itself down without waiting and still replies; then the client's own
        // shutdown makes its calls fail with BAD_INV_ORDER.
        assertEquals("B:nowait", call(ref, "stop", "nowait"));
        client.shutdown(true);
        assertThrows(BAD_INV_ORDER.class, ref::_non_existent);
    }

    @Test
    void initialReferencesComeFromArgsPropertiesFileAndBootstrapServer() throws Exception {
        // Init registers Echo tag A as the server's initial reference "Echo"; the published INS
        // services are tags B and C.
        com.ibm.CORBA.iiop.ORB server = server("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        server.publishINSService("Echo", new Echo("B"));
        server.publishINSService("C", new Echo("C"));
        String bootstrap = String.valueOf(port);

        // Through the bootstrap port the client gets the server's initial reference, A, not the
        // published B.
        com.ibm.CORBA.iiop.ORB client = orb(new String[0], "com.ibm.CORBA.BootstrapPort", bootstrap);
        assertEquals("A:hi", call(client.resolve_initial_references("Echo"), "echo", "hi"));
        assertTrue(Arrays.asList(client.list_initial_services()).containsAll(Arrays.asList("Echo", "RootPOA")));
        assertThrows(InvalidName.class, () -> client.resolve_initial_references("Nobody"));
        assertEquals("A:hi", call(client.resolve_initial_references_remote("Echo",
            new String[] { "-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", bootstrap }), "echo", "hi"));

        // -ORBDefaultInitRef pointing at the server yields the published B.
        com.ibm.CORBA.iiop.ORB byDefault = orb(new String[] { "-ORBDefaultInitRef", "corbaloc:iiop:127.0.0.1:" + port },
            "com.ibm.CORBA.BootstrapPort", bootstrap);
        assertEquals("B:hi", call(byDefault.resolve_initial_references("Echo"), "echo", "hi"));
        // A default that cannot be read falls back to the bootstrap port, giving A, and unknown
        // names still raise InvalidName.
        com.ibm.CORBA.iiop.ORB byBadDefault = orb(new String[] { "-ORBDefaultInitRef", "file:/nonexistent/dir" },
            "com.ibm.CORBA.BootstrapPort", bootstrap);
        assertEquals("A:hi", call(byBadDefault.resolve_initial_references("Echo"), "echo", "hi"));
        assertThrows(InvalidName.class, () -> byBadDefault.resolve_initial_references("Nobody"));

        Path file = Files.createTempFile("refs", ".properties");
        try {
            // The file maps Echo and Filed to the published Echo (B). The -ORBInitRef for Echo,
            // pointing at C, beats the file's entry, while Filed comes from the file.
            Files.write(file, ("Echo=" + loc("Echo") + "\nFiled=" + loc("Echo") + "\n").getBytes("ISO-8859-1"));
            com.ibm.CORBA.iiop.ORB byFile = orb(new String[] { "-ORBInitRef", "Echo=" + loc("C") },
                "com.ibm.CORBA.BootstrapPort", bootstrap, "com.ibm.CORBA.SINOClient", "false",
                "com.ibm.CORBA.InitialReferencesURL", file.toUri().toURL().toString());
            assertEquals("C:hi", call(byFile.resolve_initial_references("Echo"), "echo", "hi"));
            assertEquals("B:hi", call(byFile.resolve_initial_references("Filed"), "echo", "hi"));
            assertTrue(Arrays.asList(byFile.list_initial_services()).contains("Filed"));
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void corbalocReachesPublishedService() throws Exception {
        com.ibm.CORBA.iiop.ORB server = server("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        server.publishINSService("Echo", new Echo("B"));
        com.ibm.CORBA.iiop.ORB client = orb(new String[0], "com.ibm.CORBA.BootstrapPort", String.valueOf(port));

        assertEquals("B:hi", call(client.string_to_object(loc("Echo")), "echo", "hi"));
        // A list of two addresses: the second, with its protocol omitted and GIOP 1.1, reaches the
        // server. The key is written with percent escapes and must decode to Echo.
        assertEquals("B:hi", call(client.string_to_object(
            "corbaloc:ssliop:x,:1.1@127.0.0.1:" + port + "/%45ch%6f"), "echo", "hi"));
        // rir: resolves through the client's own initial references, which reach the server's
        // bootstrap, giving A.
        assertEquals("A:hi", call(client.string_to_object("corbaloc:rir:/Echo"), "echo", "hi"));
        // Each is rejected with BAD_PARAM: a non-numeric port, an unknown protocol, a truncated
        // escape, and an unknown rir name.
        for (String bad : new String[] { "corbaloc:iiop:127.0.0.1:x/k", "corbaloc:ssl:h/k", "corbaloc:iiop:h/%4", "corbaloc:rir:/Nobody" }) {
            assertThrows(BAD_PARAM.class, () -> client.string_to_object(bad), bad);
        }
    }

    @Test
    void corbanameResolvesThroughNamingContext() throws Exception {
        com.ibm.CORBA.iiop.ORB server = server();
        Context ctx = new Context(new Echo("B"));
        server.connect(ctx);
        server.publishINSService("NameService", ctx);
        String url = "corbaname:iiop:127.0.0.1:" + port;
        // Gives the client a NameService initial reference, which the corbaname:rir: form below
        // uses.
        com.ibm.CORBA.iiop.ORB client = orb(new String[] { "-ORBInitRef", "NameService=" + loc("NameService") });

        // The part after # is split into a.k and b, which the Context accepts and resolves to Echo
        // B.
        assertEquals("B:hi", call(client.string_to_object(url + "#a.k/b"), "echo", "hi"));
        assertEquals("B:hi", call(client.string_to_object("corbaname:rir:#a.%6b/b"), "echo", "hi"));
        // With no name part, corbaname returns the naming context itself.
        assertTrue(client.string_to_object(url)._is_a(NamingContextHelper.id()));
        // Each is rejected with BAD_PARAM: a with no kind is not found, an empty component, and a
        // trailing backslash.
        for (String bad : new String[] { url + "#a/b", url + "#a.k//b", url + "#a\\" }) {
            assertThrows(BAD_PARAM.class, () -> client.string_to_object(bad), bad);
        }
    }
}
