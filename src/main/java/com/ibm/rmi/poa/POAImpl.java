package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

/**
 * The "RootPOA" initial reference. No POA operation is built.
 */
public class POAImpl extends LocalObject {

    /** Creates the root POA registered by the given ORB. */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        return new POAImpl();
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/POA:1.0" };
    }

    public boolean _is_a(String repositoryId) {
        return _ids()[0].equals(repositoryId);
    }
}
