/*
 * Holds the NamedValue items of a dynamic invocation's argument list in insertion order. add and
 * add_item pass an empty Any made by the ORB to add_value, so every item is created and stored in
 * one synchronized method.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/** The argument list of a dynamic invocation. */
public class NVListImpl extends NVList {
    private final ORB orb;
    private final List items;

    public NVListImpl(ORB orb, int count) {
        this.orb = orb;
        // count is only an initial capacity and does not limit how many items can be added. A
        // negative count is clamped to zero because ArrayList would throw on it.
        this.items = new ArrayList(Math.max(count, 0));
    }

    public synchronized int count() {
        return items.size();
    }

    /** Adds an unnamed item holding a new empty Any. */
    public NamedValue add(int flags) {
        return add_value("", orb.create_any(), flags);
    }

    /** Adds a named item holding a new empty Any. */
    public NamedValue add_item(String name, int flags) {
        return add_value(name, orb.create_any(), flags);
    }

    /**
     * The given Any is stored, not copied, so later changes to it through the caller's reference
     * show in the list.
     */
    public synchronized NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    /**
     * Indexes outside 0 to count() minus one throw Bounds.
     */
    public synchronized NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        return (NamedValue) items.get(index);
    }

    public synchronized void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        items.remove(index);
    }
}
