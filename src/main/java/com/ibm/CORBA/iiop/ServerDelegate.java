package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;

import java.util.HashMap;
import java.util.Map;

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

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        ObjectImpl objImpl = impl(obj);
        ObjectKey objectKey;
        synchronized (servants) {
            objectKey = new ObjectKey(subcontractId, nextId++, key);
            servants.put(new Long(objectKey.getObjectId()), obj);
        }
        String[] ids = objImpl._ids();
        IOR ior = new IOR(orb, ids.length > 0 ? ids[0] : "", profile == null ? null : profile.withKey(objectKey));
        objImpl._set_delegate(new ClientDelegate(orb, ior));
    }

    public void destroyObjref(org.omg.CORBA.Object obj) {
        ObjectImpl objImpl = impl(obj);
        Profile profile = ((ClientSubcontract) objImpl._get_delegate()).marshal().getProfile();
        if (profile != null) {
            synchronized (servants) {
                servants.remove(new Long(profile.getObjectKeyObject().getObjectId()));
            }
        }
        objImpl._set_delegate(orb.getDisconnectedDelegate());
    }

    public org.omg.CORBA.Object getServant(ObjectKey key) {
        synchronized (servants) {
            return (org.omg.CORBA.Object) servants.get(new Long(key.getObjectId()));
        }
    }
}
