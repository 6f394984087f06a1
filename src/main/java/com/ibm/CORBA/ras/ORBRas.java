package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.rmi.ras.BufferedTrcLogger;

/**
 * This class holds common static logger members for use by the ORB.
 */
public class ORBRas
{
	/** Logger for trace purposes*/
	public static OrbTrcLogger orbTrcLogger = new BufferedTrcLogger();
	
	/** Logger for message purposes */
	public static OrbMsgLogger orbMsgLogger = null;
	
	// RAS Properties 
    /** Flag specifying whether trace logging is enabled. */
	public static boolean isTrcLogging  = true;

	/** Flag specifying whether message logging is enabled. */
	public static boolean isMsgLogging  = false;

    /** Flag to indicate if ORB is running in Applet */
	public static boolean isRunningInApplet = false;
}
