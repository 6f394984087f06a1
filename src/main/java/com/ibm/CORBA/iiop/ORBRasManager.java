package com.ibm.CORBA.iiop;

/**
 * Creates the loggers of the ORB. Named by com.ibm.CORBA.RasManager.
 */
public interface ORBRasManager {
    OrbMsgLogger createOrbMsgLogger(String company, String product, String component, String name);
    OrbTrcLogger createOrbTrcLogger(String company, String product, String component, String name);
}
