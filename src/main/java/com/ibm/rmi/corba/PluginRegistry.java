package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Loads and keeps the plugins of an ORB. The prerequisite plugins (thread pool, reader pool,
 * transport) are installed first, each from the plugin list when it names a class of that type,
 * else from the default class; the other plugins named by com.ibm.CORBA.ORBPluginClass.* follow.
 */
public class PluginRegistry {

    private final ORB orb;

    /** Prerequisite plugins by the name of the interface they are installed under. */
    private final Map elements = new HashMap();

    /** Every plugin loaded, in load order. */
    private final List plugins = new ArrayList();

    public PluginRegistry(ORB orb) {
        this.orb = orb;
    }

    /** Installs the thread pool. */
    public void loadPrereqPluginsGroupOne(List plugins) {
        loadPrereq(plugins, ThreadPool.class, "com.ibm.rmi.iiop.DefaultThreadPool");
    }

    /** Installs the reader pool. */
    public void loadPrereqPluginsGroupTwo(List plugins) {
        loadPrereq(plugins, ReaderPool.class, "com.ibm.rmi.transport.DefaultReaderPool");
    }

    /** Installs the transport. */
    public void loadPrereqPluginsGroupThree(List plugins) {
        loadPrereq(plugins, Transport.class, "com.ibm.rmi.transport.DefaultTransport");
    }

    /**
     * Installs the first class in the list that implements type (and takes it off the list), or
     * the default class. A class that cannot be looked at is left for loadPlugins.
     */
    private void loadPrereq(List names, Class type, String defaultName) {
        String chosen = defaultName;
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            try {
                if (type.isAssignableFrom(loadClass(name, false))) {
                    chosen = name;
                    i.remove();
                    break;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not of this type as far as can be told
            }
        }
        try {
            elements.put(type.getName(), load(chosen));
        } catch (Exception | LinkageError e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "loadPrereq", e);
            INITIALIZE init = new INITIALIZE("Cannot load the " + type.getName() + " plugin " + chosen + ": " + e,
                    0, CompletionStatus.COMPLETED_NO);
            init.initCause(e);
            throw init;
        }
    }

    /**
     * Loads each remaining plugin class (the list holds each name once); one that fails is traced
     * and skipped.
     */
    public void loadPlugins(List names) {
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            try {
                load(name);
            } catch (Exception | LinkageError e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "loadPlugins", e);
            }
        }
    }

    /** Creates the plugin, hands it the ORB and keeps it. */
    private Plugin load(String className) throws Exception {
        Plugin plugin = (Plugin) loadClass(className, true).getConstructor().newInstance();
        plugin.init((com.ibm.CORBA.iiop.ORB) orb);
        synchronized (this) {
            plugins.add(plugin);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "load", "Loaded plugin {0}", className);
        }
        return plugin;
    }

    /** Loads through the context class loader, falling back to this class's loader. */
    private static Class loadClass(String className, boolean initialize) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, initialize, context);
            } catch (ClassNotFoundException e) {
                // try this class's loader
            }
        }
        return Class.forName(className, initialize, PluginRegistry.class.getClassLoader());
    }

    /** The prerequisite plugin installed under that interface name. */
    public Object getElement(String interfaceName) {
        return elements.get(interfaceName);
    }

    /** The first loaded plugin of that type (interface or class name), or null. */
    public Plugin getPlugin(String pluginName) {
        Plugin[] found = getPlugins(pluginName);
        return found.length > 0 ? found[0] : null;
    }

    /** Every loaded plugin of that type (interface or class name). */
    public synchronized Plugin[] getPlugins(String pluginName) {
        List found = new ArrayList();
        for (Iterator i = plugins.iterator(); i.hasNext();) {
            Plugin plugin = (Plugin) i.next();
            if (isOfType(plugin.getClass(), pluginName)) {
                found.add(plugin);
            }
        }
        return (Plugin[]) found.toArray(new Plugin[found.size()]);
    }

    public synchronized Plugin[] getPlugins() {
        return (Plugin[]) plugins.toArray(new Plugin[plugins.size()]);
    }

    /** Whether the class, one of its superclasses or one of their interfaces has that name. */
    private static boolean isOfType(Class c, String typeName) {
        if (c == null) {
            return false;
        }
        if (c.getName().equals(typeName) || isOfType(c.getSuperclass(), typeName)) {
            return true;
        }
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (isOfType(interfaces[i], typeName)) {
                return true;
            }
        }
        return false;
    }
}
