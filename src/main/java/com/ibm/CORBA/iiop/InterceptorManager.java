package com.ibm.CORBA.iiop;

/**
 * The interceptor manager of an ORB, as returned by getInterceptorManager().
 */
public interface InterceptorManager {
}
