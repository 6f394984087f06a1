package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.rmi.util.SourcedProperties;

import java.util.Properties;

/**
 * The property manager of the ORB's own com.ibm.CORBA.* settings. It claims their names, reads
 * their values (files, system properties, ORB.init, arguments or applet parameters) through
 * ORB.readProperties and fills in the defaults.
 */
public class BuiltinPropertyManager implements PropertyManager {

    /** Every com.ibm.CORBA.* key the ORB reads from its property list. */
    private static final String[] NAMES = {
        "com.ibm.CORBA.AllowUserInterrupt",
        "com.ibm.CORBA.AlwaysUseOMG4796",
        "com.ibm.CORBA.BootstrapHost",
        "com.ibm.CORBA.BootstrapPort",
        "com.ibm.CORBA.BufferSize",
        "com.ibm.CORBA.CodebaseURLEnabled",
        "com.ibm.CORBA.ConnectTimeout",
        "com.ibm.CORBA.Debug",
        "com.ibm.CORBA.Debug.Output",
        "com.ibm.CORBA.DynamicStubs",
        "com.ibm.CORBA.FragmentSize",
        "com.ibm.CORBA.FragmentTimeout",
        "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.HidePropertyValues",
        "com.ibm.CORBA.InitialReferencesURL",
        "com.ibm.CORBA.LargeDataBufferSize",
        "com.ibm.CORBA.ListenerPort",
        "com.ibm.CORBA.LocalHost",
        "com.ibm.CORBA.LocateRequestTimeout",
        "com.ibm.CORBA.MaxBufferPoolSize",
        "com.ibm.CORBA.MaxGIOPMinor",
        "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
        "com.ibm.CORBA.MaxOpenConnections",
        "com.ibm.CORBA.MinOpenConnections",
        "com.ibm.CORBA.NoLocalInterceptors",
        "com.ibm.CORBA.ORBCharEncoding",
        "com.ibm.CORBA.ORBWCharDefault",
        "com.ibm.CORBA.RasManager",
        "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.SINOClient",
        "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SendingContextRunTimeSupported",
        "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.ServerSocketQueueDepth",
        "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable",
        "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.MinimumSize",
        "com.ibm.CORBA.enableClientCallbacks",
        "com.ibm.CORBA.enableLocateRequest",
        "com.ibm.CORBA.requestRetriesCount",
        "com.ibm.CORBA.requestRetriesDelay",
    };

    /** Names whose values are URLs (resolved against an applet's document base). */
    private static final String[] URL_NAMES = { "com.ibm.CORBA.InitialReferencesURL" };

    private static final String UNKNOWN_SOURCE = "[unknown]";

    private final Properties props;

    public BuiltinPropertyManager(com.ibm.CORBA.iiop.ORB orb) {
        ORB corbaOrb = orb;
        props = corbaOrb.readProperties(this, NAMES, URL_NAMES);
        corbaOrb.checkPropertyDefaults(props);
    }

    /** The properties read, with their sources. */
    public Properties getProperties() {
        return props;
    }

    public String[] getPropertyNames() {
        return NAMES;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public boolean setProperty(String key, String value) {
        setSourcedProperty(props, key, value, "setProperty");
        return true;
    }

    /** Sets the value, recording its source when p is a SourcedProperties. */
    public static void setSourcedProperty(Properties p, String key, String value, String source) {
        if (p instanceof SourcedProperties) {
            ((SourcedProperties) p).setProperty(key, value, source);
        } else {
            p.setProperty(key, value);
        }
    }

    /** The source of the latest value put in p, else its default source, else "[unknown]". */
    public static String getLatestSource(Properties p) {
        String source = (p instanceof SourcedProperties) ? ((SourcedProperties) p).getLatestSource() : null;
        return source != null ? source : UNKNOWN_SOURCE;
    }
}
