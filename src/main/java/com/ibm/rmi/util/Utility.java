package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers of the ORB: debug printing, tie purging and value factory lookup.
 */
public class Utility {

    /** Writes a debug message through the ORB trace logger. */
    public static void dprint(Object obj, String msg) {
        ORBRas.orbTrcLogger.trace(8208L, obj, "dprint", msg);
    }

    /**
     * Called when an object is disconnected. This ORB keeps no cache of stubs for ties, so there
     * is nothing to purge.
     */
    public static void purgeStubForTie(org.omg.CORBA.Object obj) {
    }

    /**
     * Returns a new instance of the default value factory for the repository id: the class
     * <code>&lt;Name&gt;DefaultFactory</code> next to the value type, found through the context
     * class loader. "IDL:a/b/Name:1.0" (with omg.org/ read as org.omg.) and "RMI:a.b.Name:hash"
     * both give a.b.NameDefaultFactory. The class, codebase and ORB arguments are not used.
     * @throws MARSHAL when the id has no such factory
     */
    public static ValueFactory getFactory(Class clazz, String codebase, org.omg.CORBA.ORB orb, String repositoryId) {
        String className = null;
        if (repositoryId != null && repositoryId.startsWith("IDL:") && repositoryId.lastIndexOf(':') > 3) {
            String name = repositoryId.substring(4, repositoryId.lastIndexOf(':'));
            if (name.startsWith("omg.org/")) {
                name = "org.omg/" + name.substring(8);
            }
            className = name.replace('/', '.');
        } else if (repositoryId != null && repositoryId.startsWith("RMI:")) {
            int end = repositoryId.indexOf(':', 4);
            className = repositoryId.substring(4, end < 0 ? repositoryId.length() : end);
        }
        if (className == null) {
            throw new MARSHAL("No value factory for repository id " + repositoryId, 0, CompletionStatus.COMPLETED_NO);
        }
        className += "DefaultFactory";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class factory = Class.forName(className, true, loader != null ? loader : Utility.class.getClassLoader());
            return (ValueFactory) factory.getConstructor().newInstance();
        } catch (Exception e) {
            throw new MARSHAL("No value factory " + className + " for repository id " + repositoryId + ": " + e,
                    0, CompletionStatus.COMPLETED_NO);
        }
    }
}
