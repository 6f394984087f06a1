package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the slots allocated by ORB initializers, with one value per slot for each thread.
 * It is usable only after the interceptor manager has called setSlotCount at the end of ORB
 * initialization.
 */
public class CurrentImpl extends LocalObject implements Current {

    private final com.ibm.rmi.corba.ORB orb;

    /** Number of allocated slots; -1 until ORB initialization is complete. */
    private volatile int slotCount = -1;

    private final ThreadLocal slots = new ThreadLocal();

    public CurrentImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** Makes the current usable with the given number of slots. */
    void setSlotCount(int count) {
        slotCount = count;
    }

    public Any get_slot(int id) throws InvalidSlot {
        Any value = threadSlots(id)[id];
        // A slot this thread never set holds an Any of tk_null.
        return value != null ? value : orb.create_any();
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        threadSlots(id)[id] = data;
    }

    /** The calling thread's slots, after checking that the current is ready and id was allocated. */
    private Any[] threadSlots(int id) throws InvalidSlot {
        int count = slotCount;
        if (count < 0) {
            // OMG minor 14: PICurrent used during ORB initialization.
            throw new BAD_INV_ORDER("PICurrent used before ORB initialization completed",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }
        if (id < 0 || id >= count) {
            throw new InvalidSlot("Slot " + id + " is not allocated (" + count + " slots)");
        }
        Any[] values = (Any[]) slots.get();
        if (values == null) {
            values = new Any[count];
            slots.set(values);
        }
        return values;
    }
}
