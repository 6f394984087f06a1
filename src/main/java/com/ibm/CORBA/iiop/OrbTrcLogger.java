package com.ibm.CORBA.iiop;

/**
 * Trace logger of the ORB. Each record carries a type, the object or class that writes it and
 * the method, with an optional text, parameters or exception.
 */
public interface OrbTrcLogger {
    void entry(long type, Object obj, String method);
    void entry(long type, Object obj, String method, Object parm);
    void exit(long type, Object obj, String method);
    void exit(long type, Object obj, String method, Object result);
    void trace(long type, Object obj, String method, String text);
    void trace(long type, Object obj, String method, String text, Object parm);
    void exception(long type, Object obj, String method, Throwable t);
    void setLogging(boolean enable);
    void setLoggingOutput(String fileName);
}
