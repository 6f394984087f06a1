package com.ibm.rmi.corba;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * The services an ORB publishes under an INS object key (corbaloc:iiop:host:port/name). The
 * subcontract registry looks up request keys that no subcontract made here, so a request whose
 * key is a published name reaches the published servant.
 */
public class INSRegistry {
    private final Map services = new ConcurrentHashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
    }

    public void registerService(String name, org.omg.CORBA.Object obj) {
        if (name == null || obj == null) {
            throw new BAD_PARAM("INS service name and object must not be null", 1330446346, CompletionStatus.COMPLETED_NO);
        }
        services.put(name, obj);
    }

    /** The object published under the name, or null. */
    public org.omg.CORBA.Object getService(String name) {
        return (org.omg.CORBA.Object) services.get(name);
    }
}
