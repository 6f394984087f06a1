package com.ibm.rmi.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Properties that remember where each value came from (a file, system properties, ORB.init, the
 * command line, ...). A value put in while a default source is set is recorded with that source.
 */
public class SourcedProperties extends Properties {

    private final Map sources = new Hashtable();
    private String defaultSource = null;
    private String latestSource = null;

    public SourcedProperties() {
    }

    /** Copies the entries of props, each recorded with the given source. */
    public SourcedProperties(Properties props, String source) {
        if (props != null) {
            for (Iterator i = props.stringPropertyNames().iterator(); i.hasNext();) {
                String key = (String) i.next();
                setProperty(key, props.getProperty(key), source);
            }
        }
    }

    /** Sets the source recorded for the values put in from now on; null records none. */
    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    /** Returns the source of the key's value, or null when none was recorded. */
    public String getSource(String key) {
        return (String) sources.get(key);
    }

    /** Returns the source of the latest value recorded, else the default source (may be null). */
    public String getLatestSource() {
        return latestSource != null ? latestSource : defaultSource;
    }

    public synchronized Object put(Object key, Object value) {
        Object old = super.put(key, value);
        if (defaultSource != null) {
            record(key, defaultSource);
        }
        return old;
    }

    /** Sets the value and records the given source for it. */
    public synchronized Object setProperty(String key, String value, String source) {
        Object old = super.put(key, value);
        record(key, source);
        return old;
    }

    private void record(Object key, String source) {
        if (source == null) {
            sources.remove(key);
        } else {
            sources.put(key, source);
            latestSource = source;
        }
    }
}
