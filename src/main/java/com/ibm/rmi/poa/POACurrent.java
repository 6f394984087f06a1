package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

/**
 * The "POACurrent" initial reference. No POA Current operation is built.
 */
public class POACurrent extends LocalObject {

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/Current:1.0" };
    }

    public boolean _is_a(String repositoryId) {
        return _ids()[0].equals(repositoryId);
    }
}
