/*
 * Starts ORBs through ORB.init with the vendor ORB class, loopback local and bootstrap hosts, a
 * fresh bootstrap port and any extra settings, and finds free ports for listeners.
 */
package com.ibm.rmi.corba;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Starts ORBs the way a program does, on 127.0.0.1.
 */
public final class TestOrbs {

    private TestOrbs() {
    }

    /** ORB.init with the given args and key/value pairs added to the loopback settings. */
    public static com.ibm.CORBA.iiop.ORB init(String[] args, String... keyValues) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        props.setProperty("com.ibm.CORBA.BootstrapHost", "127.0.0.1");
        props.setProperty("com.ibm.CORBA.BootstrapPort", String.valueOf(freePort()));
        // keyValues are read as key and value pairs and set after the defaults, so they can
        // override them; an odd count fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(args, props);
    }

    public static com.ibm.CORBA.iiop.ORB init(String... keyValues) {
        return init(new String[0], keyValues);
    }

    /**
     * Binds port 0 so that the system picks a free port, then closes the socket and returns the
     * port number.
     */
    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
