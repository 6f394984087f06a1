package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The object reference under which a code base servant is exported, with the SendingContext
 * CodeBase type id. It holds its target; no CodeBase operation is dispatched.
 */
public class CodeBase_Tie extends ObjectImpl {

    private static final String[] IDS = { "IDL:omg.org/SendingContext/CodeBase:1.0" };

    private final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl impl) {
        target = impl;
    }

    public String[] _ids() {
        return (String[]) IDS.clone();
    }
}
