/*
 * Gives ORB initializers their view of the ORB: each public operation first passes checkValid,
 * directly or through arguments or resolve_initial_references, and then works on the ORB or on the
 * InterceptorManager that created this object in runPreInit. Interceptors are stored in that
 * manager, while slot ids are counted here. InterceptorManager.initComplete calls invalidate,
 * which ends validity and returns the slot count that PICurrent is then given. Calls must
 * therefore fall between runPreInit and initComplete.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * The ORBInitInfo handed to ORB initializers. It is valid only while the initializers run; after
 * ORB initialization every operation gives OBJECT_NOT_EXIST.
 */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {

    private final InterceptorManager manager;
    private final com.ibm.rmi.corba.ORB orb;

    /**
     * The next slot id to hand out, and so the number allocated so far; it is read and written
     * only under this object's lock.
     */
    private int slotCount;
    /**
     * Read and written only under this object's lock, so an invalidate on one thread is seen by
     * checkValid on any other.
     */
    private boolean valid = true;

    ORBInitInfoImpl(InterceptorManager manager, com.ibm.rmi.corba.ORB orb) {
        this.manager = manager;
        this.orb = orb;
    }

    /** Ends the validity of this info. @return the number of slots allocated through it */
    synchronized int invalidate() {
        valid = false;
        return slotCount;
    }

    private synchronized void checkValid() {
        if (!valid) {
            throw new OBJECT_NOT_EXIST("ORBInitInfo used after ORB initialization", 0,
                                       CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * arguments and register_initial_reference need methods of the iiop ORB, so they reach the ORB
     * given to the constructor through this cast.
     */
    private com.ibm.rmi.iiop.ORB iiopOrb() {
        return (com.ibm.rmi.iiop.ORB) orb;
    }

    public String[] arguments() {
        checkValid();
        String[] args = iiopOrb().getArguments();
        // A null argument array becomes an empty one, and a copy is returned so that an
        // initializer cannot change the ORB's own array.
        return args == null ? new String[0] : (String[]) args.clone();
    }

    /** The value of the -ORBid argument, or "" when none was given. */
    public String orb_id() {
        String[] args = arguments();
        // The bound i + 1 < length skips a trailing "-ORBid" that has no value; the first pair
        // wins, so {"-x", "-ORBid", "a", "-ORBid", "b"} gives "a".
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-ORBid".equals(args[i])) {
                return args[i + 1];
            }
        }
        return "";
    }

    public CodecFactory codec_factory() {
        try {
            // Validity is checked inside resolve_initial_references, so an invalid info gives
            // OBJECT_NOT_EXIST here and never INTERNAL.
            return (CodecFactory) resolve_initial_references("CodecFactory");
        } catch (InvalidName e) {
            // ORB.initializeInterceptors registers the CodecFactory before any initializer runs.
            throw new org.omg.CORBA.INTERNAL("No CodecFactory: " + e, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        checkValid();
        try {
            iiopOrb().register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The ORB's InvalidName becomes the ORBInitInfo one, with the id kept at the front of
            // its message.
            throw new InvalidName(id + ": " + e.getMessage());
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        checkValid();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id + ": " + e.getMessage());
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName {
        checkValid();
        manager.add_client_request_interceptor(interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName {
        checkValid();
        manager.add_server_request_interceptor(interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName {
        checkValid();
        manager.add_ior_interceptor(interceptor);
    }

    /** Slot ids are handed out in order from 0. */
    public synchronized int allocate_slot_id() {
        checkValid();
        // Post-increment hands out 0, 1, 2, ...; after three calls invalidate returns 3 and
        // PICurrent accepts ids 0 to 2.
        return slotCount++;
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        checkValid();
        orb.register_policy_factory(type, factory);
    }
}
