package com.ibm.CORBA.iiop;

import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.Connection;

/**
 * A GIOP message being written for a connection: a 12-byte header, the Request or Reply header
 * and the body. send() fills in the header and writes the message.
 */
public class IIOPOutputStream extends com.ibm.rmi.iiop.CDROutputStream {
    public static final byte REQUEST = 0;
    public static final byte REPLY = 1;

    private final Connection connection;
    private byte messageType;
    private ClientGIOP clientGIOP;

    public IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, Connection connection) {
        super(orb);
        this.connection = connection;
        for (int i = 0; i < 12; i++) {
            write_octet((byte) 0);
        }
    }

    /** Writes a Request header (KeyAddr addressing in GIOP 1.2). */
    public void writeRequestHeader(int minor, int requestId, boolean responseExpected, byte[] key, String op) {
        giopMinor = minor;
        messageType = REQUEST;
        if (minor < 2) {
            write_ulong(0);                       // service contexts
            write_ulong(requestId);
            write_boolean(responseExpected);
            if (minor == 1) {
                write_octet_array(new byte[3], 0, 3);
            }
            writeOctets(key);
            write_string(op);
            write_ulong(0);                       // requesting principal
        } else {
            write_ulong(requestId);
            write_octet((byte) (responseExpected ? 3 : 0));
            write_octet_array(new byte[3], 0, 3);
            write_short((short) 0);               // KeyAddr
            writeOctets(key);
            write_string(op);
            write_ulong(0);                       // service contexts
            align(8);
        }
    }

    /** Writes a Reply header with the reply status. */
    public void writeReplyHeader(int minor, int requestId, int status) {
        giopMinor = minor;
        messageType = REPLY;
        if (minor < 2) {
            write_ulong(0);
            write_ulong(requestId);
            write_ulong(status);
        } else {
            write_ulong(requestId);
            write_ulong(status);
            write_ulong(0);
            align(8);
        }
    }

    private void writeOctets(byte[] data) {
        write_ulong(data.length);
        write_octet_array(data, 0, data.length);
    }

    /** Completes the GIOP header, writes the message to the connection and frees the buffer. */
    public void send() {
        int size = index - 12;
        buf[0] = 'G';
        buf[1] = 'I';
        buf[2] = 'O';
        buf[3] = 'P';
        buf[4] = 1;
        buf[5] = (byte) giopMinor;
        buf[6] = 0;
        buf[7] = messageType;
        buf[8] = (byte) (size >>> 24);
        buf[9] = (byte) (size >>> 16);
        buf[10] = (byte) (size >>> 8);
        buf[11] = (byte) size;
        try {
            connection.send(buf, index);
        } finally {
            releaseBuffer();
        }
    }

    public void setClientGIOP(ClientGIOP giop) {
        clientGIOP = giop;
    }

    public ClientGIOP getClientGIOP() {
        return clientGIOP;
    }
}
