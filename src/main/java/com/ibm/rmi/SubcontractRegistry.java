package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.INSRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The subcontract registry of an ORB. Ids 0 (connect) and 1 (register) default to a
 * ServerDelegate; object keys that no subcontract made are looked up as INS names.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private final com.ibm.CORBA.iiop.ORB orb;
    private final Map serverSubcontracts = new HashMap();
    private INSRegistry insRegistry;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void registerDefaultSubcontracts() {
        for (int id = 0; id <= 1; id++) {
            if (!serverSubcontracts.containsKey(new Integer(id))) {
                serverSubcontracts.put(new Integer(id), new ServerDelegate(orb, id));
            }
        }
    }

    public synchronized ServerSubcontract getServerSubcontract(int id) {
        return (ServerSubcontract) serverSubcontracts.get(new Integer(id));
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return getServerSubcontract(key.getSubcontractId());
    }

    public void setINSRegistry(INSRegistry registry) {
        insRegistry = registry;
    }

    /**
     * Finds the object a request's key names: an exported object, else a published INS service.
     */
    public org.omg.CORBA.Object getServant(ObjectKey key) {
        ServerSubcontract sc = getServerSubcontract(key);
        if (sc != null) {
            return sc.getServant(key);
        }
        INSRegistry ins = insRegistry;
        return (ins == null) ? null : ins.getService(new String(key.getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
