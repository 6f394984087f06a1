package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of the ORB's messages from the ORBMessages resource bundle.
 */
public class Utility {

    private static final String BUNDLE = "com.ibm.rmi.ras.ORBMessages";

    /** Returns the text for the key, or the key itself when the bundle has none. */
    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
