package com.ibm.CORBA.iiop;

/**
 * A CDR output stream of the ORB. Alignment is counted from the start of the stream.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

    /** Writes the byte order flag of an encapsulation. */
    public abstract void putEndian();

    /** Returns a copy of the bytes written. */
    public abstract byte[] toByteArray();

    /** Gives the stream's buffer back to the pool it came from. */
    public abstract void releaseBuffer();

    /** Number of bytes written so far. */
    public abstract int getPosition();

    /** Pads the stream to the boundary. */
    public abstract void align(int boundary);
}
