package com.ibm.rmi;

import com.ibm.rmi.iiop.TransportManager;

/**
 * Base of the ORB class chain: the CORBA 2.3 ORB API plus the transport manager that the
 * IIOP layer supplies.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    /**
     * Returns the transport manager that owns the listener and the connections of this ORB.
     */
    public abstract TransportManager getTransportManager();
}
