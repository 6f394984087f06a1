package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.LocalObject;

/**
 * The "DynAnyFactory" initial reference. No DynAny operation is built.
 */
public class DynAnyFactoryImpl extends LocalObject {

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/DynamicAny/DynAnyFactory:1.0" };
    }

    public boolean _is_a(String repositoryId) {
        return _ids()[0].equals(repositoryId);
    }
}
