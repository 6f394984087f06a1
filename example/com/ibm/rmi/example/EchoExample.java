/*
 * Runs as either an echo server or an echo client, chosen by the first argument, and both roles
 * build their ORB through init. The server connects an Echo servant, writes the servant's
 * stringified reference to a file and then blocks serving calls. The client reads that file and
 * resolves the reference. It sends one "echo" request carrying the remaining arguments joined by
 * spaces, prints the returned string and shuts its ORB down whatever happens.
 */
package com.ibm.rmi.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * An echo server and its client in two ORBs:
 * "server port iorFile" exports an echo object and writes its reference to the file;
 * "client iorFile words..." calls it with the words and prints the reply.
 */
public class EchoExample {

    /** The servant: operation "echo" takes a string and returns it. */
    static class Echo extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:example/Echo:1.0" };
        }

        /**
         * Any operation other than "echo" raises BAD_OPERATION with COMPLETED_NO, since nothing
         * has been read or done yet.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            if (!op.equals("echo")) {
                throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
            }
            String text = in.read_string();
            OutputStream out = handler.createReply();
            out.write_string(text);
            return out;
        }
    }

    private static ORB init(String listenerPort) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        if (listenerPort != null) {
            props.setProperty("com.ibm.CORBA.ListenerPort", listenerPort);
        }
        return ORB.init(new String[0], props);
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 3 && args[0].equals("server")) {
            ORB orb = init(args[1]);
            Echo echo = new Echo();
            // connect gives the servant its delegate, which object_to_string on the next line
            // relies on.
            orb.connect(echo);
            // The reference is written as US-ASCII, the same encoding the client decodes with.
            Files.write(Paths.get(args[2]), orb.object_to_string(echo).getBytes("US-ASCII"));
            System.out.println("Echo server listening on 127.0.0.1:" + args[1]);
            // run blocks the main thread, so the server keeps answering until the ORB shuts down.
            orb.run();
        } else if (args.length >= 2 && args[0].equals("client")) {
            ORB orb = init(null);
            try {
                // The cast exposes _request and _invoke; trim drops any trailing newline left in
                // the file.
                ObjectImpl echo = (ObjectImpl) orb.string_to_object(
                    new String(Files.readAllBytes(Paths.get(args[1])), "US-ASCII").trim());
                OutputStream out = echo._request("echo", true);
                // With only "client iorFile" given, the sublist is empty and the empty string is
                // sent.
                out.write_string(String.join(" ", java.util.Arrays.asList(args).subList(2, args.length)));
                // in stays null if _invoke throws, so the finally then releases null.
                InputStream in = null;
                try {
                    in = echo._invoke(out);
                    System.out.println(in.read_string());
                } catch (ApplicationException | RemarshalException e) {
                    // Both checked exceptions of _invoke are wrapped unchecked, so the call is not
                    // retried.
                    throw new IllegalStateException(e);
                } finally {
                    echo._releaseReply(in);
                }
            } finally {
                // Runs even when reading the file, resolving or calling fails, so the ORB is
                // always shut down.
                orb.shutdown(true);
            }
        } else {
            System.err.println("Usage: EchoExample server <port> <iorFile> | client <iorFile> <words...>");
            // Exit status 2 marks bad usage.
            System.exit(2);
        }
    }
}
