package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/**
 * Prerequisite plugin that runs the loops reading from the ORB's connections and listener.
 */
public interface ReaderPool extends Plugin {

    /** Runs the reader loop on a thread of its own. */
    void startReader(Runnable reader);
}
