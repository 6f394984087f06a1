package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.ReaderPool;

/**
 * The default reader pool: each reader loop runs on a daemon thread of its own.
 */
public class DefaultReaderPool implements ReaderPool {

    public void init(ORB orb) {
    }

    public void startReader(Runnable reader) {
        Thread t = new Thread(reader, "ORB reader");
        t.setDaemon(true);
        t.start();
    }
}
