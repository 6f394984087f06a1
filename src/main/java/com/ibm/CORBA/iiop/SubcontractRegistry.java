package com.ibm.CORBA.iiop;

/**
 * Associates subcontract ids with server subcontracts.
 */
public interface SubcontractRegistry {
    void registerDefaultSubcontracts();
    ServerSubcontract getServerSubcontract(int id);
    ServerSubcontract getServerSubcontract(ObjectKey key);
}
