package com.ibm.CORBA.iiop;

/**
 * The type of every ORB plugin. The plugin registry creates a plugin with its public no-arg
 * constructor and then hands it the ORB it belongs to.
 */
public interface Plugin {

    /**
     * Called once by the plugin registry after the plugin is created.
     * @param orb the ORB that loaded this plugin
     */
    void init(ORB orb);
}
