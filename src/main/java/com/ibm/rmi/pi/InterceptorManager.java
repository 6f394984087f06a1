package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/**
 * Runs the ORB initializers named in the ORB properties and keeps the interceptors they add.
 * An initializer that cannot be loaded or that throws is traced and skipped; the others go on.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {

    private final com.ibm.rmi.corba.ORB orb;

    /** The ORBInitInfo handed to every initializer; invalid once initComplete has run. */
    private ORBInitInfoImpl info;

    private final List clientInterceptors = new ArrayList();
    private final List serverInterceptors = new ArrayList();
    private final List iorInterceptors = new ArrayList();

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /**
     * Loads and creates each ORBInitializer class and calls its pre_init.
     * @param initializerClassNames class names of the initializers, in order
     * @return the initializers whose pre_init returned normally, for runPostInit
     */
    public List runPreInit(List initializerClassNames) {
        info = new ORBInitInfoImpl(this, orb);
        List initializers = new ArrayList();
        for (Iterator it = initializerClassNames.iterator(); it.hasNext();) {
            String name = (String) it.next();
            try {
                ORBInitializer initializer = (ORBInitializer) loadClass(name).getDeclaredConstructor().newInstance();
                initializer.pre_init(info);
                initializers.add(initializer);
            } catch (Throwable t) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit: " + name, t);
            }
        }
        return initializers;
    }

    /** Calls post_init on each initializer that runPreInit returned. */
    public void runPostInit(List initializers) {
        for (Iterator it = initializers.iterator(); it.hasNext();) {
            ORBInitializer initializer = (ORBInitializer) it.next();
            try {
                initializer.post_init(info);
            } catch (Throwable t) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPostInit: " + initializer.getClass().getName(), t);
            }
        }
    }

    /** Ends ORB initialization: PICurrent gets the allocated slots and the ORBInitInfo becomes invalid. */
    public void initComplete(CurrentImpl current) {
        int slots = 0;
        if (info != null) {
            slots = info.invalidate();
        }
        current.setSlotCount(slots);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "initComplete", slots + " PICurrent slots, "
                    + clientInterceptors.size() + " client, " + serverInterceptors.size() + " server, "
                    + iorInterceptors.size() + " IOR interceptors");
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName {
        add(clientInterceptors, interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName {
        add(serverInterceptors, interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName {
        add(iorInterceptors, interceptor);
    }

    /** Adds the interceptor; a named one must not share its name with another of its kind. */
    private synchronized void add(List list, Interceptor interceptor) throws DuplicateName {
        String name = interceptor.name();
        if (name != null && name.length() > 0) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                if (name.equals(((Interceptor) it.next()).name())) {
                    throw new DuplicateName(name);
                }
            }
        }
        list.add(interceptor);
    }

    /** Loads through the thread's context class loader, then Class.forName. */
    private static Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // fall through to this class's loader
            }
        }
        return Class.forName(name);
    }
}
