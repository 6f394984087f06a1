/*
 * Checks that plugin classes named by com.ibm.CORBA.ORBPluginClass keys are loaded from both
 * ORB.init properties and system properties, initialized once, and put in place of the default of
 * their kind. The system properties are cleared right after the ORB is built, so other tests never
 * see them.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.rmi.iiop.DefaultThreadPool;
import com.ibm.rmi.transport.DefaultReaderPool;

import org.junit.jupiter.api.Test;

/** Issue 3, plugins: com.ibm.CORBA.ORBPluginClass.* from ORB.init and system properties. */
public class PluginTest {

    public static class Pool extends DefaultThreadPool {
    }

    public static class Wlm implements WLMPlugin {
        /**
         * Counts init calls; Wlm is named both as a system property and as an init property, yet
         * must be initialized exactly once.
         */
        static int inits;

        public void init(com.ibm.CORBA.iiop.ORB orb) {
            inits++;
        }
    }

    public static class Lsd implements LSDPlugin {
        public void init(com.ibm.CORBA.iiop.ORB orb) {
        }
    }

    private static final String PLUGIN = "com.ibm.CORBA.ORBPluginClass.com.ibm.rmi.corba.PluginTest$";

    @Test
    public void namedPluginsAreLoadedOnceAndReplaceDefaults() {
        System.setProperty(PLUGIN + "Wlm", "");
        System.setProperty(PLUGIN + "Lsd", "");
        com.ibm.CORBA.iiop.ORB orb;
        try {
            // Pool replaces the default thread pool, and the class that does not exist must be
            // skipped, not fail the start.
            orb = TestOrbs.init(PLUGIN + "Wlm", "", PLUGIN + "Pool", "",
                    "com.ibm.CORBA.ORBPluginClass.no.such.Plugin", "");
        } finally {
            System.clearProperty(PLUGIN + "Wlm");
            System.clearProperty(PLUGIN + "Lsd");
        }
        try {
            assertEquals(ORB.INITIALIZED, orb.getState());
            assertEquals(1, Wlm.inits);
            assertTrue(orb.getWLMPlugin() instanceof Wlm);
            assertTrue(orb.getLSDPlugin() instanceof Lsd);
            assertNull(orb.getPMIServer());
            assertNull(orb.getJ2EEContainerPlugin());

            // The registry, the getter, the lookup by the default class's name and the one-element
            // list all give Pool, so the default was replaced, not kept beside it.
            assertTrue(orb.pluginRegistry().getElement("com.ibm.CORBA.iiop.ThreadPool") instanceof Pool);
            assertTrue(orb.getThreadPool() instanceof Pool);
            assertEquals(1, orb.getPlugins("com.ibm.CORBA.iiop.ThreadPool").length);
            assertTrue(orb.getPlugin("com.ibm.rmi.iiop.DefaultThreadPool") instanceof Pool);
            // No reader pool plugin was named, so the default stays.
            assertTrue(orb.getReaderPool() instanceof DefaultReaderPool);
            assertEquals(0, orb.getPlugins("com.ibm.CORBA.iiop.PMIPlugin").length);
            // thread pool, reader pool, transport, Wlm and Lsd; the missing class is skipped
            assertEquals(5, orb.getPlugins().length);
        } finally {
            orb.destroy();
        }
    }
}
