package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A stringified ("IOR:...") or already parsed object reference. Resolving it gives a generic
 * reference whose delegate calls the object over GIOP; the null reference resolves to null.
 */
public class IorURL implements ObjectURL {
    private final String str;
    private final IOR ior;

    public IorURL(String str) {
        this.str = str;
        this.ior = null;
    }

    public IorURL(IOR ior, ORB orb) {
        this.str = null;
        this.ior = ior;
    }

    public boolean isIOR() {
        return true;
    }

    /** Parses the string (when given one) with the ORB and makes the reference. */
    public org.omg.CORBA.Object resolve(ORB orb) {
        com.ibm.rmi.IOR ref = (com.ibm.rmi.IOR) ((ior != null) ? ior : com.ibm.rmi.IOR.parse(orb, str));
        if (ref.isNull()) {
            return null;
        }
        ObjectImpl obj = new GenericObject(ref.getTypeId());
        obj._set_delegate(new ClientDelegate((com.ibm.rmi.iiop.ORB) orb, ref));
        return obj;
    }

    /** A reference of no particular IDL type; Helpers narrow it by its delegate. */
    private static class GenericObject extends ObjectImpl {
        private final String[] ids;

        GenericObject(String typeId) {
            ids = new String[] { (typeId.length() > 0) ? typeId : "IDL:omg.org/CORBA/Object:1.0" };
        }

        public String[] _ids() {
            return ids;
        }
    }
}
