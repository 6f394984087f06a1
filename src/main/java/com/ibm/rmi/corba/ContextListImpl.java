/*
 * Keeps the context names of a dynamic invocation in insertion order. Every method locks the
 * instance, so the bounds check and the access in item and remove see the same size.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/** The context property names a dynamic invocation sends. */
public class ContextListImpl extends ContextList {
    private final List items = new ArrayList();

    public ContextListImpl(ORB orb) {
    }

    public synchronized int count() {
        return items.size();
    }

    public synchronized void add(String ctx) {
        items.add(ctx);
    }

    public synchronized String item(int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        return (String) items.get(index);
    }

    /**
     * Removing shifts later names down by one: after removing index 0 from three names, the old
     * index 2 becomes index 1.
     */
    public synchronized void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        items.remove(index);
    }
}
