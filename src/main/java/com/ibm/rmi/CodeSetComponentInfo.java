package com.ibm.rmi;

/**
 * The native char and wchar code sets of an ORB.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    private final int charCodeSet;
    private final int wcharCodeSet;

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public int getCharCodeSet() {
        return charCodeSet;
    }

    public int getWCharCodeSet() {
        return wcharCodeSet;
    }
}
