/*
 * Resolves and lists an ORB's initial references by combining several sources held here: locally
 * registered objects, named URLs, a default prefix, a services document and a remote bootstrap
 * server. setDefaultRefs must run before setDefaultRefsFromProperties for arguments to win. Named
 * URLs are stored with putIfAbsent, and the prefix is taken from properties only when it is still
 * unset. The services document is read afresh on each lookup, and a new reference to the bootstrap
 * server is built for each remote call. The maps are ConcurrentHashMaps and the two single
 * settings are volatile fields.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The initial references of an ORB. A name resolves from the references registered in this ORB,
 * then the -ORBInitRef URLs (arguments before ORB.init properties), the -ORBDefaultInitRef
 * prefix, the InitialReferencesURL document ("name=object URL" lines) and last the bootstrap
 * server at BootstrapHost:BootstrapPort (object key "INIT", operations "get" and "list").
 */
public class InitialReferenceClient {
    private final ORB orb;
    /**
     * Objects registered in this ORB. They are consulted before any URL or remote source.
     */
    private final Map localRefs = new ConcurrentHashMap();
    /**
     * Maps a name to an object URL string taken from arguments and properties. The first value
     * stored for a name is kept.
     */
    private final Map initRefs = new ConcurrentHashMap();
    /**
     * Prefix to which resolve appends "/" and the name.
     */
    private volatile String defaultInitRef;
    private volatile URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        if (name == null || name.length() == 0) {
            throw new InvalidName("Empty initial reference name");
        }
        if (obj == null) {
            throw new BAD_PARAM("Null initial reference " + name, 1330446360, CompletionStatus.COMPLETED_NO);
        }
        // putIfAbsent checks and inserts in one step, so of two registrations of the same name
        // only one succeeds; the other gets InvalidName.
        if (localRefs.putIfAbsent(name, obj) != null) {
            throw new InvalidName("Initial reference " + name + " is already registered");
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        if (name == null) {
            throw new InvalidName("Null initial reference name");
        }
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) localRefs.get(name);
        if (obj != null) {
            return obj;
        }
        String url = (String) initRefs.get(name);
        // The prefix is tried only when no explicit URL exists for the name. With prefix P and
        // name NameService, P/NameService is tried. A SystemException is traced and the lookup
        // falls through to the services document.
        if (url == null && defaultInitRef != null) {
            try {
                return orb.string_to_object(defaultInitRef + "/" + name);
            } catch (org.omg.CORBA.SystemException e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "resolve_initial_references", "Default init ref failed: " + e);
                }
            }
        }
        // Reached with url still null both when no prefix is set and when the prefix lookup
        // failed.
        if (url == null) {
            url = readServicesURL().getProperty(name);
        }
        if (url != null) {
            return orb.string_to_object(url);
        }
        // Used only after every local source has missed. It goes to the ORB's configured bootstrap
        // host and port.
        return bootstrapGet(orb.getBootstrapHost(), orb.getBootstrapPort(), name);
    }

    /** The names of every source but the -ORBDefaultInitRef prefix, without duplicates. */
    public String[] list_initial_services() {
        // LinkedHashSet drops duplicates and keeps first-seen order, so a name known both locally
        // and remotely appears once, in its local position.
        Set names = new LinkedHashSet(localRefs.keySet());
        names.addAll(initRefs.keySet());
        names.addAll(readServicesURL().stringPropertyNames());
        // A failure here is traced and skipped, so the locally known names are still returned.
        try {
            String[] remote = bootstrapList(orb.getBootstrapHost(), orb.getBootstrapPort());
            for (int i = 0; i < remote.length; i++) {
                names.add(remote[i]);
            }
        } catch (org.omg.CORBA.SystemException e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "list_initial_services", "Bootstrap server failed: " + e);
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** Asks the bootstrap server that args name (-ORBInitialHost, -ORBInitialPort). */
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] args) throws InvalidName {
        // Skips every local source. The server address comes from args, or from the ORB's
        // bootstrap settings when args lack it.
        return bootstrapGet(hostFrom(args), portFrom(args), name);
    }

    public String[] list_initial_services_remote(String[] args) {
        return bootstrapList(hostFrom(args), portFrom(args));
    }

    /** Takes "-ORBInitRef Name=URL" and "-ORBDefaultInitRef prefix" pairs from the arguments. */
    public void setDefaultRefs(String[] args) {
        // The bound i + 1 < length makes sure each flag has a value, so a flag in the last
        // position is ignored.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i])) {
                addInitRef(args[++i]);
            } else if ("-ORBDefaultInitRef".equals(args[i])) {
                // A later -ORBDefaultInitRef overwrites an earlier one, unlike -ORBInitRef, where
                // the first value for a name is kept.
                defaultInitRef = args[++i];
            }
        }
    }

    /**
     * Takes org.omg.CORBA.ORBInitRef ("Name=URL"), org.omg.CORBA.ORBInitRef.Name (URL) and
     * org.omg.CORBA.ORBDefaultInitRef; the arguments' values win.
     */
    public void setDefaultRefsFromProperties(Properties props) {
        if (props == null) {
            return;
        }
        for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // The 25 characters of "org.omg.CORBA.ORBInitRef." are stripped:
            // org.omg.CORBA.ORBInitRef.NameService gives NameService.
            if (key.startsWith("org.omg.CORBA.ORBInitRef.")) {
                initRefs.putIfAbsent(key.substring(25), props.getProperty(key));
            }
        }
        // Runs after the per-name keys, so on a clash the per-name property wins.
        if (props.getProperty("org.omg.CORBA.ORBInitRef") != null) {
            addInitRef(props.getProperty("org.omg.CORBA.ORBInitRef"));
        }
        // Set only when no argument supplied a prefix, which relies on setDefaultRefs having run
        // first.
        if (defaultInitRef == null) {
            defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
        }
    }

    private void addInitRef(String nameEqualsURL) {
        int eq = nameEqualsURL.indexOf('=');
        // eq > 0 rejects both a missing '=' and an empty name such as "=x". Such entries are only
        // traced.
        if (eq > 0) {
            // Splits at the first '=', so "A=x=y" maps A to "x=y".
            initRefs.putIfAbsent(nameEqualsURL.substring(0, eq), nameEqualsURL.substring(eq + 1));
        } else if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "addInitRef", "Ignored ORBInitRef " + nameEqualsURL);
        }
    }

    /** The document of "name=object URL" lines; it is read each time a lookup needs it. */
    public void setServicesURL(URL url) {
        servicesURL = url;
    }

    /**
     * With no URL set, or on a read error, the result is an empty Properties, so callers simply
     * find no names. try-with-resources closes the stream.
     */
    private Properties readServicesURL() {
        Properties refs = new Properties();
        URL url = servicesURL;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                refs.load(in);
            } catch (IOException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "readServicesURL", e);
            }
        }
        return refs;
    }

    /** For the bootstrap server: a reference registered in this ORB, or null. */
    public org.omg.CORBA.Object getLocalReference(String name) {
        return (org.omg.CORBA.Object) localRefs.get(name);
    }

    public String[] getLocalNames() {
        return (String[]) localRefs.keySet().toArray(new String[0]);
    }

    private String hostFrom(String[] args) {
        // The first -ORBInitialHost pair wins. Without one, the ORB's bootstrap host is used.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitialHost".equals(args[i])) {
                return args[i + 1];
            }
        }
        return orb.getBootstrapHost();
    }

    private int portFrom(String[] args) {
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitialPort".equals(args[i])) {
                try {
                    // A non-numeric value becomes BAD_PARAM instead of NumberFormatException.
                    return Integer.parseInt(args[i + 1]);
                } catch (NumberFormatException e) {
                    throw new BAD_PARAM("Bad -ORBInitialPort " + args[i + 1], 1330446344, CompletionStatus.COMPLETED_NO);
                }
            }
        }
        return orb.getBootstrapPort();
    }

    /** "get" on the bootstrap server; no answer, a nil one or no server give InvalidName. */
    private org.omg.CORBA.Object bootstrapGet(String host, int port, String name) throws InvalidName {
        org.omg.CORBA.Object obj;
        try {
            ObjectImpl server = bootstrapServer(host, port);
            // The request carries the name as one string, and the reply holds one object
            // reference.
            OutputStream out = server._request("get", true);
            out.write_string(name);
            org.omg.CORBA.portable.InputStream in = invoke(server, out);
            obj = in.read_Object();
            server._releaseReply(in);
        } catch (COMM_FAILURE | TRANSIENT | OBJECT_NOT_EXIST e) {
            throw new InvalidName(name + ": bootstrap server " + host + ":" + port + " failed: " + e);
        }
        if (obj == null) {
            throw new InvalidName(name);
        }
        return obj;
    }

    private String[] bootstrapList(String host, int port) {
        ObjectImpl server = bootstrapServer(host, port);
        org.omg.CORBA.portable.InputStream in = invoke(server, server._request("list", true));
        // The reply is an unsigned long count followed by that many strings: count 2, then
        // "NameService" and "RootPOA".
        String[] names = new String[in.read_ulong()];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.read_string();
        }
        server._releaseReply(in);
        return names;
    }

    private ObjectImpl bootstrapServer(String host, int port) {
        // Builds a reference with GIOP minor version 2 and object key INIT at host:port. It then
        // resolves it like any IOR, giving a stub with a GIOP client delegate.
        IOR ior = new IOR(orb, "", new Profile((byte) 2, host, port, new ObjectKey("INIT".getBytes())));
        return (ObjectImpl) new IorURL(ior, orb).resolve(orb);
    }

    /**
     * _invoke declares ApplicationException and RemarshalException as checked exceptions. Both are
     * wrapped in UNKNOWN with COMPLETED_MAYBE, since the server may have run the operation.
     */
    private static org.omg.CORBA.portable.InputStream invoke(ObjectImpl server, OutputStream out) {
        try {
            return server._invoke(out);
        } catch (ApplicationException | RemarshalException e) {
            throw new UNKNOWN("Bootstrap server: " + e, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
