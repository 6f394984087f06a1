package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextHelper;

/**
 * A corbaname URL: "corbaname:iiop:host[:port][/key]#a.kind/b" or "corbaname:rir:[/key]#name".
 * The corbaloc part names a naming context (key "NameService" by default); the %xx-escaped
 * stringified name after '#' is resolved in it. An empty name gives the context itself.
 */
public class Corbaname extends Corbaloc {
    private final String name;

    public Corbaname(String str) {
        super(str, (str.indexOf('#') < 0) ? str.length() : str.indexOf('#'), "NameService");
        int hash = str.indexOf('#');
        name = (hash < 0) ? "" : unescape(str.substring(hash + 1));
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        org.omg.CORBA.Object context = super.resolve(orb);
        if (name.length() == 0) {
            return context;
        }
        NameComponent[] components = toName(name);
        try {
            return NamingContextHelper.narrow(context).resolve(components);
        } catch (UserException e) {
            throw new BAD_PARAM("Cannot resolve " + name + ": " + e, NOT_RESOLVED, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Parses a stringified name: components split on '/', id and kind on the last '.', a
     * backslash takes the next character literally.
     */
    private static NameComponent[] toName(String s) {
        List components = new ArrayList();
        StringBuilder part = new StringBuilder();
        int dot = -1;
        for (int i = 0; i <= s.length(); i++) {
            char c = (i < s.length()) ? s.charAt(i) : '/';
            if (c == '\\' && i + 1 < s.length()) {
                part.append(s.charAt(++i));
            } else if (c == '/' || c == '\\') {
                if (part.length() == 0 || c == '\\') {
                    throw new BAD_PARAM("Bad stringified name " + s, BAD_SCHEME_PART, CompletionStatus.COMPLETED_NO);
                }
                components.add((dot < 0) ? new NameComponent(part.toString(), "")
                               : new NameComponent(part.substring(0, dot), part.substring(dot + 1)));
                part.setLength(0);
                dot = -1;
            } else if (c == '.') {
                dot = part.length();
                part.append(c);
            } else {
                part.append(c);
            }
        }
        return (NameComponent[]) components.toArray(new NameComponent[components.size()]);
    }
}
