package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The default server subcontract: keeps the exported objects by their number and gives each a
 * ClientDelegate for its reference.
 */
public class ServerDelegate implements ServerSubcontract {
    private final ORB orb;
    private final int subcontractId;
    private final Map servants = new HashMap();
    private long nextId = 0;

    public ServerDelegate(ORB orb, int subcontractId) {
        this.orb = orb;
        this.subcontractId = subcontractId;
    }

    private static ObjectImpl impl(org.omg.CORBA.Object obj) {
        return (obj instanceof DynamicStub) ? ((DynamicStub) obj).getStub() : (ObjectImpl) obj;
    }

    /** The number obj is kept under here, from the key of its reference; null when not kept. */
    private Long numberOf(org.omg.CORBA.Object obj) {
        org.omg.CORBA.portable.Delegate d;
        try {
            d = impl(obj)._get_delegate();
        } catch (BAD_OPERATION e) {
            return null;
        }
        Profile profile = (d instanceof ClientSubcontract) ? ((ClientSubcontract) d).marshal().getProfile() : null;
        Long number = (profile == null) ? null : new Long(profile.getObjectKeyObject().getObjectId());
        return (number != null && servants.get(number) == obj) ? number : null;
    }

    /** Exports obj; an object already exported here keeps its reference. */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        ObjectImpl objImpl = impl(obj);
        ObjectKey objectKey;
        synchronized (servants) {
            if (numberOf(obj) != null) {
                return;
            }
            objectKey = new ObjectKey(subcontractId, nextId++, key);
            servants.put(new Long(objectKey.getObjectId()), obj);
        }
        String[] ids = objImpl._ids();
        IOR ior = new IOR(orb, ids.length > 0 ? ids[0] : "", profile == null ? null : profile.withKey(objectKey));
        objImpl._set_delegate(new ClientDelegate(orb, ior));
    }

    /** Takes obj back; an object not exported here is left as it is. */
    public void destroyObjref(org.omg.CORBA.Object obj) {
        synchronized (servants) {
            Long number = numberOf(obj);
            if (number == null) {
                return;
            }
            servants.remove(number);
        }
        impl(obj)._set_delegate(orb.getDisconnectedDelegate());
    }

    public org.omg.CORBA.Object getServant(ObjectKey key) {
        synchronized (servants) {
            return (org.omg.CORBA.Object) servants.get(new Long(key.getObjectId()));
        }
    }
}
