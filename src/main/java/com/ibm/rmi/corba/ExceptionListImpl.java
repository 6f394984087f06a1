/*
 * Keeps the TypeCodes of the user exceptions a dynamic invocation may raise, in the order added.
 * Each method locks the instance, so the bounds check and the access agree.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/** The TypeCodes of the user exceptions a dynamic invocation may raise. */
public class ExceptionListImpl extends ExceptionList {
    private final List items = new ArrayList();

    public synchronized int count() {
        return items.size();
    }

    public synchronized void add(TypeCode tc) {
        items.add(tc);
    }

    /**
     * Valid indexes run from 0 to count() minus one. An empty list throws Bounds for every index,
     * including 0.
     */
    public synchronized TypeCode item(int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        return (TypeCode) items.get(index);
    }

    public synchronized void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        items.remove(index);
    }
}
