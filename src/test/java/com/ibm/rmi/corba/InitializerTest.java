/*
 * Tests the ORB's initialization hooks: initializer classes named by property keys run pre_init
 * and then post_init, and each step is logged into the shared static calls list that a test
 * compares with an expected sequence. The static fields carry results from initializer and factory
 * callbacks back to the tests, because the ORB creates those objects itself. Each test builds its
 * own ORB in the orb field, and destroy releases it afterwards. Initial services, value and policy
 * factories, PICurrent slots and the per-thread proxy servant are also checked.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/** ORB initializers, initial services, value and policy factories, proxy servant per thread. */
public class InitializerTest {

    /**
     * Shared by every test and cleared by startWithInitializers before each start, so only one
     * ORB's initializer log is compared.
     */
    static final List<String> calls = new ArrayList<>();
    /**
     * Registered as "TestService" in pre_init, then compared by identity (== and assertSame) after
     * resolving.
     */
    static final LocalObject service = new LocalObject();
    /**
     * Kept past initialization so a test can show the info object rejects allocate_slot_id once
     * the ORB is up.
     */
    static ORBInitInfo savedInfo;
    /**
     * Read by Container on every value factory register or unregister; when true, those calls
     * raise NO_PERMISSION.
     */
    static volatile boolean refuse;
    /**
     * Set by Factory.create_policy, so a test can confirm that the ORB passed the call on with the
     * right type.
     */
    static int policyType;

    private com.ibm.CORBA.iiop.ORB orb;

    @AfterEach
    void destroy() {
        // Guarded because a test can fail before it creates an ORB.
        if (orb != null) orb.destroy();
    }

    /**
     * Logs each step into calls. The second client interceptor has the same name "client" as the
     * first, so its registration raises DuplicateName. That ends pre_init with the "duplicate
     * client" entry, and no later "failed" entry appears.
     */
    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            calls.add("pre " + Arrays.asList(info.arguments()) + " " + info.orb_id());
            try {
                info.register_initial_reference("TestService", service);
                // The two ids are joined with no separator; a fresh ORB gives 0 then 1, logged as
                // "slots 01". Slot 1 is then used in the PICurrent test.
                calls.add("slots " + info.allocate_slot_id() + info.allocate_slot_id());
                info.register_policy_factory(1000, new Factory());
                info.add_client_request_interceptor(new Client());
                info.add_client_request_interceptor(new Client());
            } catch (DuplicateName e) {
                calls.add("duplicate " + e.name);
            } catch (Exception e) {
                calls.add("failed " + e);
            }
        }

        public void post_init(ORBInitInfo info) {
            savedInfo = info;
            try {
                // Logs whether the resolved reference is the very same service object and whether
                // a codec factory exists; the expected text is "post true true".
                calls.add("post " + (info.resolve_initial_references("TestService") == service)
                          + " " + (info.codec_factory() != null));
                // Expected to raise InvalidName, which is logged as "invalid".
                info.resolve_initial_references("NoSuchService");
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e) {
                calls.add("invalid");
            }
        }
    }

    /**
     * Listed before Init; the expected log holds only Init's entries, so this failure must neither
     * be logged nor stop later initializers.
     */
    public static class Thrower extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            throw new IllegalStateException("refused");
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    public static class Client extends LocalObject implements ClientRequestInterceptor {
        public String name() { return "client"; }
        public void destroy() { }
        public void send_request(ClientRequestInfo ri) { }
        public void send_poll(ClientRequestInfo ri) { }
        public void receive_reply(ClientRequestInfo ri) { }
        public void receive_exception(ClientRequestInfo ri) { }
        public void receive_other(ClientRequestInfo ri) { }
    }

    public static class Factory extends LocalObject implements PolicyFactory {
        public Policy create_policy(int type, Any value) {
            policyType = type;
            // Returns no policy; only the recorded type matters to the tests.
            return null;
        }
    }

    /**
     * The test expects a lookup of the repository id naming InitializerTest$Val to yield an
     * instance of this class without any registration.
     */
    public static class ValDefaultFactory implements ValueFactory {
        public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
            return null;
        }
    }

    /**
     * Loaded as a plugin through an ORBPluginClass key; the ORB calls the check methods before
     * changing its value factory table.
     */
    public static class Container implements com.ibm.CORBA.iiop.J2EEContainerPlugin {
        public void init(com.ibm.CORBA.iiop.ORB orb) { }
        public void checkRegister_value_factory(String id) { check(); }
        public void checkUnregister_value_factory(String id) { check(); }
        private void check() {
            if (refuse) throw new NO_PERMISSION("refused", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private void startWithInitializers() {
        calls.clear();
        // The nested class name, with its $, follows this prefix to form each key; the values are
        // empty.
        String p = "org.omg.PortableInterceptor.ORBInitializerClass.com.ibm.rmi.corba.InitializerTest$";
        // Initializers in order: Thrower, Init, then a class that does not exist, which must be
        // skipped. The -ORBid value "ours" appears as both argument and orb_id in the log.
        orb = TestOrbs.init(new String[] {"-ORBid", "ours"}, p + "Thrower", "", p + "Init", "",
                "org.omg.PortableInterceptor.ORBInitializerClass.no.such.Initializer", "");
    }

    @Test
    void initializersRunAndPICurrentKeepsSlotsPerThread() throws Exception {
        startWithInitializers();
        assertEquals(Arrays.asList("pre [-ORBid, ours] ours", "slots 01", "duplicate client",
                "post true true", "invalid"), calls);
        assertNotNull(orb.get_policy_factory(1000));
        // After post_init returns, the saved info is expected to refuse further use with
        // OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> savedInfo.allocate_slot_id());

        Current pic = (Current) orb.resolve_initial_references("PICurrent");
        Any mine = orb.create_any();
        mine.insert_long(7);
        pic.set_slot(1, mine);
        int[] other = new int[2];
        Thread t = new Thread(() -> {
            try {
                // The new thread must see slot 1 empty (tk_null), not the main thread's 7;
                // InvalidSlot would record -1 instead.
                other[0] = pic.get_slot(1).type().kind().value();
                Any theirs = orb.create_any();
                theirs.insert_long(9);
                pic.set_slot(1, theirs);
                other[1] = pic.get_slot(1).extract_long();
            } catch (InvalidSlot e) {
                other[0] = -1;
            }
        });
        t.start();
        t.join();
        assertArrayEquals(new int[] {TCKind._tk_null, 9}, other);
        // The thread's write of 9 must not change the main thread's value.
        assertEquals(7, pic.get_slot(1).extract_long());
        // Only ids 0 and 1 were allocated, so 2 is out of range and -1 is negative.
        assertThrows(InvalidSlot.class, () -> pic.get_slot(2));
        assertThrows(InvalidSlot.class, () -> pic.set_slot(-1, mine));
    }

    @Test
    void initialServicesAreListedResolvedAndProtected() throws Exception {
        startWithInitializers();
        List<String> names = Arrays.asList(orb.list_initial_services());
        for (String name : new String[] {"CodecFactory", "PICurrent", "POACurrent", "RootPOA",
                                         "DynAnyFactory", "TestService"}) {
            assertTrue(names.contains(name), name);
            assertNotNull(orb.resolve_initial_references(name), name);
        }
        assertSame(service, orb.resolve_initial_references("TestService"));
        assertThrows(InvalidName.class, () -> orb.resolve_initial_references("NoSuchService"));
        // Registering a name that is already present, or an empty name, is rejected with
        // InvalidName.
        assertThrows(InvalidName.class, () -> orb.register_initial_reference("RootPOA", service));
        assertThrows(InvalidName.class, () -> orb.register_initial_reference("", service));
    }

    @Test
    void valueFactoriesRegisterLookUpAndObeyTheContainer() {
        orb = TestOrbs.init("com.ibm.CORBA.ORBPluginClass.com.ibm.rmi.corba.InitializerTest$Container", "");
        ValueFactory first = new ValDefaultFactory(), second = new ValDefaultFactory();
        assertNull(orb.register_value_factory("IDL:x/A:1.0", first));
        // Registration returns the factory it replaced: null the first time, first the second
        // time.
        assertSame(first, orb.register_value_factory("IDL:x/A:1.0", second));
        assertSame(second, orb.lookup_value_factory("IDL:x/A:1.0"));
        assertThrows(BAD_PARAM.class, () -> orb.register_value_factory(null, first));
        assertThrows(BAD_PARAM.class, () -> orb.register_value_factory("IDL:x/B:1.0", null));
        // Unregistering an id that was never registered is a BAD_PARAM, as is looking it up.
        assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory("IDL:x/B:1.0"));
        assertTrue(orb.lookup_value_factory("IDL:com/ibm/rmi/corba/InitializerTest$Val:1.0")
                   instanceof ValDefaultFactory);
        assertThrows(BAD_PARAM.class, () -> orb.lookup_value_factory("IDL:x/B:1.0"));

        // From here on Container refuses, and the refused calls must leave the table as it was: A
        // still maps to second, and C was never added.
        refuse = true;
        assertThrows(NO_PERMISSION.class, () -> orb.register_value_factory("IDL:x/C:1.0", first));
        assertThrows(NO_PERMISSION.class, () -> orb.unregister_value_factory("IDL:x/A:1.0"));
        assertSame(second, orb.lookup_value_factory("IDL:x/A:1.0"));
        assertThrows(BAD_PARAM.class, () -> orb.lookup_value_factory("IDL:x/C:1.0"));
    }

    @Test
    void policyFactoriesOnePerType() throws Exception {
        orb = TestOrbs.init();
        Factory factory = new Factory();
        orb.register_policy_factory(1001, factory);
        assertSame(factory, orb.get_policy_factory(1001));
        orb.create_policy(1001, orb.create_any());
        assertEquals(1001, policyType);
        // Only one factory per policy type; a second registration for 1001 raises BAD_INV_ORDER.
        assertThrows(BAD_INV_ORDER.class, () -> orb.register_policy_factory(1001, new Factory()));
        // No factory is registered for 1002, so creating that policy raises PolicyError.
        assertThrows(PolicyError.class, () -> orb.create_policy(1002, orb.create_any()));
    }

    @Test
    void proxyServantInvokeIsPerThread() throws Exception {
        orb = TestOrbs.init();
        com.ibm.CORBA.iiop.ServantObject mine = new com.ibm.CORBA.iiop.ServantObject();
        orb.setProxyServantInvoke(mine);
        java.lang.Object[] seen = new java.lang.Object[2];
        Thread t = new Thread(() -> {
            // A new thread starts with no proxy servant, though the main thread has set one.
            seen[0] = orb.getProxyServantInvoke();
            orb.setProxyServantInvoke(new com.ibm.CORBA.iiop.ServantObject());
            seen[1] = orb.getProxyServantInvoke();
        });
        t.start();
        t.join();
        assertNull(seen[0]);
        assertNotNull(seen[1]);
        // The other thread's set must not replace the main thread's value, and clearing affects
        // only the current thread.
        assertSame(mine, orb.getProxyServantInvoke());
        orb.clearProxyServantInvoke();
        assertNull(orb.getProxyServantInvoke());
    }
}
