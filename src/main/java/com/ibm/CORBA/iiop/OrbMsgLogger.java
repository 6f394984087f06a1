package com.ibm.CORBA.iiop;

/**
 * Message logger of the ORB.
 */
public interface OrbMsgLogger {
    void setLogging(boolean enable);
    void setLoggingOutput(String fileName);
}
