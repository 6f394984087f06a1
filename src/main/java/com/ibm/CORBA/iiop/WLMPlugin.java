package com.ibm.CORBA.iiop;

/**
 * Plugin type looked up by name through the ORB's plugin registry.
 */
public interface WLMPlugin extends Plugin {
}
