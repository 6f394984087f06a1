package com.ibm.CORBA.iiop;

/**
 * Prerequisite plugin that runs the ORB's work, such as dispatching incoming requests.
 */
public interface ThreadPool extends Plugin {

    /** Runs the work on a thread of the pool. */
    void startWork(Runnable work);

    /** Stops the threads of the pool. */
    void cleanup();
}
