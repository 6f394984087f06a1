package com.ibm.CORBA.iiop;

import java.util.Properties;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The ORB class that programs name in org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    public ORB() {
        super();
    }

    /**
     * Serves the bootstrap protocol from this ORB's listener: object key "INIT", operation "get"
     * (name to object reference, nil when this ORB has none) and "list" (the names). Only the
     * initial references registered in this ORB that are not local objects are served.
     */
    public void createBootstrapServer(Properties props) {
        publishINSService("INIT", new BootstrapServer());
    }

    private class BootstrapServer extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:omg.org/CORBA/InitialReferences:1.0" };
        }

        private org.omg.CORBA.Object served(String name) {
            org.omg.CORBA.Object obj = initialReferenceClient.getLocalReference(name);
            return (obj instanceof LocalObject) ? null : obj;
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            OutputStream out;
            if (op.equals("get")) {
                org.omg.CORBA.Object obj = served(in.read_string());
                out = handler.createReply();
                out.write_Object(obj);
            } else if (op.equals("list")) {
                java.util.List names = new java.util.ArrayList();
                String[] all = initialReferenceClient.getLocalNames();
                for (int i = 0; i < all.length; i++) {
                    if (served(all[i]) != null) {
                        names.add(all[i]);
                    }
                }
                out = handler.createReply();
                out.write_ulong(names.size());
                for (int i = 0; i < names.size(); i++) {
                    out.write_string((String) names.get(i));
                }
            } else {
                throw new org.omg.CORBA.BAD_OPERATION(op, 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            return out;
        }
    }
}
