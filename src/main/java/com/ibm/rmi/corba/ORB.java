/*
 * Turns ORB.init arguments and properties into configuration, starts plugins, interceptors and
 * initial services, and then serves the standard ORB operations; concrete subclasses supply the
 * CDR stream and GIOP factories. Startup goes through set_parameters, which stores the applet or
 * command-line inputs and calls orbParameters. That method sets the state to ACTIVE, gathers
 * plugin class names, parses properties into the fields below, builds buffer pools, loads plugins,
 * registers the POA, DynAny factory and interceptor services, and finally sets INITIALIZED. Most
 * public operations call checkState first, which rejects use before initialization starts or after
 * destruction. Deferred dynamic requests share a request vector and a response signal:
 * notifyResponse sets the signal and get_next_response waits on it.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.jvm.Constants;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 *
 * The ORB class provides a runtime ORB implementation.
 *
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {

    // Requests sent with send_multiple_requests_deferred and the
    // signal used to wake get_next_response.
    private Vector _dynamicRequests;
    /**
     * Set and notified by notifyResponse; get_next_response waits while it is clear, resets it
     * after each wake and then scans the requests again.
     */
    SynchVariable _svResponseReceived;

    /**
     * Bootstrap host
     */
    protected String ORBInitialHost = "";

    /**
     * Bootstrap port
     */
    protected int    ORBInitialPort;

    /**
     * Local Host Name defined by the user.
     * Will return "" if not defined
     */
    protected String ORBServerHost = "";

    /**
     * Local Port Number defined by the user.
     * Will return 0 if not defined
     */
    protected int    ORBServerPort = 0;

    /**
     * The host name of the applet's server, if any.
     * Will return "" if non-applet
     */
    protected String appletHost = "";

    /**
     * The URL of the applet used to initialize this ORB
     */
    protected URL appletCodeBase = null;

    /**
     * Native codeset.  Can be set through a property specifying a value
     * in java format (i.e. "8859_1") which will map to a registered OSF
     * codeset.  Anything we can't map will be assigned ISO8859-1 as the
     * encoding.
     */
    protected int charEncoding = 0x00010001;

    /**
     * Native wide codeset.  Defaults to UCS2, can be set through a
     * property to UTF16.
     */
    protected int wcharEncoding = 0x00010100;

    /**
     * Default wide codeset to use when encoding wstrings.
     */
    protected int wcharDefault = 0x00000000;

    /**
     * The server id
     */
    protected int serverId = -1;

    /**
     * Array of command line parameters passed into the ORB
     */
    protected String[] arguments = null;

    /**
     * Properties passed from user code in the ORB.init() call
     */
    protected Properties initProps = null;

    /**
     * Applet class instance passed from user code into the ORB.init() call
     */
    protected Applet  initApplet = null;

    /**
     * Size (in bytes) of a GIOP message buffer
     */
    protected int bufferSize = 2048;

    /**
     * Size (in bytes) of an outgoing GIOP fragment
     * Default is based on CDROutputStream.getDefaultBufferSize()
     */
    protected int fragmentSize = CDROutputStream.getDefaultBufferSize();

    /**
     * Size (in bytes) of an outgoing GIOP message buffer when marshalling data
     * of significant size.  By default, equivalent to a fragment size.
     */
    protected int largeDataBufferSize = fragmentSize;

    /**
     * Maximum size of the outgoing buffer pool
     * Default is 100
     */
    protected int outputBufferListSize = 100;

    /**
     * Maximum size of the outgoing buffer pool when using the large data
     * buffering feature.
     * Default is 20
     */
    protected int outputLargeDataBufferListSize = 20;

    /**
     * Controls whether LocateRequests are sent -- defaults to false
     */
    protected boolean useLocateRequest = false;

    /**
     * Server socket queue depth
     */
    protected int queueDepth = 0;

    /**
     * Controls whether proxy stubs are used (default 0 = false, 1 = true,
     * 2 = always use proxy stubs)
     */
    protected int proxyStubs = 0;

    /*
     * Set by the com.ibm.CORBA.AlwaysUseOMG4796 property.
     */
    private  boolean alwaysUseOMG4796    = false;

    /*
     * Set by the com.ibm.CORBA.AllowUserInterrupt property.
     */
    private boolean allowUserInterrupt   = false;

    /*
     * Names of properties whose values are hidden when tracing properties
     */
    protected Vector hiddenProperties = null;

    /*
     * PluginRegistry
     */
    protected PluginRegistry pluginRegistry;

    /**
     * Subcontract registry used to associate user tags and subcontracts.
     */
    protected SubcontractRegistry subcontractRegistry;

    /**
     * Interceptor registry
     */
    protected InterceptorManager interceptorManager;

    /*
     * Optional ObjectResolver.
     */
    protected ObjectResolver objectResolver = null;

    /**
     * Default port for initial service server
     */
    static final int defaultInitialServicesPort = 2809;


    /**
     * Set by setDebug(boolean); when true, some property parse failures are also reported through
     * dprint.
     */
    protected boolean debug = false;
    /**
     * True after the applet form of set_parameters. It makes readProperties use applet parameters
     * instead of system properties and command-line arguments, makes the applet host the default
     * bootstrap host, and stops ServerId from being read.
     */
    protected boolean isRunningInApplet = false;
    /**
     * Monitor that run() waits on; a thread blocked in run() resumes only when this object is
     * notified or the thread is interrupted.
     */
    protected Object shutdownObj = new Object();

    /**
     * Holds the initial reference table; it is created in the constructor so
     * register_initial_reference already works while orbParameters runs.
     */
    protected InitialReferenceClient initialReferenceClient;

    /**
     * Static, so it is shared by every instance of this class. It stays null until setTypeCode
     * receives a second entry, and ibmJVMTidyUp clears it.
     */
    private static Hashtable typeCodeMap = null;

    // holds up to one type code before the map is created
    private String savedId = null;
    /**
     * Paired with savedId: while typeCodeMap is null, the single cached type code lives in these
     * two fields.
     */
    private TypeCodeImpl savedCode = null;

    // Cache of value factories.
    // key is valuetypeid, value is valuefactory
    protected Hashtable valueFactoryCache = new Hashtable();

    /*
     * Defines the maximum size of the default thread pool
     * Defaults to the maximum integer value
     */
    private int tpMaxSize = Integer.MAX_VALUE;

    /*
     * Defines the minimum size of the default thread pool
     * Default value is 1.
     */
    private int tpMinSize = 1;

    /*
     * Defines the timeout to close inactive threads
     * Default value is -1
     */
    private long tpTimeOut = -1;

    /*
     * Defines whether the thread pool is growable or not
     * Default value is false
     */
    private boolean tpIsGrowable = false;

    /**
     * Number of retries to make on transient connect failures.
     */
    private int requestRetriesCount = 1;

    /**
     * Delay before retrying (milliseconds).
     */
    private int requestRetriesDelay = 0;

    /**
     * Amount of time to wait for a request to complete.
     */
    private int requestTimeout = 0;

    /**
     * Amount of time to wait for a locate request to complete.
     */
    private int locateRequestTimeout = 0;

    /*
     * Time in milliseconds to wait between fragments of the same request.
     */
    protected int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;

    /**
     * Amount of time to wait for a connection to be established.
     */
    private int connectTimeout = 0;

    /**
     * Support Client and Server Side Callbacks
     */
     private boolean clientCallback = false;

    /**
     * Ignore LocalInterceptors
     */
    private boolean noLocalInterceptors = false;

    /**
     * Support SendingContext::RunTime
     */
     private boolean cbSupported = true;

    /**
     * True when the local host was defaulted rather than specified by the user.
     */
    private boolean usingDefaultLocalHost = false;

    /**
     * Determines if Codebase URLs should be sent
     * [default=false]
     */
     private boolean codebaseURLEnabled = false;

    /**
     * Determines whether connection contexts are sent with each request
     */
    private boolean alwaysSendConnectionContexts = false;
    /**
     * Translates values of the deprecated sendCodeSetContext property into values of
     * SendConnectionContexts; checkForDeprecatedProperties passes it as the value map.
     */
    private static HashMap sendConnectionContextsMap = null;
    static
    {
        // Filled once at class load: true becomes always and false becomes once. A deprecated
        // value with no entry here has no translation and is dropped.
        sendConnectionContextsMap = new HashMap();
        sendConnectionContextsMap.put("true",  "always");
        sendConnectionContextsMap.put("false", "once");
    }

    /**
     * Defines the maximum number of open connections.
     * Default value is 240.
     */
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;

    /**
     * Defines the minimum number of connections that will remain open.
     * Default value is 100.
     */
    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    /**
     * Cached plugin references. Each getter looks its plugin up, then sets the matching checked
     * flag so later calls skip the registry lookup.
     */
    private PMIPlugin  pmiServer;

    private LSDPlugin lsdPlugin;

    /**
     * Filled by getWLMPlugin under the same caching rule as the other plugin fields.
     */
    private WLMPlugin fWLMPlugin;

    /**
     * J2EE Container ORB plugin
     */
    private J2EEContainerPlugin j2EEPlugin;

    /**
     * Once a plugin has been looked up for good, don't re-check for it.
     */
    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    /**
     * Set once a lookup has either found the plugin or ran after initialization finished; after
     * that the cached value is returned, even when it is null.
     */
    private boolean checkedWLMPlugin = false;

    /**
     * J2EE Container
     */
    private boolean checkedJ2EEPlugin = false;

    /*
     * BufferPool
     */
    private BufferPool bufferPool;

    /**
     * BufferPool for buffers pertaining to large data operations.
     */
    private BufferPool largeDataBufferPool;

    /*
     * GIOP Addressing Disposition
     */
    private short addressingDisposition = 0;


    /*
     * Servants used by the ORB to handle code base
     * requests and responses.
     */
    protected ObjectImpl servantOld = null;
    /**
     * Created on first need by getCodeBaseServant; servantOld serves partners for which
     * PartnerVersionUtil.useWChar is false and servantNew serves the rest.
     */
    protected ObjectImpl servantNew = null;


     /**
      * Delegate to use to do error check on all ORB methods and attributes
      * when the delegate in the stub has not been filled in
      */
     private DisconnectedDelegate disconnectedDelegate = null;

    /*
     * SINO behavior by default; can be set to false by property.
     */
     private boolean isSINOClient = true;

     /**
      * Highest GIOP minor version allowed. parseProperties accepts MaxGIOPMinor only between 1 and
      * this default, so the value can be lowered but never raised.
      */
     private byte maxGIOPMinor = 2;

    /*
     * track extended p/v
     */
    private short extendedVersionId = -1;

     /*
      * track partner v/r.
      */
     private ServiceContext partnerVersionCtx = null;

    // trace buffered before the RAS manager is set up
    private static BufferedTrcLogger traceBuffer = null;

    /**
     * Trace source name used by static methods, which have no instance to pass to the logger.
     */
    private final static String thisClassName = "com.ibm.rmi.corba.ORB";

    /**
     * Guards the one-time RAS setup in initializeORBRas; once it is TRUE, later ORBs in the same
     * JVM keep the loggers of the first RAS manager.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * Property set of the built-in property manager. parseProperties and the property getters read
     * it, and it exists only after orbParameters has run.
     */
    protected Properties propList;
    /**
     * Interceptor initializer and ORB plugin class names found by extractPlugins, kept in the
     * order they were first seen.
     */
    protected List interceptorList;
    protected List pluginList;
    /**
     * Maps each property name to the one PropertyManager that claimed it in readProperties;
     * getProperty and setProperty route their calls through it.
     */
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;

    /**
     * Plugin references, each guarded by its own lock object; every setter swaps its reference
     * inside that lock.
     */
    private ThreadPool fThreadPool     = null;
    /**
     * Lock objects only; their Boolean values are never read.
     */
    private Boolean fThreadPoolKey     = new Boolean(true);
    private ReaderPool fReaderPool     = null;
    private Boolean fReaderPoolKey     = new Boolean(true);
    private Boolean fTransportKey      = new Boolean(true);

    /**
     * Property name prefixes. The rest of a matching key is the class name of an interceptor
     * initializer or ORB plugin, which extractPlugins cuts off and collects.
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    /**
     * Upper bounds and defaults for the clamps in parseProperties and getTimeoutProperty; the
     * timeout constants are in milliseconds.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_RETRY_DELAY = 60000;
    private static final int MAX_REQUEST_TIMEOUT = Integer.MAX_VALUE;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = Integer.MAX_VALUE;
    private static final int MAX_FRAGMENT_TIMEOUT = 600000;
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;
    private static final int MAX_CONNECT_TIMEOUT = 300000;
    /**
     * Connection water-mark defaults; parseProperties caps MinOpenConnections at the high mark.
     */
    private static final int DEFAULT_HIGH_WATER_MARK = 240;
    private static final int DEFAULT_LOW_WATER_MARK  = 100;
    private static final int MIN_HIGH_WATER_MARK     =  0;
    /**
     * A ServerSocketQueueDepth value below this is raised to it.
     */
    private static final int MIN_SOCKET_QUEUE_DEPTH  = 50;

    /**
     * Built once by getCodeSetComponentInfo from the char and wchar codesets.
     */
    private CodeSetComponentInfo nativeCodeset = null;

    /**
     * createObjectURL throws once its iteration count goes above this, so at most two URL hops can
     * lead to a string that resolves.
     */
    private static final int maxObjectURLIterations = 2;

    /**
     * Maps PolicyType to PolicyFactory. The synchronized wrapper guards single calls, and
     * register_policy_factory also locks the map so its check and insert happen together.
     */
    private Map policyFactories = Collections.synchronizedMap( new HashMap() );

    /**
     * Created by publishINSService on first use and handed to the subcontract registry.
     */
    private INSRegistry insRegistry = null;

    /**
     * Per-thread ServantObject slot, set and cleared by the ProxyServantInvoke methods; each
     * thread sees only the value it stored itself.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    // The ORB can exist in these states:
    //      -NOTREADY (we have not started to initialize the ORB)
    //      -ACTIVE (the ORB is being initialized)
    //      -INITIALIZED (the ORB is now ready for use)
    //      -SHUTDOWN
    //      -INACTIVE
    //      -DESTROYED
    public static final int NOTREADY     = 0;
    /**
     * In this class orbParameters sets ACTIVE and then INITIALIZED, and checkState decides which
     * of these states allow calls.
     */
    public static final int ACTIVE = 1;
        public static final int INITIALIZED  = 2;
    public static final int SHUTDOWN     = 3;
        public static final int INACTIVE = 4;
    public static final int DESTROYED    = 5;

    //current state of the ORB
    private int orbState = NOTREADY;


    /**
     * Drops the static type code map so it can be reclaimed; both the normal path and the
     * exception path return true.
     */
    private static boolean ibmJVMTidyUp(){
        try{
            if(null != typeCodeMap){
                typeCodeMap.clear();
                typeCodeMap=null;
            }

            return true;
        }
        catch (Exception ex){
            return true;
        }
    }

    /**
     * Creates the helpers that must exist before set_parameters runs: the deferred request list,
     * the response signal, the initial reference client and the default subcontract registry. The
     * casts require this object to also be a com.ibm.CORBA.iiop.ORB.
     */
    protected ORB() {
        _dynamicRequests     = new Vector();
        _svResponseReceived = new SynchVariable();
        initialReferenceClient = new InitialReferenceClient(this);
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
    } // ctor

    /**
     * plugin registry
     */
    public PluginRegistry pluginRegistry() {

        // Null until orbParameters creates the registry.
        return pluginRegistry;
    }

    /**
     * interceptor registry
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        // checkState rejects calls before initialization starts, after the ORB becomes INACTIVE
        // and after destruction. ACTIVE passes, so initializeInterceptors can call this during
        // startup.
        checkState();
        return interceptorManager;
    }

    /**
     * Gets the <code>DisconnectedDelegate</code> delegate.
     * @return The <code>DisconnectedDelegate</code> delegate.
     */
     public DisconnectedDelegate getDisconnectedDelegate() {
       // Created on the first request and reused on later calls.
       if (null == disconnectedDelegate) {
           disconnectedDelegate = new DisconnectedDelegate();
       }
       return disconnectedDelegate;
     }

    /**
     * Initialize subcontract objects
     */
    protected void initializePrereqPlugins(List plugins) {
        // Plugin groups one and two load before the default subcontracts are registered. The
        // thread and reader pools are then taken from the registry, group three loads next, and
        // only after that is the transport element read.
        pluginRegistry.loadPrereqPluginsGroupOne( plugins);
        pluginRegistry.loadPrereqPluginsGroupTwo( plugins);

        getSubcontractRegistry().registerDefaultSubcontracts();
        // The bootstrap server is created only when the server subcontract registered under 0 is
        // exactly com.ibm.CORBA.iiop.ServerDelegate; a subclass does not match.
        if (getSubcontractRegistry().getServerSubcontract(0).getClass() == ServerDelegate.class) {
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
        }

        // setThreadPool throws NullPointerException when no plugin has supplied a ThreadPool
        // element, so one must be registered by this point; the reader pool and transport below
        // follow the same rule.
        setThreadPool( (ThreadPool) pluginRegistry.getElement( "com.ibm.CORBA.iiop.ThreadPool"));

        setReaderPool( (ReaderPool) pluginRegistry.getElement( "com.ibm.CORBA.transport.ReaderPool"));

        //Load the prereq group three
        pluginRegistry.loadPrereqPluginsGroupThree(plugins);

        setTransport( (Transport) pluginRegistry.getElement( "com.ibm.CORBA.transport.Transport"));
    }

    /**
     * Initialize all remaining plugins */
    protected void initializePlugins(List plugins) {

        // Loads the plugins that are not prerequisites; orbParameters runs this last, after the
        // POA, DynAny factory and interceptors are set up.
        pluginRegistry.loadPlugins( plugins);

    } // initializePlugins

    /**
     * Get the interceptors ready for use.
     * @param interceptors The list of interceptors to initialize.
     */
    protected void initializeInterceptors(List interceptors) {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "initializeInterceptors:490");
        }

        //Register the CodecFactory and PICurrent with the ORB
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        // Both services are registered before pre-init runs, so they are already in the initial
        // reference table when the initializers execute.
        CurrentImpl piCurrent = new CurrentImpl(this);

        try {
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent", piCurrent);

        } catch (InvalidName invalidName) {
            ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "initializeInterceptors:502",
                       invalidName);

            // Any InvalidName from these registrations aborts initialization with INTERNAL.
            throw new INTERNAL("initializeInterceptors:"+invalidName.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        // Reads the field through the checked getter, which passes because the state is ACTIVE
        // here. The pre-init result is fed into post-init, and PICurrent is marked complete only
        // after both have run.
        InterceptorManager interceptorManager = (InterceptorManager) getInterceptorManager();

        //Have the interceptor manager run pre init and post init
        interceptorManager.runPostInit(interceptorManager.runPreInit(interceptors));

        //mark the current as ready for use
        interceptorManager.initComplete(piCurrent);
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "initializeInterceptors:523");
        }
    }


    protected void initializeDynAnyFactory() {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "initializeDynAnyFactory:534");
        }
        //Register the DynAnyFactory with the ORB
        try {
            // Any failure to create or register the factory becomes INTERNAL and ends
            // initialization.
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "initializeDynAnyFactory:543",
                       e);

            throw new INTERNAL("initializeDynAnyFactory:"+e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "initializeDynAnyFactory:552");
        }
    }


    protected void initializePOA() {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "initializePOA:562");
        }
        try {
            // POACurrent is registered before RootPOA is created and registered; a failure in
            // either becomes INTERNAL.
            register_initial_reference("POACurrent", new POACurrent());
            register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this));
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "initializePOA:573",
                       e);

            throw new INTERNAL("initializePOA:"+e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "initializePOA:582");
        }
    }

    /* Initialize Ras utilities for this ORB by initializing a manager. */
    private static void initializeORBRas(String managerClassName, boolean isRunningInApplet) {
        // Only the first call in the JVM installs loggers; later calls return at once, whatever
        // manager name they pass.
        synchronized (ORBRasInitialized) {
            if (ORBRasInitialized.booleanValue()) {
                return;
            }

            ORBRasManager manager = null;
            // A null or empty class name selects the default manager.
            boolean useDefault = (managerClassName == null || managerClassName.equals(""));

            if (!useDefault) {
                try {
                    // A class that cannot be loaded, instantiated or cast to ORBRasManager falls
                    // back to the default manager after the error is printed to standard error.
                    Class managerClass = Util.loadClass(managerClassName, null, null);
                    manager = (ORBRasManager) managerClass.newInstance();
                } catch (Exception e) {
                   useDefault = true;
                   System.err.println("Could not start RAS Manager " + managerClassName);
                   e.printStackTrace();
                } // xif
            } // xif

            if (useDefault) {
                manager = new DefaultORBRasManager();
            } // xif

            // preserve all trace written before the manager is set up
            if(ORBRas.orbTrcLogger instanceof BufferedTrcLogger){
                // The pre-setup logger is kept if it buffered entries, so traceBufferedTrace can
                // replay them into the new trace logger; it is then silenced.
                traceBuffer = (BufferedTrcLogger) ORBRas.orbTrcLogger;
            }
            ORBRas.orbTrcLogger.setLogging(false);

            // Replaces both static loggers, so every later trace and message call in the JVM goes
            // to the new manager's loggers.
            ORBRas.orbMsgLogger  = manager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");
            ORBRas.orbTrcLogger  = manager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas");

            ORBRas.isRunningInApplet = isRunningInApplet;
            ORBRasInitialized = Boolean.TRUE;
        } // xsync
    } // initializeOrbRas

    /**
     * Sets the debugging state of the ORB based on the debug property.
     */
    private  void setDebug(boolean enable) {

            // When trace logging is already active, the property is not consulted and debug stays
            // false.
            if (ORBRas.isTrcLogging) return;

        //Set the initial debug state
        this.debug = enable;

        // A null value makes the two-argument form switch both loggers together.
        String dbg = propList.getProperty("com.ibm.CORBA.Debug");

        setDebug(dbg, this.debug);

    } // setDebug


    /**
     * Enables or disables trace or message logging based on the input arguments
     * @param dbg The value of the debug property, which dictates
     * what type of logging should be enabled or disabled.
     * If null is passed, both trace and message logging are enabled or disabled.
     * @param enable True indicates turning logging on, false turns logging off
     */
    private void setDebug(String dbg, boolean enable)
    {
        // Example with enable true: Debug=trace turns trace on and messages off, Debug=message
        // does the reverse, and null or any other value turns both on. With enable false each
        // choice is inverted.
        if (dbg == null)
        {
            ORBRas.orbTrcLogger.setLogging(enable);
            ORBRas.orbMsgLogger.setLogging(enable);
            return;
        }
        if (dbg.equals("trace"))
        {
            ORBRas.orbTrcLogger.setLogging(enable);
            ORBRas.orbMsgLogger.setLogging(!enable);
            return;
        }
        if (dbg.equals("message"))
        {
            ORBRas.orbTrcLogger.setLogging(!enable);
            ORBRas.orbMsgLogger.setLogging(enable);
            return;
        }

        //If property value is neither trace nor message
        ORBRas.orbTrcLogger.setLogging(enable);
        ORBRas.orbMsgLogger.setLogging(enable);
        return;
    } // setDebug

    /**
     * Sets the output to which logging should be directed for each log type
     * (message and trace) based on values from the property list for the ORB.
     */
    private  void setDebugFile() {

        // Debug.Output names the destination and Debug decides which logger gets it; any value
        // other than trace or message sends both loggers there.
        String fileName = propList.getProperty("com.ibm.CORBA.Debug.Output");

        String dbg = propList.getProperty("com.ibm.CORBA.Debug");

        if (dbg == null)
        {
            ORBRas.orbTrcLogger.setLoggingOutput(fileName);
            ORBRas.orbMsgLogger.setLoggingOutput(fileName);
            return;
        }
        if (dbg.equals("trace"))
        {
            ORBRas.orbTrcLogger.setLoggingOutput(fileName);
            return;
        }
        if (dbg.equals("message"))
        {
            ORBRas.orbMsgLogger.setLoggingOutput(fileName);
            return;
        }

        //If property value is neither trace nor message
        ORBRas.orbTrcLogger.setLoggingOutput(fileName);
        ORBRas.orbMsgLogger.setLoggingOutput(fileName);
        return;
    } // setDebugFile


    /**
     * print a debug message.
     */
    private void dprint(String msg) {
        Utility.dprint(this, msg);
    } // dprint

    /**
     * Get the Server ID */
    protected int getServerId() {
    return serverId;
    } // getServerId


    /**
     * Get a property based on a key from the propertyManagers*/
    protected String getProperty(String key) {
        // Only keys claimed by a PropertyManager in readProperties are answered; an unknown or
        // null key gives null.
        if (key != null && propManagers.containsKey(key)) {
            PropertyManager currentPM = (PropertyManager) propManagers.get(key);
            return currentPM.getProperty(key);
        } // xif
        return null;
    } // getProperty


    /**
     * Delegates to the manager that owns the key and returns its result; an unowned or null key
     * returns false and nothing is stored.
     */
    public boolean setProperty(String key, String value) {
        if (key != null && propManagers.containsKey(key)) {
            PropertyManager currentPM = (PropertyManager) propManagers.get(key);
            return currentPM.setProperty(key, value);
        } // xif
        return false;
    } // setProperty

    /**
     * Get the Bootstrap host name*/
    protected String getBootstrapHost() {
        return ORBInitialHost;
    } // getBootstrapHost

    /**
     * Get the Local Host name */
    protected String getLocalHost() {
        return ORBServerHost;  //will return "" if not defined...
    } // getLocalHost


    /**
     * Returns the local host specified by the user, or null if the
     * local host was defaulted.*/
    public String getUserSpecifiedLocalHost() {

        // checkCommonPropertyDefaults sets usingDefaultLocalHost when it filled in LocalHost
        // itself.
        return (usingDefaultLocalHost) ? null : ORBServerHost;

    }  // getUserSpecifiedLocalHost

    /**
     * Return the IP address of the local host.*/

    private String getLocalHost2() {
        try {
            // Returns the textual IP address rather than a host name; a lookup failure becomes
            // INTERNAL.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception lookupException) {
            ORBRas.orbTrcLogger.exception(4104L,
                        thisClassName,
                       "getLocalHost2:820",
                       lookupException);

            throw new INTERNAL("getLocalHost2:"+lookupException.toString(), 1229124995,
                                CompletionStatus.COMPLETED_NO);
        }
    }  // getLocalHost2

    /**
     * Get the Bootstrap port number.
     * If not found default to port 2809.
     */
    protected int getBootstrapPort() {
        int port;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing property
            // ends in the catch as well. Both cases fall back to 2809, which is written back with
            // a default source label.
            port = Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));

        } catch (NumberFormatException ex) {
            if (debug)
                dprint("caught exception while reading bootstrap server port number " + ex);
            port = defaultInitialServicesPort;
            BuiltinPropertyManager.setSourcedProperty(propList, "com.ibm.CORBA.BootstrapPort", String.valueOf(port), "Default (no value specified)");
        } // Endtry-catch
        return port;

    } // getBootstrapPort

    /**
     * Get the URL for the initial services server
     */
    protected URL getInitialReferencesURL() {
        URL url = null;
        // A missing property and a malformed URL both give null; a malformed value is only traced.
        String urlString = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (urlString != null) {
            try { url = new URL(urlString);
            } catch (MalformedURLException mfe) {
                ORBRas.orbTrcLogger.exception(4104L,
                            this,
                           "getInitialReferencesURL:868",
                           mfe);
            }
        }
        return url;
    } // getInitialReferencesURL

    /**
     * Get the Listener port number.
     * If not found return 0 */
    public synchronized int getListenerPort() {
        int port = 0;

        // A missing or non-numeric ListenerPort gives 0.
        String hPort = propList.getProperty("com.ibm.CORBA.ListenerPort");
        try {
            if (hPort != null)
                port = Integer.parseInt(hPort);
        } catch (NumberFormatException ex) {
            if (debug)
                dprint("caught exception while reading listener port number " + ex);
            port = 0;
        } // Endcatch
        return port;

    } // getListenerPort

    /**
     * Get the ThreadPool plugin
     * @return ThreadPool plugin*/
    protected ThreadPool getThreadPool()
    {
    ThreadPool retTP = null;

    // A pool that was never set throws NullPointerException with a localized message, so callers
    // never receive null.
    if(fThreadPool != null)
    {
        synchronized(fThreadPoolKey)
        {
        retTP = fThreadPool;
        }
    }

    else
    {
        NullPointerException npExc = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                  "getThreadPool:917",
                  npExc.toString());
        }
        throw npExc;
    }

    return retTP;
    }

    /**
     * Set the ThreadPool plugin object.
     * @param plugin ThreadPool plugin*/
    protected void setThreadPool(ThreadPool plugin)
    {
    // A null plugin throws instead of clearing the pool. Setting the same pool again skips
    // cleanup; replacing a different pool cleans up the old one under the lock before the swap.
    if(plugin != null)
    {
        synchronized(fThreadPoolKey)
        {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                  "setThreadPool:947",
                  "Setting ThreadPool plugin={0}",
                  plugin);
        }
        if ((plugin != fThreadPool) && (fThreadPool != null))
            // Clean up the threads of the pool being replaced.
            fThreadPool.cleanup();
        fThreadPool = plugin;
        }
    } else
    {
        NullPointerException npExc = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                  "setThreadPool:940",
                  npExc.toString());
        }
        throw npExc;
    }
    }

    /**
     * Get the ReaderPool plugin object.
     * @return ReaderPool plugin*/
    public ReaderPool getReaderPool()
    {
    ReaderPool retRP = null;

    // Like getThreadPool, this throws NullPointerException until setReaderPool has run.
    if(fReaderPool != null)
    {
        synchronized(fReaderPoolKey)
        {
        retRP = fReaderPool;
        }
    }

    else
    {
        NullPointerException npExc = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                  "getReaderPool:982",
                  npExc.toString());
        }
        throw npExc;
    }
    return retRP;
    }

    /**
     * Set the ReaderPool plugin object.
     * @param plugin ReaderPool plugin*/
    protected void setReaderPool(ReaderPool plugin)
    {
    // Unlike setThreadPool, the old reader pool is replaced without any cleanup; null throws.
    if(plugin != null)
    {
        synchronized(fReaderPoolKey)
        {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                  "setReaderPool:1011",
                  "Setting ReaderPool plugin={0}",
                  plugin);
        }
        fReaderPool = plugin;
        }
    }
    else
    {
        NullPointerException npExc = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                  "setReaderPool:1004",
                  npExc.toString());
        }
        throw npExc;
    }
    }

    /**
     * Set the Transport plugin object.
     * @param plugin Transport plugin*/
    protected void setTransport(Transport plugin)
    {
    if(plugin != null)
    {
        synchronized(fTransportKey)
        {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                          "setTransport:1055",
                          "Setting Transport plugin",
                          plugin);
        }
        // The transport is kept by the transport manager, not in a field of this class; the lock
        // only makes concurrent setters run one after another.
        getTransportManager().setTransport(plugin);
        }
    }
    else
    {
        NullPointerException npExc = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                          "setTransport:1047",
                          npExc.toString());
        }
        throw npExc;
    }
    }

    /**
     * Get the WLMPlugin
     * @return WLMPlugin*/
    public WLMPlugin getWLMPlugin() {
      // Once the checked flag is set, later calls return the cached value, even when it is null.
      if ( this.checkedWLMPlugin )
         return this.fWLMPlugin;

      // checkState(true) throws only for NOTREADY or DESTROYED, and the state it returns decides
      // below whether the result is cached.
      int state = this.checkState(true);
      // The registry is null before orbParameters runs, and the plugin then stays null.
      if ( this.pluginRegistry != null )
         this.fWLMPlugin = (WLMPlugin)this.pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin");

      // Keep checking on later accesses while the ORB is still being initialized
      if ( (this.fWLMPlugin != null) || (state > ACTIVE) )
         this.checkedWLMPlugin = true;

      return this.fWLMPlugin;
    }

    /**
     * Get the object resolver plugin
     * @return ObjectResolver plugin*/
    protected ObjectResolver getObjectResolver()
    {
    return objectResolver;
    }

    /**
     * Internal ORB register API.
     * @param obj Object to be registered.
     * @param profile Profile used by object.                           */
    public void register(org.omg.CORBA.Object obj, Profile profile) {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "register:1135",
                    obj.getClass().getName());
        }

        // register needs an ObjectResolver, which the application form of set_parameters reads
        // from the com.ibm.CORBA.ObjectResolver init property; without one, OBJ_ADAPTER is thrown.
        if (this.objectResolver == null)
        {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                      "register:1141",
                                    com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            }
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
        }

        try {
            // Server subcontract 1 creates the reference with no user key, whereas connect uses
            // subcontract 0. Any exception from the lookup or from createObjref becomes
            // OBJ_ADAPTER.
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null, obj, profile);
        }
        catch(Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "register:1157",
                       ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):"+ex.toString(),
                                  1229126539, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "register:1167");
        }
    }

    public void register(org.omg.CORBA.Object servant, byte[] key, Profile profile){
       // Wraps the raw key bytes in a UserKeyImpl and takes the UserKey path.
       register(servant, new UserKeyImpl(key), profile);
    }

    public void register(org.omg.CORBA.Object servant, UserKey key, Profile profile) {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "register:1196",
                    servant.getClass().getName());
        }

        if (this.objectResolver == null)
        {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                      "register:1202",
                                    com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));
            }
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
        }

        try {
            // Same path as the profile-only form, except that the user key is passed to
            // createObjref.
            getSubcontractRegistry().getServerSubcontract(1).createObjref(key, servant, profile);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "register:1219",
                       ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:"+ex.toString(),
                                  1229126540, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "register:1229");
        }
    }

    public void unregister(org.omg.CORBA.Object servant) {
        try {
            // Any failure of disconnect, an OBJ_ADAPTER included, is rethrown as a new OBJ_ADAPTER
            // marked COMPLETED_MAYBE.
            disconnect(servant);
        }
        catch(Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "unregister:1247",
                       ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:"+ex.toString(),
                                  1229126541, CompletionStatus.COMPLETED_MAYBE);
        }
    } // unregister

    /**
     * Store the applet parameters and initialize the ORB with them.
     * @param anApplet Applet passed to ORB.init()
     * @param someProps Properties passed to ORB.init()              */
    protected void set_parameters( Applet anApplet, Properties someProps )  {

       // Applet mode changes the property sources read later and the default bootstrap host.
       isRunningInApplet = true;
       this.initApplet = anApplet;
       this.initProps = someProps;

       // If in AppletMode define appletHost.
       if (anApplet != null) {
          // A null applet leaves appletHost empty and the code base null.
          appletHost = anApplet.getCodeBase().getHost();
          appletCodeBase = anApplet.getCodeBase();
        }

      // Command-line arguments are null in applet mode, so properties come from the applet
      // instead.
      orbParameters( null, anApplet, someProps);
    }

    /**
     * Store the application parameters and initialize the ORB with them.
     * @param commandLineArgv Array of commandLineArguments
     * @param someProps Properties object  */
    protected void set_parameters( String[] commandLineArgv, Properties someProps ) {

        isRunningInApplet = false;

        this.arguments = commandLineArgv;
        this.initProps = someProps;

        // set the ObjectResolver now, since it's in the properties
        if(someProps != null) {
            // Read with Properties.get, so the value must be the resolver instance itself, stored
            // with put; a string under this key would fail the cast.
            objectResolver = (ObjectResolver) someProps.get("com.ibm.CORBA.ObjectResolver");
        }

        orbParameters( commandLineArgv, null, someProps);

        // Transports are started here only when a ListenerPort property was supplied.
        if (propList.getProperty("com.ibm.CORBA.ListenerPort")!= null)
        {
        getTransportManager().initTransports();
    }
    }

    /**
     * Handles the input parameters for the ORB and initializes it.*/
    protected void orbParameters(String[] commandLineArgv, Applet anApplet, Properties someProps)
    {

        // ACTIVE is set first so that calls guarded by checkState during initialization, such as
        // getInterceptorManager, are not rejected as uninitialized.
        setState(ACTIVE);

    // Each call creates fresh registries and lists, replacing any left by an earlier call.
    pluginRegistry = new PluginRegistry(this);

    // interceptor registry
    interceptorManager = new InterceptorManager(this);

    // lists used for plugins
    interceptorList = new ArrayList();
    pluginList = new ArrayList();
    propManagers = new HashMap();

    // builtin PropertyManager
    orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB) this);

    // propList is the built-in manager's property set, filled by that manager; every later
    // property read in this class uses it.
    propList = orbPropMgr.getProperties();

    // extract plugins from property files, system properties and user-specified properties
    extractPlugins(interceptorList, pluginList, getSystemPropertyList(), someProps);

    // Properties are parsed before the pools below are created, because the pools use the parsed
    // fragment and large-data sizes.
    this.parseProperties(propList);

    // No pool is made when the fragment size is 0 or equals the stream default, so getBufferPool
    // then returns null. Example: a parsed size of 4096 that differs from the default gives a pool
    // of up to outputBufferListSize buffers of 4096 bytes.
    if (fragmentSize > 0 && fragmentSize != CDROutputStream.getDefaultBufferSize())
        bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);

    // The large-data pool follows the same rule, sized by LargeDataBufferSize and
    // MaxLargeDataBufferPoolSize.
    if(largeDataBufferSize > 0 && largeDataBufferSize != CDROutputStream.getDefaultBufferSize())
    {
       if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                                        "orbParameters:1382",
                                        "Creating a pool of " +
                                        largeDataBufferSize +
                                        "-bytes buffers. The capacity of the " +
                                        "pool is " +
                                        outputLargeDataBufferListSize );
       }

       largeDataBufferPool = new BufferPool("LargeDataBufferPool",
         largeDataBufferSize,outputLargeDataBufferListSize);
    }//end if using large data pool

    // Prerequisite plugins load before the default initial references are set, so the
    // subcontracts, pools and transport exist before the services below are registered.
    initializePrereqPlugins(pluginList);

    // Default references come first from the command-line arguments and then from the init
    // properties.
    initialReferenceClient.setDefaultRefs(commandLineArgv);
    initialReferenceClient.setDefaultRefsFromProperties(someProps);

    // The POA, DynAny factory, interceptors and remaining plugins follow in this order, so
    // interceptor initializers run with the POA and DynAny factory already registered.
    initializePOA();
    initializeDynAnyFactory();
    initializeInterceptors(interceptorList);
    initializePlugins(pluginList);

    // Only a complete pass reaches INITIALIZED; an exception above leaves the ORB in ACTIVE.
    setState(INITIALIZED);

    }  // orbParameters


    /*
     * Returns a copy of the valid property names.
     */
    protected String[] getPropertyNames() {
           // The copy means callers cannot change the manager's own array.
           String[] thePropsActiveOPI = orbPropMgr.getPropertyNames();

        int len = thePropsActiveOPI.length;

        String[] propertyNames = new String[len];

        System.arraycopy(thePropsActiveOPI, 0, propertyNames, 0, len);
        return (propertyNames);
    }

    /**
     * @return true if the parameter can be specified without a following value.*/
    protected boolean singleParam(String param) {
        // Subclasses may override this to name flags that take no value; here every -ORB argument
        // expects one.
        return (false);
    } // singleParam

    /**
     * This method searches the commandline arguments, storing anything that looks like a property
     * into the passed in Properties object.*/
    protected void findPropertiesFromArgs(/*IN*/     Properties p,
                                          /*IN*/     String[]   args,
                                          /*IN*/     String[]   names)
    {
        // Null arguments add nothing.
        if (args == null)
            return;

        Properties temp = new Properties();
        String str;

        for (int i = 0; i < args.length; i++) {
            str = args[i];

            // Example: -ORBInitialHost myhost stores org.omg.CORBA.ORBInitialHost and
            // com.ibm.CORBA.InitialHost, both set to myhost, and advancing i consumes the value.
            if (str != null && str.startsWith("-ORB")) {

                // A flag without a value stores its own text as the value.
                if ( singleParam(args[i]) ) {

                    temp.put("org.omg.CORBA." + args[i].substring(1), args[i]);
                    temp.put("com.ibm.CORBA." + args[i].substring(4), args[i]);

                } else {

                    // A trailing flag with no value after it, or one followed by null, is dropped.
                    if ((i+1) < args.length && args[i+1] != null) {
                        temp.put("org.omg.CORBA." + args[i].substring(1), args[i+1]);
                        temp.put("com.ibm.CORBA." + args[i].substring(4), args[i+1]);
                        i++;
                    } // xif

                } // xif

            } // xif

        } // look through args

            // Only names in the given list survive, after deprecated names have been mapped.
            findPropertiesFromProperties(p, temp, names);
    } // findPropertiesFromArgs


    /**
     * This method searches the applet to find property values, storing them
     * into the passed in Properties object.
     * URL properties are made relative to the Applet's Document Base*/
    protected void findPropertiesFromApplet(/*IN*/ Properties p,
                                            /*IN*/ Applet a,
                                            /*IN*/ String[] names,
                                            /*IN*/ String[] urlNames)
    {
        // Without an applet there are no applet parameters.
        if (a == null)
            return;

        Properties temp = new Properties();

        int i = 0;
        // Each known property name is looked up as an applet parameter of the same name.
        while (i < names.length)
        {
            String appletName = a.getParameter(names[i]);
            if (appletName != null)
                temp.put(names[i], appletName);

            i++;
        }
        findPropertiesFromProperties(p, temp, names);


        // For any URL properties, resolve them against the document base
        i = 0;
        // URL-valued properties, including ones set by earlier sources, are made absolute against
        // the applet's document base; a value that does not form a URL is left as it was.
        while (i < urlNames.length)
        {
            String curValue = p.getProperty(urlNames[i]);
            if (curValue != null)
            { try
                { p.put(urlNames[i], new URL(a.getDocumentBase(), curValue).toExternalForm());
                } catch (MalformedURLException e)
                {}
            }

            i++;
        }

    } // findPropertiesFromApplet


    /**
     * Runs under doPrivileged, so a security manager checks this class's permissions rather than
     * those of its callers.
     */
    private static String getSystemProperty(final String name) {
       return (String) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run() {
            return System.getProperty(name);
         }
       }
       );
    }

    /**
     * The same privileged read for the whole system property set, used as a plugin source.
     */
    private static Properties getSystemPropertyList() {
       return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
         public Object run() {
            return System.getProperties();
         }
       }
       );
    }

    /**
     * Claims each name for pmgr and returns the values merged from every source; later sources
     * overwrite earlier ones, and each value is tagged with its source.
     */
    protected Properties readProperties(PropertyManager pmgr, String[] names,
                                        String[] urlNames)
    {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "readProperties:1564",
                    pmgr.getClass().getName());
        }
        SourcedProperties newProps = new SourcedProperties();

        //parm checking
        if(names == null || names.length == 0)
            return newProps;

        // Ownership is recorded before any value is read. A second manager claiming the same name
        // gets BAD_PARAM, and names claimed earlier in the same call stay registered even when a
        // later name fails.
        if(pmgr != null)
        {
            // Each property can be managed by only one property manager.
            int nLength = names.length;

            for(int j = 0;j < nLength;j++)
            {
              if(this.propManagers.containsKey(names[j]) == false)
              {
                this.propManagers.put(names[j], pmgr);
              }//endif property has not been managed
              else
              {
                throw new BAD_PARAM("Invalid property name: " +
                                    names[j] +
                                    " already managed by " +
                                    propManagers.get(names[j]),
                                    1229124130,
                                    CompletionStatus.COMPLETED_NO);
              }

            }//end for each property name

        }
        else
        {
            throw new BAD_PARAM("PropertyManager is null",
                                1229124129,
                                CompletionStatus.COMPLETED_NO);
        }

        // Both paths end in the same orb properties file name, first under the Java home lib
        // directory and then in the user's home directory.
        String native_iiopPropFileName  = System.getProperty("java.home") +
                                          File.separator + "lib" + File.separator +
                                          Constants.orb_properties;

        String user_iiopPropFileName    = System.getProperty("user.home") +
                                          File.separator +
                                          Constants.orb_properties;

        // Later sources override earlier ones.
        if (!isRunningInApplet)
        {
          // Application order is JDK file, user file, system properties, ORB.init properties and
          // then the command line, so -ORB arguments win. setDefaultSource labels whatever each
          // step writes.
          newProps.setDefaultSource("File: " + native_iiopPropFileName);
          findPropertiesFromProperties(newProps,
                getPropertiesFromFile(native_iiopPropFileName), names);
          newProps.setDefaultSource("File: " + user_iiopPropFileName);
          findPropertiesFromProperties(newProps,
                getPropertiesFromFile(user_iiopPropFileName), names);
          newProps.setDefaultSource("System properties");
          findORBPropertiesFromSystem(newProps, names);
          newProps.setDefaultSource("ORB.init");
          findPropertiesFromProperties(newProps, initProps, names);
          newProps.setDefaultSource("Command line args");
          findPropertiesFromArgs(newProps, arguments, names);
        } else {
          // Applets skip system properties and the command line; applet parameters are read last
          // and therefore win.
          newProps.setDefaultSource("File: " + native_iiopPropFileName);
          findPropertiesFromProperties(newProps,
                getPropertiesFromFile(native_iiopPropFileName), names);
          newProps.setDefaultSource("File: " + user_iiopPropFileName);
          findPropertiesFromProperties(newProps,
                getPropertiesFromFile(user_iiopPropFileName), names);
          newProps.setDefaultSource("ORB.init");
          findPropertiesFromProperties(newProps, initProps, names);
          newProps.setDefaultSource("Applet parameter");
          findPropertiesFromApplet(newProps, initApplet, names, urlNames);
        }
        // Set the default source to null
        newProps.setDefaultSource(null);

        // The trace lists each merged value with its source, masking the values of names listed in
        // HidePropertyValues.
        if (ORBRas.isTrcLogging) {

           StringBuffer returnProps = new StringBuffer();
           Iterator iterator = newProps.entrySet().iterator();

           returnProps.append("{");

           // max is the last index, so a comma and newline go between entries but not after the
           // last one.
           int max = newProps.size() - 1;
           for (int ii = 0; ii <= max; ii++) {
              Map.Entry entry = (Map.Entry)iterator.next();
              String key = (String)entry.getKey();

              // Do not write the values of hidden properties
              if (hiddenProperties != null &&
                  hiddenProperties.contains(key))
              {
                  returnProps.append(key + "=" + "************");
              }
              else
              {
              returnProps.append(key + "=" + entry.getValue());
              }

              returnProps.append(" - Source: " + newProps.getSource(key));
              if (ii < max) returnProps.append(",\n");
           }

           returnProps.append("}");
           ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "readProperties:1645",
                    returnProps.toString());
        }

         return newProps;
    }


    /**
     * Reads a properties file under doPrivileged. A missing or unreadable file gives an empty set,
     * so an absent file never stops startup.
     */
    private Properties getPropertiesFromFile(final String propFileName){

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    this,
                    "getPropertiesFromFile:1658",
                    "looking for file: " + propFileName);
        }

        return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
           public Object run(){

           Properties iiopProps = new Properties();

           try {
              File propFile = new File(propFileName);

              if(!propFile.exists()) {
                  if(ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                                  this,
                                  "getPropertiesFromFile:1670",
                                  "File: " + propFile + " not found.");
                  }
                  return iiopProps;

              }//end if file does not exist

              // try-with-resources closes the stream even when load fails.
              try (FileInputStream fi = new FileInputStream(propFile)) {
                  iiopProps.load(fi);
              }

              if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            "getPropertiesFromFile:1684",
                            "File: " + propFile + " successfully read.");
              }

           }
           catch (IOException ioe) {
             if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            "getPropertiesFromFile:1690",
                            "File: " + propFileName + " could not be read.");
              }

             ORBRas.orbTrcLogger.exception(4104L,
                            this,
                           "getPropertiesFromFile:1693",
                           ioe);
           }//end catch

               return iiopProps;
           }//end anonymous run api
        });//end do privileged
    }


    /**
     * Copies only the known names from the system properties into a temporary set, which is then
     * merged like any other source.
     */
    private void findORBPropertiesFromSystem(Properties p, String[] names) {
        // Next search the system properties
        Properties temp = new Properties();
        int i = 0;
        while (i < names.length)
        {
            String realValue = System.getProperty(names[i]);
            if (realValue != null)
                temp.put(names[i], realValue);

            i++;
        }

        findPropertiesFromProperties(p, temp, names);
    }


    /**
     * This method will store any properties that were found from the passed in Properties
     * object (fromProps) into the passed in Properties object.*/
    protected void findPropertiesFromProperties(/* OUT */ Properties toProps,
                                                /* IN */  Properties fromProps,
                                                /* IN */  String[]   names)
    {
        // A null source, such as missing init properties, contributes nothing.
        if (fromProps == null)
            return;

        // Map deprecated properties to their replacements
        checkForDeprecatedProperties(fromProps);

        // Deprecated keys in fromProps have just been mapped, changing fromProps itself, so a
        // value given only under an old name is copied under its new one.
        int i = 0;

        while (i < names.length)
        {
            String value = fromProps.getProperty(names[i]);

            // A present value overwrites whatever an earlier source put in toProps; an absent one
            // leaves it unchanged.
            if (value != null)
                toProps.put(names[i], value);

            i++;
        } // looking for names

    } // findPropertiesFromProperties


    protected void extractPlugins(/*IN*/     List interceptors,
                                  /*IN*/     List plugins,
                                  /*IN*/     Properties systemProps,
                                  /*IN*/     Properties userProps)
    {
    String native_iiopPropFileName;
    String user_iiopPropFileName;

    // The same two files that readProperties reads, here scanned only for plugin keys.
    native_iiopPropFileName = getSystemProperty("java.home") +
                                  File.separator + "lib" + File.separator +
                                  Constants.orb_properties;

    user_iiopPropFileName = getSystemProperty("user.home") +
                                  File.separator + Constants.orb_properties;


    // Sources are scanned in the order JDK file, user file, system properties, init properties;
    // because duplicates are skipped, the first source to name a class fixes its place in the
    // list.
    extractPlugins(interceptors, plugins, getPropertiesFromFile(native_iiopPropFileName));
    extractPlugins(interceptors, plugins, getPropertiesFromFile(user_iiopPropFileName));
    extractPlugins(interceptors, plugins, systemProps);
    extractPlugins(interceptors, plugins, userProps);
    }

    // Duplicated plugins are skipped, based on the fully qualified class name.
    protected void extractPlugins(List interceptors,
                                  List plugins,
                                  Properties props)
    {
    if (props == null) return; // guard

        Enumeration eEnum = props.propertyNames();
        String key = "";

        while (eEnum.hasMoreElements()) {

          key = (String)eEnum.nextElement();

          // Example: the key org.omg.PortableInterceptor.ORBInitializerClass.a.b.Init adds
          // a.b.Init to interceptors, while a key that is exactly the prefix leaves an empty name
          // and is ignored. Only the key matters; the property value plays no part.
          if (key.startsWith(INIT_CLASS))
          {
            key = key.substring(INIT_CLASS.length()); // remove prefix

            if (key.length() > 0)
            {
              if (interceptors.contains(key))
              {
                 if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                       this,
                                        "extractPlugins:1784",
                       "Interceptor: " + key +
                       " skipped, already specified ");
                 continue;
              }
              interceptors.add(key);
            }
          }
                else if (key.startsWith(PLUG_CLASS))
                {
            key = key.substring(PLUG_CLASS.length()); // remove prefix

            if (key.length() > 0)
            {
              if (plugins.contains(key))
              {
                 if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                       this,
                                        "extractPlugins:1796",
                       "Plugin: " + key +
                       " skipped, already specified ");
                 continue;
              }
              plugins.add(key);
            }
          }
        }
    }

    /**
     * If the desired property is not set, sets it from the value of the
     * deprecated property.
     *
     * @param desiredProperty the key for the replacement property
     * @param deprecatedProperty the key for the deprecated property
     */
    protected void checkForDeprecatedProperty(Properties p, String desiredProperty, String deprecatedProperty){
        checkForDeprecatedProperty(p, desiredProperty, deprecatedProperty, null);
    } // checkForDeprecatedProperty

    protected void checkForDeprecatedProperty(Properties p, String desiredProperty,
                String deprecatedProperty, HashMap valueMap)
    {
        String methodName = "checkForDeprecatedProperty";
        // An empty desired value counts as unset, so the deprecated value may replace it.
        String desiredValue = p.getProperty(desiredProperty);
        if (desiredValue == null || desiredValue.equals("")) {
            String value = p.getProperty(deprecatedProperty);
            if (value != null) {
                // If a valueMap was specified, we must translate the deprecated
                // property's value into a valid value for the new property.
                if (valueMap != null) {
                    // Example with the SendConnectionContexts map: a deprecated value of true
                    // becomes always, while a value such as yes has no mapping, so nothing is set.
                    String translatedValue = (String) valueMap.get(value);
                    if (translatedValue == null && ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                    this,
                                    methodName + ":1832",
                                    "Invalid value (" + value + ") given for " +
                                    "deprecated property " + deprecatedProperty + ". The " +
                                    "property will not be set.");
                    }
                    value = translatedValue;
                }//if (valueMap != null)
                if (value != null) {
                    // The source label is the latest source recorded in p, followed by the
                    // deprecated name the value came from.
                    BuiltinPropertyManager.setSourcedProperty(p, desiredProperty, value, BuiltinPropertyManager.getLatestSource(p) + " (" + deprecatedProperty + ": Deprecated)");
                }
            }//(value != null)
        }//if (desiredValue == null || desiredValue.equals("")
    }// checkForDeprecatedProperty

    /*
     * Maps deprecated properties to the properties replacing them.
     */
    protected void checkForDeprecatedProperties(Properties p){
        // Each pair maps an old property name to the name parseProperties now reads; only
        // SendConnectionContexts needs its values translated.
        checkForDeprecatedProperty(p, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");

        checkForDeprecatedProperty(p, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");

        checkForDeprecatedProperty(p, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");

        checkForDeprecatedProperty(p, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");

        checkForDeprecatedProperty(p, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");

        checkForDeprecatedProperty(p, "com.ibm.CORBA.SendConnectionContexts", "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);

    }// checkForDeprecatedProperties

    /**
     * Sets defaults for unset properties, using the applet host as the default host.*/
    protected void checkAppletPropertyDefaults(Properties p) {

        // Applets default the bootstrap host to the host their code base came from.
        checkCommonPropertyDefaults(p, appletHost);

    } // checkAppletPropertyDefaults

    /**
     * Sets defaults for unset properties of applications.*/
    protected void checkApplicationPropertyDefaults(Properties p) {
        // Applications pass null, so the bootstrap host defaults to this machine's IP address.
        checkCommonPropertyDefaults(p, null);
    } // checkApplicationPropertyDefaults


    /**
     * Just assign some default values for any of the names if the names are not set.*/
    private void checkCommonPropertyDefaults(Properties p, String host) {
      String resolvedHost = null;

        // Host
        {
            String tmpHost = p.getProperty("com.ibm.CORBA.BootstrapHost");
            // For applications host is null, so the address is looked up here and kept in
            // resolvedHost for the LocalHost step.
            if (tmpHost == null || tmpHost.equals(""))
            {
                if (host == null) {
                   host = resolvedHost = getLocalHost2();
                } // xif
                BuiltinPropertyManager.setSourcedProperty(p, "com.ibm.CORBA.BootstrapHost", host, "Default (no value specified)");
            } // xif
        }

        // Port
        {
            String tmpPort = p.getProperty("com.ibm.CORBA.BootstrapPort");
            if (tmpPort == null || tmpPort.equals(""))
            {
                // A missing or empty BootstrapPort defaults to 2809 with a default source label.
                int port = defaultInitialServicesPort;
                BuiltinPropertyManager.setSourcedProperty(p, "com.ibm.CORBA.BootstrapPort", String.valueOf(port), "Default (no value specified)");
            } // xif
        }

        // LocalHost
        {
            String tmpLocalHost = p.getProperty("com.ibm.CORBA.LocalHost");
            // if the property is not set or empty, use the address
            // of the local host
            if (tmpLocalHost == null || tmpLocalHost.equals(""))
            {
                // avoid a second lookup if the host was resolved above
                if (resolvedHost == null) {
                   resolvedHost = getLocalHost2();
                } // xif
                // The flag makes getUserSpecifiedLocalHost return null from now on.
                p.setProperty("com.ibm.CORBA.LocalHost", resolvedHost);

                usingDefaultLocalHost = true;
            }
        }
    } // checkCommonPropertyDefaults

    /**
     * Check applet and application defaults*/
    protected void checkPropertyDefaults(Properties p) {
        // isRunningInApplet, set by set_parameters, decides which defaults apply.
        if (isRunningInApplet) {
            checkAppletPropertyDefaults(p);
        } else {
            checkApplicationPropertyDefaults(p);
        } // xif
    } // checkPropertyDefaults

    /**
     * Checks properties for values.*/
    protected void parseProperties(Properties props) {

    // A plain Properties object is wrapped so that source lookups work, with every source reported
    // as unknown.
    SourcedProperties prop = toSourcedProperties(props);

        String rasManagerClassName = prop.getProperty("com.ibm.CORBA.RasManager");
        // RAS loggers are set up first, so the trace calls below go to the configured manager.
        initializeORBRas(rasManagerClassName, isRunningInApplet);

        if (prop.getProperty("com.ibm.CORBA.Debug") != null)
            // If property is set at all to any value, debugging will be set to true
            setDebug(true);

        if (prop.getProperty("com.ibm.CORBA.Debug.Output") != null)
            setDebugFile();


        // Names of hidden properties are added to this Vector
        hiddenProperties = new Vector();

        // Comma-separated names whose values are masked in property traces; for example a,b masks
        // both a and b.
        String hiddenProps = prop.getProperty("com.ibm.CORBA.HidePropertyValues");
        if (hiddenProps != null) {
            StringTokenizer st = new StringTokenizer(hiddenProps, ",");
            while (st.hasMoreElements()) {
                hiddenProperties.add(st.nextElement());
            }
        }

        // ORB should print out versions and check them
        Version.logVersions();
        Version.checkVersions();

        // Buffered startup trace is replayed only now, after the debug settings above have decided
        // whether trace logging is on.
        traceBufferedTrace();

        if (ORBRas.isTrcLogging) {
            // Builds the call chain from the first frame whose text contains ORB.init outward; if
            // no frame matches, the list is empty.
            Throwable throwable = new Throwable();
            StackTraceElement[] trace = throwable.getStackTrace();
            StringBuffer buffer = new StringBuffer("ORB.init call stack: ");
            int firstUCStackEntry = 0;
            while (firstUCStackEntry < trace.length
                    && trace[firstUCStackEntry].toString().indexOf("ORB.init")==-1) {
                firstUCStackEntry++;
            }
            int k = firstUCStackEntry;
            while (k < trace.length) {
                if (k > firstUCStackEntry)
                    buffer.append(", from ");
                buffer.append(trace[k].toString());
                k++;
            }
            ORBRas.orbTrcLogger.trace(4128L,
                    this,
                    "parseProperties:1997",
                    buffer.toString());
        }

        // Now print out the debug properties
        traceDebugProperties(prop);

        // Boolean.valueOf is true only for true, in any case; any other value that is present sets
        // false.
        String codebaseURLEnabled = prop.getProperty("com.ibm.CORBA.CodebaseURLEnabled");
        if (codebaseURLEnabled != null) {
           this.codebaseURLEnabled = Boolean.valueOf(codebaseURLEnabled).booleanValue();
           if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2011",
                    "com.ibm.CORBA.CodebaseURLEnabled=" + codebaseURLEnabled);
            }
        }

        // SINOClient defaults to true; any present value other than true, in any case, turns it
        // off.
        String sinoClient = prop.getProperty("com.ibm.CORBA.SINOClient");
        if (sinoClient != null) {
           isSINOClient = Boolean.valueOf(sinoClient).booleanValue();
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2024",
                    "com.ibm.CORBA.SINOClient=" + isSINOClient +
                            (sinoClient != null ?
                            ", Source: " + prop.getSource("com.ibm.CORBA.SINOClient") :
                            "(Default value)"));
        }

        // Limits the GIOP minor version used (1 up to the default maximum)
        String maxMinor = prop.getProperty("com.ibm.CORBA.MaxGIOPMinor");
        if (maxMinor != null) {
            // A non-numeric value or one outside the byte range leaves mm at -1, which the range
            // check rejects. For example, 1 is accepted, while 0 or 3 keep the default of 2.
            byte mm = -1;
            try {
                mm = Byte.parseByte(maxMinor);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2039",
                        e);

            }
            if (mm > maxGIOPMinor || mm < 1) {
                if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2047",
                        "com.ibm.CORBA.MAXGIOPMinor=" + maxMinor + ", Source: " + prop.getSource("com.ibm.CORBA.MaxGIOPMinor") + " out of range, reset to " + maxGIOPMinor);
                }
            } else {
                maxGIOPMinor = mm;
                if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2056",
                        "com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor + ", Source: " + prop.getSource("com.ibm.CORBA.MaxGIOPMinor"));
                }
            }
        } else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2064",
                    "com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor + "(Default value)");
            }
        }

        String bootstrapHost = prop.getProperty("com.ibm.CORBA.BootstrapHost");
        if (bootstrapHost != null) {
            ORBInitialHost = bootstrapHost;
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2076",
                        "com.ibm.CORBA.BootstrapHost=" + ORBInitialHost +
                                ", Source: " + prop.getSource("com.ibm.CORBA.BootstrapHost"));
            }
        }

        String bootstrapPort = prop.getProperty("com.ibm.CORBA.BootstrapPort");
        // A non-numeric port leaves ORBInitialPort at its earlier value; the failure is only
        // traced.
        if (bootstrapPort != null) {
            try {
                ORBInitialPort = Integer.parseInt(bootstrapPort);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2089",
                        e);
            }
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2094",
                        "com.ibm.CORBA.BootstrapPort=" + ORBInitialPort +
                                ", Source: " + prop.getSource("com.ibm.CORBA.BootstrapPort"));
            }
        }

        String localHost = prop.getProperty("com.ibm.CORBA.LocalHost");
        if (localHost != null) {
            ORBServerHost = localHost;
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2106",
                        "com.ibm.CORBA.LocalHost=" + ORBServerHost +
                                ", Source: " + prop.getSource("com.ibm.CORBA.LocalHost"));
            }
        }

        String listenerPort = prop.getProperty("com.ibm.CORBA.ListenerPort");
        // A non-numeric ListenerPort leaves ORBServerPort unchanged.
        if (listenerPort != null) {
            try {
                ORBServerPort = Integer.parseInt(listenerPort);
            } catch (NumberFormatException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2118",
                        e);
            }
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2124",
                        "com.ibm.CORBA.ListenerPort=" + ORBServerPort +
                                ", Source: " + prop.getSource("com.ibm.CORBA.ListenerPort"));
            }
        }

        // Check for the InitialReferencesURL property
        String irURL = prop.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (irURL != null) {
            // The services URL is applied only when SINO client mode is off; otherwise the
            // property is traced and ignored.
            if (isSINOClient()) {
                if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2135",
                        "com.ibm.CORBA.InitialReferencesURL=" + irURL +
                                ", Source: " + prop.getSource("com.ibm.CORBA.InitialReferencesURL") +
                                " is not compatible with " +
                                "com.ibm.CORBA.SINOClient=false");
                }
            } else {
                try {
                    URL url = new URL(irURL);
                    // MalformedURLException is an IOException, so a bad URL is traced and ignored.
                    initialReferenceClient.setServicesURL(url);
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                                this,
                                "parseProperties:2147",
                            "com.ibm.CORBA.InitialReferencesURL=" + url +
                                    ", Source: " + prop.getSource("com.ibm.CORBA.InitialReferencesURL"));
                    }
                } catch (IOException e) {
                    ORBRas.orbTrcLogger.exception(4104L,
                        this,
                       "parseProperties:2153",
                       e);
                }
            }
        }

        // CharEncoding
        String charEncodingString = prop.getProperty("com.ibm.CORBA.ORBCharEncoding");

        if (charEncodingString != null) {
            // Example: a name that maps to 0, or to either of the two values ORBWCharDefault uses
            // below, ends with charEncoding set to 0x05010001. When the property is unset, the
            // field keeps its default.
            charEncoding = CodeSetMapping.mapFromJavaEncoding(charEncodingString);
            // Unknown or wide encodings are replaced
            if (charEncoding == 0 ||
                charEncoding == 0x00010100 ||
                charEncoding == 0x00010109) {
                if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2168",
                            "Unrecognized ORBCharEncoding specified: " + charEncodingString);
                }
                    charEncoding = 0x05010001;
            }
        }

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                "parseProperties:2177",
                "ORB Native Codeset (char) = " +
            CodeSetMapping.mapToJavaEncoding(charEncoding) +
                " (" + Integer.toHexString(charEncoding) + ")" +
                (charEncodingString != null ?
                ", Source: " + prop.getSource("com.ibm.CORBA.ORBCharEncoding") :
                "(Default value)"));
            ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2186",
                    "ORB Native Codeset (wchar) = " +
                    CodeSetMapping.mapToJavaEncoding(wcharEncoding) +
                    " (" + Integer.toHexString(wcharEncoding) + ")" +
                    (charEncodingString != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.ORBCharEncoding") :
                    "(Default value)"));
        }

        // WCharDefault
        String wcharDefaultString = prop.getProperty("com.ibm.CORBA.ORBWCharDefault");
        // Only UCS2 or UTF16, in any case, are accepted, and wcharDefault and wcharEncoding change
        // together. Any other value leaves wcharDefault at 0 and the wide codeset at its default.
        if (wcharDefaultString != null &&
                (wcharDefaultString.equalsIgnoreCase("UCS2") || wcharDefaultString.equalsIgnoreCase("UTF16"))) {
            if (wcharDefaultString.equalsIgnoreCase("UCS2")) {
                wcharDefault = 0x00010100;
            } else {
                wcharDefault = 0x00010109;
            }
            wcharEncoding = wcharDefault;
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2208",
                "com.ibm.CORBA.ORBWCharDefault=" + "0x" + Integer.toHexString(wcharDefault) +
                (wcharDefaultString != null ?
                ", Source: " + prop.getSource("com.ibm.CORBA.ORBWCharDefault") :
                "(Default value)"));
        }
        // Client Callback Support. -- default is false
        String clientCallbackSupport = prop.getProperty("com.ibm.CORBA.enableClientCallbacks");
        // Only the exact string true enables callbacks, which decides whether internalConnect
        // exports objects without a profile.
        if (clientCallbackSupport != null && clientCallbackSupport.equals("true")) {
            clientCallback = true;
        } else {
            clientCallback = false;
        }
        if (clientCallbackSupport != null) {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2225",
                    "com.ibm.CORBA.enableClientCallbacks=" + clientCallback +
                    (clientCallbackSupport != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.enableClientCallbacks") :
                    "(Default value)"));
            }
        }

        // Default is false
        String locateRequest = prop.getProperty("com.ibm.CORBA.enableLocateRequest");
        // Only the exact string true enables locate requests; other values keep the false default.
        if (locateRequest != null && locateRequest.equals("true")) {
            useLocateRequest = true;
        }
        if (locateRequest != null) {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2239",
                        "com.ibm.CORBA.enableLocateRequest=" + useLocateRequest +
                        (locateRequest != null ?
                        ", Source: " + prop.getSource("com.ibm.CORBA.enableLocateRequest") :
                        "(Default value)"));
            }
        }

        // Default is false
        String noLI = prop.getProperty("com.ibm.CORBA.NoLocalInterceptors");
        if (noLI != null && noLI.equals("true")) {
            noLocalInterceptors = true;
        }
        if (noLI != null) {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "parseProperties:2253",
                        "com.ibm.CORBA.NoLocalInterceptors=" + noLocalInterceptors +
                        (noLI != null ?
                        ", Source: " + prop.getSource("com.ibm.CORBA.NoLocalInterceptors") :
                        "(Default value)"));
            }
        }

        /**
         *   Buffer Size
         */
        String buffSize = prop.getProperty("com.ibm.CORBA.BufferSize");
        // BufferSize is raised to at least 24 bytes, so 10 becomes 24; non-numeric text keeps
        // 2048.
        if (buffSize != null) {
            try {
                bufferSize = Integer.parseInt(buffSize);
                if (bufferSize < 24) {
                    bufferSize = 24;
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2276",
                        ex);
            }
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2282",
                    "com.ibm.CORBA.BufferSize=" + bufferSize +
                    (buffSize != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.BufferSize") :
                    "(Default value)"));
        }

        /**
         *   Fragment Size
         */
        String fragSize = prop.getProperty("com.ibm.CORBA.FragmentSize");
        if (fragSize != null) {
            try {
                fragmentSize = Integer.parseInt(fragSize);
            } catch (NumberFormatException ex) {
                        ORBRas.orbTrcLogger.exception(4104L,
                                this,
                               "parseProperties:2301",
                               ex);
            }
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2307",
                    "com.ibm.CORBA.FragmentSize=" + fragmentSize +
                    (fragSize != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.FragmentSize") :
                    "(Default value)"));
        }

        // Fragment must be aligned on 8-byte boundary, and minimum
        // of 64 bytes.  Zero is left unchanged.
        if (fragmentSize != 0) {
            if (fragmentSize < 64)
                fragmentSize = 64;

            // Worked values: 1001 becomes 1000, 30 or any negative value becomes 64, and 0 stays
            // 0, which also means no fragment buffer pool is created.
            fragmentSize = (fragmentSize / 8) * 8;
        }
        /**
         *   Output Buffer List Size
         */
        String bufferListSize = prop.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
        // There is no range check here; the parsed value is used as the pool capacity as given.
        if (bufferListSize != null) {
            try {
                outputBufferListSize = Integer.parseInt(bufferListSize);
            } catch (NumberFormatException ex) {
                        ORBRas.orbTrcLogger.exception(4104L,
                                this,
                               "parseProperties:2332",
                               ex);
            }
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4112L,
                    this,
                    "parseProperties:2338",
                    "com.ibm.CORBA.MaxBufferPoolSize=" + outputBufferListSize +
                    (bufferListSize != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.MaxBufferPoolSize") :
                    "(Default value)"));
        }

        /**
         *   Large Data Buffer Size
         */
        String largeDataBufSize = prop.getProperty("com.ibm.CORBA.LargeDataBufferSize");
        if ( largeDataBufSize != null )
        {
            try
            {
                // round down to a multiple of 8
                largeDataBufferSize = Integer.parseInt(largeDataBufSize);
                largeDataBufferSize = (largeDataBufferSize/8)*8;

                // Allow a minimum of the default CDROutputStream buffer size
                int defaultCDROutputBufferSize =
              CDROutputStream.getDefaultBufferSize();
                // Example: 1005 rounds down to 1000, and any result below the stream default is
                // then raised to that default, so the large-data pool never uses buffers smaller
                // than a normal stream's.
                if(largeDataBufferSize < defaultCDROutputBufferSize)
                {
                    largeDataBufferSize = defaultCDROutputBufferSize;
                }

            }
            catch (NumberFormatException ex)
            {
                ORBRas.orbTrcLogger.exception(4104L,
                                this,
                               "parseProperties:2363",
                               ex);
            }
        }//end if com.ibm.CORBA.LargeDataBufferSize is defined
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2369",
                    "LargeDataBufferSize set to " + largeDataBufferSize +
                    (largeDataBufSize != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.LargeDataBufferSize") :
                    "(Default value)"));
        }


        /**
         *   Max Large Data Buffer Pool Size
         */
        String maxLargeDataBufferListSize = prop.getProperty("com.ibm.CORBA.MaxLargeDataBufferPoolSize");
        if ( maxLargeDataBufferListSize != null )
        {
            try
            {
                outputLargeDataBufferListSize =
                                  Integer.parseInt(maxLargeDataBufferListSize);
                // A zero or negative capacity falls back to 20; non-numeric text keeps the current
                // value.
                if(outputLargeDataBufferListSize <= 0)
                {
                    outputLargeDataBufferListSize = 20;
                }
            }
            catch (NumberFormatException ex)
            {
                        ORBRas.orbTrcLogger.exception(4104L,
                                this,
                               "parseProperties:2385",
                               ex);
            }
        }//end if com.ibm.CORBA.MaxLargeDataBufferPoolSize is defined
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2391",
                    "MaxLargeDataBufferPoolSize set to " + outputLargeDataBufferListSize +
                    (maxLargeDataBufferListSize != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.MaxLargeDataBufferPoolSize") :
                    " (Default value)"));
        }

        /**
         * Number of retries on transient connect failures (1 to MAX_RETRY_COUNT).
         */
        String retryCount = prop.getProperty("com.ibm.CORBA.requestRetriesCount");
        if ( retryCount != null )
        {
            try
            {
                requestRetriesCount = Integer.parseInt(retryCount);
                // Example: 0 becomes 1 and 25 becomes MAX_RETRY_COUNT, 10; non-numeric text keeps
                // 1.
                if ( requestRetriesCount < 1 ) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2410",
                                "requestRetriesCount was " + requestRetriesCount +
                                ", Source: " + prop.getSource("com.ibm.CORBA.requestRetriesCount") +
                                "; set to 1");
                    }
                    requestRetriesCount = 1;
                } // xif
                if ( requestRetriesCount > MAX_RETRY_COUNT ) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2420",
                                "requestRetriesCount was " + requestRetriesCount +
                                ", Source: " + prop.getSource("com.ibm.CORBA.requestRetriesCount") +
                                "; set to " + MAX_RETRY_COUNT);
                    }
                    requestRetriesCount = MAX_RETRY_COUNT;
                } // xif
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2429",
                        ex);
            }
        } // xif
        else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2435",
                        "com.ibm.CORBA.requestRetriesCount=" + requestRetriesCount + " (Default value)");
            }
        }

        /**
         * Delay (milliseconds) before retrying (0 to MAX_RETRY_DELAY).
         */
        String retryDelay = prop.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if ( retryDelay != null )
        {
            try
            {
                requestRetriesDelay = Integer.parseInt(retryDelay);
                // Example: -5 becomes 0 and 90000 becomes 60000.
                if ( requestRetriesDelay < 0 ) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2450",
                                "requestRetriesDelay was " + requestRetriesDelay +
                                ", Source: " + prop.getSource("com.ibm.CORBA.requestRetriesDelay") +
                                "; set to 0");
                    }
                    requestRetriesDelay = 0;
                } // xif
                if ( requestRetriesDelay > MAX_RETRY_DELAY ) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2460",
                                "requestRetriesDelay was " + requestRetriesDelay +
                                ", Source: " + prop.getSource("com.ibm.CORBA.requestRetriesDelay") +
                                "; set to " + MAX_RETRY_DELAY);
                    }
                    requestRetriesDelay = MAX_RETRY_DELAY;
                } // xif
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2469",
                        ex);
            }
        } // xif
        else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2475",
                        "com.ibm.CORBA.requestRetriesDelay=" + requestRetriesDelay + " (Default value)");
            }
        }

        // Timeouts are given in seconds and stored in milliseconds; only FragmentTimeout has a
        // nonzero default.
        requestTimeout = getTimeoutProperty(prop, "com.ibm.CORBA.RequestTimeout",
                MAX_REQUEST_TIMEOUT, 0);

        locateRequestTimeout = getTimeoutProperty(prop, "com.ibm.CORBA.LocateRequestTimeout",
                MAX_LOCATE_REQUEST_TIMEOUT, 0);

        fragmentTimeout = getTimeoutProperty(prop, "com.ibm.CORBA.FragmentTimeout",
                MAX_FRAGMENT_TIMEOUT, DEFAULT_FRAGMENT_TIMEOUT);

        connectTimeout = getTimeoutProperty(prop, "com.ibm.CORBA.ConnectTimeout",
                MAX_CONNECT_TIMEOUT, 0);

        /**
         * Server ID
         */
        String serId = prop.getProperty("com.ibm.CORBA.ServerId");
        // Applets never take a server id, so it stays -1.
        if ( serId != null && !isRunningInApplet ) {
            try {
                serverId = Integer.parseInt(serId);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                            this,
                           "parseProperties:2512",
                           ex);
            } // xtry/catch
        } // xif
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2518",
                    "com.ibm.CORBA.ServerId=0x" + Integer.toHexString(serverId) +
                    (serId != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.ServerId") :
                    " (Default value)"));
        }

        // High water mark for open connections [Default = 240]
        highWaterMark = DEFAULT_HIGH_WATER_MARK;
        // Both marks are reset to their defaults before parsing, so calling parseProperties again
        // does not keep earlier values.
        lowWaterMark = DEFAULT_LOW_WATER_MARK;

        String highWaterMarkValue = null;
        try {
            highWaterMarkValue = prop.getProperty("com.ibm.CORBA.MaxOpenConnections");
            if (highWaterMarkValue != null
                 && !highWaterMarkValue.equals(""))  {
                int value = Integer.parseInt(highWaterMarkValue);
                // Zero is accepted as a high mark; negative values are ignored.
                if (value >= MIN_HIGH_WATER_MARK) {
                    highWaterMark = value;
                } // endif
            }

        } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "parseProperties:2541",
                    e);
        } // endtry/catch

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2547",
                    "The value of the property com.ibm.CORBA.MaxOpenConnections\" is " +
                    highWaterMarkValue +
                    " The highWaterMark has been set to " + highWaterMark +
                    (highWaterMarkValue != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.MaxOpenConnections") :
                    " (Default value)"));
        }
        // Low water mark for open connections [Default = 100]
        String lowWaterMarkValue = null;
        try {
            lowWaterMarkValue = prop.getProperty("com.ibm.CORBA.MinOpenConnections");
            if (lowWaterMarkValue != null
                 && !lowWaterMarkValue.equals("")) {
                int value = Integer.parseInt(lowWaterMarkValue);
                // The low mark must be positive and is then capped at the high mark. For example,
                // MaxOpenConnections=50 with no MinOpenConnections gives 50 for both.
                if (value > 0) {
                    lowWaterMark = value;
                } // endif
            }
            if (lowWaterMark > highWaterMark) {
                lowWaterMark = highWaterMark;
            } // endif

        } catch (NumberFormatException e) {
            ORBRas.orbTrcLogger.exception(4104L,
                    this,
                    "parseProperties:2572",
                    e);
        } // endtry/catch

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2578",
                    "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is " +
                    lowWaterMarkValue +
                    " The lowWaterMark has been set to " + lowWaterMark +
                    (lowWaterMarkValue != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.MinOpenConnections") :
                    " (Default value)"));
        }


        String qDepth = prop.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
        if (qDepth != null) {
            try {
                queueDepth = Integer.parseInt(qDepth);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2599",
                        ex);
            }
            // With the field at its default of 0, a present value below 50, or one that fails to
            // parse, ends as 50; for example, 10 becomes 50.
            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH)      // minimum queue size
            queueDepth = MIN_SOCKET_QUEUE_DEPTH;

            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2606",
                        "ServerSocketQueueDepth is " + qDepth + ". Value set to " + queueDepth +
                        ", Source: " + prop.getSource("com.ibm.CORBA.ServerSocketQueueDepth"));
            }
        } else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2615",
                        "ServerSocketQueueDepth is " + queueDepth + " (Default value)");
            }
        }


        /**
         *   GIOP Addressing Disposition (0 to 2)
         */
        String addrDis = prop.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
        if (addrDis != null) {
            try {
                addressingDisposition = Short.parseShort(addrDis);
                // Values outside 0 to 2 reset to 0; a value beyond the short range fails to parse
                // and keeps the current disposition.
                if (addressingDisposition < 0 || addressingDisposition > 2) {
                    addressingDisposition = 0;
                } // endif
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2632",
                        ex);
            }
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2637",
                        "AddressingDisposition is " + addrDis + "." +
                        prop.getSource("com.ibm.CORBA.GIOPAddressingDisposition") +
                        " Value set to " + addressingDisposition);
            }
        } else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2646",
                        "AddressingDisposition is " + addressingDisposition + " (Default value)");
            }
        }

     // SendingContext Runtime Support
     String cbsup = prop.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
     if (cbsup != null) {
        // Boolean.valueOf: any value other than true, in any case, disables SendingContext runtime
        // support.
        cbSupported = Boolean.valueOf(cbsup).booleanValue();
     }
     if (ORBRas.isTrcLogging) {
     ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2659",
                    "com.ibm.CORBA.SendingContextRunTimeSupported="+cbSupported +
                    (cbsup != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.SendingContextRunTimeSupported") :
                    "(Default value)"));
     }

        /**
         * See if client wants proxy stubs
         */
        String dynamicStubs = prop.getProperty("com.ibm.CORBA.DynamicStubs");
        if (dynamicStubs != null) {
            // true enables proxy stubs and always forces them; any other value leaves proxyStubs
            // as it was.
            if (dynamicStubs.equals("true")) {
                proxyStubs = 1;
            } else if (dynamicStubs.equals("always")) {
                proxyStubs = 2;
            }
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2676",
                        "Proxy stubs are enabled, value=" + dynamicStubs +
                        ", Source: " + prop.getSource("com.ibm.CORBA.DynamicStubs"));
            }
        } else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2683",
                        "Proxy stubs are disabled(Default value)");
            }
        }

        String isGrowable = prop.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
        if (isGrowable != null) {
            // An empty value counts as true. IsGrowable has to be parsed before MaximumSize,
            // because a zero maximum is allowed only for a growable pool.
            if (isGrowable.equals("true") || isGrowable.equals("")) {
                tpIsGrowable = true;
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2698",
                            "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable +
                            "." + ", Source:" +
                            prop.getSource("com.ibm.CORBA.ThreadPool.IsGrowable"));
                }
            } else if (isGrowable.equals("false")) {
                tpIsGrowable = false;
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2711",
                            "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable +
                            "." + ", Source:" +
                            prop.getSource("com.ibm.CORBA.ThreadPool.IsGrowable"));
                }
            } else {                         // anything other than "true" or "false" will default to false
                tpIsGrowable = false;       // and print a warning.
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2723",
                        "Invalid value '" + isGrowable + "' specified for " +
                                "com.ibm.CORBA.ThreadPool.IsGrowable. Property " +
                                "has been set to false." + " (Default value)");
            }
        }   // if (isGrowable != null)

        String maxSize = prop.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
        if (maxSize != null) {
            try {
                int tmp = Integer.parseInt(maxSize);
                // Example: MaximumSize=0 with IsGrowable unset is rejected, and the maximum stays
                // Integer.MAX_VALUE; with IsGrowable=true, 0 is kept.
                if ((tmp == 0) && (!tpIsGrowable)) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2737",
                            "Property com.ibm.CORBA.ThreadPool.MaximumSize cannot be set to " + maxSize + "'" +
                                    " Source: " +
                                    prop.getSource("com.ibm.CORBA.ThreadPool.MaximumSize") +
                                    " when property " + "com.ibm.CORBA.ThreadPool.IsGrowable is set to false." +
                                    " Property has been set to the default value (" + tpMaxSize + ").");

                } else if (tmp < 0) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2749",
                            "Invalid value '" + maxSize + "'" +
                                    " Source: " + prop.getSource("com.ibm.CORBA.ThreadPool.MaximumSize") +
                                    " specified for " + "com.ibm.CORBA.ThreadPool.MaximumSize. Property " + "has been set to the default value (" + tpMaxSize + ").");

                } else {
                    tpMaxSize = tmp;
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2763",
                                "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is " + maxSize + "." + " Source: " + prop.getSource("com.ibm.CORBA.ThreadPool.MaximumSize"));
                    }
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2774",
                        ex);
            }
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2589",
                        "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is " + tpMaxSize + " (Default value)");
            }
        }

        String minSize = prop.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");


        if (minSize != null) {
            try {
                int tmp = Integer.parseInt(minSize);
                // MinimumSize is compared with the maximum just parsed, and a larger value is
                // lowered to it; Max 10 with Min 20 gives 10.
                if (tmp > tpMaxSize) {
                    tpMinSize = tpMaxSize;
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2794",
                            "Value of property com.ibm.CORBA.MinimumSize cannot be '" + minSize + "'" +
                                    " Source: " +
                                    prop.getSource("com.ibm.CORBA.ThreadPool.MinimumSize") +
                                    " as this is larger than property " + "com.ibm.CORBA.MaximumSize. " + "Property has been set to MaximumSize (" + tpMaxSize + ").");

                } else if (tmp < 0) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2806",
                            "Invalid value '" + minSize + "'" +
                                    " Source: " + prop.getSource("com.ibm.CORBA.ThreadPool.MinimumSize") +
                                    " specified for " + "com.ibm.CORBA.ThreadPool.MinimumSize. Property " + "has been set to the default value (" + tpMinSize + ").");

                } else {
                    tpMinSize = tmp;
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2819",
                                "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is " + minSize + "'" +
                                        ", Source: " + prop.getSource("com.ibm.CORBA.ThreadPool.MinimumSize"));
                    }
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2829",
                        ex);
            }
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2630",
                        "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is " + tpMinSize + " (Default value)");
            }
        }

        String inactivityTimeout = prop.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");

        if (inactivityTimeout != null) {
            try {
                long tmp = Long.parseLong(inactivityTimeout);
                // -1, the default, is allowed; anything below it is rejected.
                if (tmp < -1) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2849",
                            "Invalid value '" + inactivityTimeout + "'" +
                            " Source:" +
                            prop.getSource("com.ibm.CORBA.ThreadPool.InactivityTimeout") +
                            " specified for " +
                            "com.ibm.CORBA.ThreadPool.InactivityTimout." +
                            " Property has been set to the default value (" +
                            tpTimeOut + ").");

                } else {
                    tpTimeOut = tmp;
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                "parseProperties:2862",
                                "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is " + inactivityTimeout + "." +
                                " Source:" +
                                prop.getSource("com.ibm.CORBA.ThreadPool.InactivityTimeout"));
                    }
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "parseProperties:2873",
                        ex);
            }

        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2630",
                        "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is " +
                        tpTimeOut + " (Default value)");
            }
        }

        // Decide how we will deal with connection contexts
        // [Default = once]
        String sendContexts = prop.getProperty("com.ibm.CORBA.SendConnectionContexts");
        if (sendContexts != null) {
            // Only the exact strings always and once are accepted; anything else is traced and
            // treated as once. A deprecated sendCodeSetContext value was already translated into
            // this property by checkForDeprecatedProperties.
            if (sendContexts.equals("always")) {
                alwaysSendConnectionContexts = true;
            }
            else if (sendContexts.equals("once")) {
                alwaysSendConnectionContexts = false;
            }
            else {
                if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "parseProperties:2896",
                              "Invalid value (" + sendContexts + ")" +
                              " Source:" +
                              prop.getSource("com.ibm.CORBA.SendConnectionContexts") +
                        " given for com.ibm.CORBA.SendConnectionContexts property. " +
                            "Default value will be used.");
                }
                sendContexts = "once";
                alwaysSendConnectionContexts = false; // default value
            }
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2907",
                        "com.ibm.CORBA.SendConnectionContexts=" + sendContexts +
                        ", Source:" +
                        prop.getSource("com.ibm.CORBA.SendConnectionContexts"));

            }
        } else {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "parseProperties:2630",
                        "The value of the property com.ibm.CORBA.ThreadPool.SendConnectionContexts is: once (Default value)");
            }
        }

        // Default is false
        String omg4796 = prop.getProperty("com.ibm.CORBA.AlwaysUseOMG4796");
        // Only the exact string true enables it.
        if (omg4796 != null && omg4796.equals("true")) {
            alwaysUseOMG4796 = true;
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    this,
                    "parseProperties:2930",
                    "com.ibm.CORBA.AlwaysUseOMG4796 has been set to " +
                    (String.valueOf(alwaysUseOMG4796)) +
                    (omg4796 != null ?
                    ", Source: " + prop.getSource("com.ibm.CORBA.AlwaysUseOMG4796") :
                    "(Default value)"));
        }

    // Default is false
    String allowInt = prop.getProperty("com.ibm.CORBA.AllowUserInterrupt");

        if (allowInt != null && allowInt.equals("true"))
    {
      allowUserInterrupt = true;
    }//end if property is specified

    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                this,
                "parseProperties:2948",
                "com.ibm.CORBA.AllowUserInterrupt has been set to " +
                (String.valueOf(allowUserInterrupt)) +
                (allowInt != null ?
                ", Source: " + prop.getSource("com.ibm.CORBA.AllowUserInterrupt") :
                "(Default value)"));
    }

    } // parseProperties

    /**
     * Replays the trace kept by the pre-setup logger into the current logger when tracing is on,
     * then empties and drops the buffer either way, so it is replayed at most once per JVM.
     */
    private static synchronized void traceBufferedTrace(){

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                    thisClassName,
                        "traceBufferedTrace:2971");
        }

        if(traceBuffer != null)
        {
            if (ORBRas.isTrcLogging)
                traceBuffer.traceTo(ORBRas.orbTrcLogger);

            traceBuffer.clear();
            traceBuffer = null;
        }

        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                    thisClassName,
                    "traceBufferedTrace:2984");
        }
    }//end traceBufferedTrace()

    private void traceDebugProperties(SourcedProperties prop) {
    String methodName = "traceDebugProperties";

        // "trace" or "message" are shown as given, anything else as "enabled"
        String dbgSourced = prop.getProperty("com.ibm.CORBA.Debug");
        // dbgSourced is the label shown in the trace, while dbg keeps the raw value to choose
        // between the sourced trace line and the default one.
        if (dbgSourced==null || (!dbgSourced.equals("message") && !dbgSourced.equals("trace"))) {
            dbgSourced = "enabled";
        }
        String dbg = prop.getProperty("com.ibm.CORBA.Debug");
        String dbgSource = prop.getSource("com.ibm.CORBA.Debug");

        if (ORBRas.isTrcLogging)
        {
            if (dbg != null) {
                ORBRas.orbTrcLogger.trace(4112L,
                                this,
                                methodName + ":3011",
                                "com.ibm.CORBA.Debug: " +
                                "Active value='" + dbgSourced + "'" +
                                (dbgSource==null ? "" : ", Source: " + dbgSource));

            } else {
                ORBRas.orbTrcLogger.trace(8208L,
                                this,
                                methodName + ":3020",
                                "com.ibm.CORBA.Debug: " +
                                "Active value='" + dbgSourced + "'" +
                                " (" + "default value" + ")");

            }
        }   // if (ORBRas.isTrcLogging)

        dbg = prop.getProperty("com.ibm.CORBA.Debug.Output");
        dbgSource = prop.getSource("com.ibm.CORBA.Debug.Output");

        if (dbg!=null && ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L,
                            this,
                            methodName + ":3033",
                            "com.ibm.CORBA.Debug.Output: " +
                            "Active value='" + dbg + "'" +
                            (dbgSource==null ? "" : ", Source: " + dbgSource));
        }

        // Print the names of all hidden properties.
        String propsToBeHidden = prop.getProperty("com.ibm.CORBA.HidePropertyValues");
        String propsSource = prop.getSource("com.ibm.CORBA.HidePropertyValues");

        if (ORBRas.isTrcLogging)
        {
            // If HidePropertyValues lists itself, its own value is masked as well.
            if (hiddenProperties != null &&  hiddenProperties.contains("com.ibm.CORBA.HidePropertyValues")) {
                propsToBeHidden = "******";
            } // xif

            ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            methodName + ":3058",
                            "com.ibm.CORBA.HidePropertyValues " +
                            "Active value='" + propsToBeHidden + "'" +
                            (propsSource==null ? "" : ", Source: " + propsSource));

        }
    }

    private SourcedProperties toSourcedProperties(Properties props) {
    return (props instanceof SourcedProperties) ?
        ((SourcedProperties) props)
        : new SourcedProperties(props, "[unknown]");
    }

    private static int getTimeoutProperty(SourcedProperties prop, String propName,
            int maxTimeout, int defaultTimeout) {
    String timeoutString = prop.getProperty(propName);
    // The default stays in place when the value is missing, empty or non-numeric.
    int timeout = defaultTimeout;
        if ( timeoutString != null && timeoutString.length() > 0 ) {
            try {
                timeout = Integer.parseInt(timeoutString);
                // Example: FragmentTimeout=30 gives 30000 ms, while 700 gives 700000, which is
                // above MAX_FRAGMENT_TIMEOUT, so 600000 is used. A negative result falls back to
                // the default.
                timeout *= 1000; // convert seconds to milliseconds
                if ( timeout < 0 ) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                thisClassName,
                                "getTimeoutProperty:3106",
                                propName + " was " + timeoutString + "ms" +
                                ", Source: " + prop.getSource(propName) +
                                "; set to " + defaultTimeout + "ms");
                    }
                    timeout = defaultTimeout;
                } // xif
                if ( timeout > maxTimeout ) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                                thisClassName,
                                "getTimeoutProperty:3116",
                                propName + " was " + timeoutString + "ms" +
                                ", Source: " + prop.getSource(propName) +
                                "; set to " + maxTimeout + "ms");
                    }
                    timeout = maxTimeout;
                } // xif
            } catch (NumberFormatException nfex) {
                ORBRas.orbTrcLogger.trace(4104L,
                            thisClassName,
                            "getTimeoutProperty:3125",
                            propName + "=" + timeoutString + ":" + nfex.toString());
            } // xtry/catch
        } // xif
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                    thisClassName,
                    "getTimeoutProperty:3133",
                    propName + "=" + timeout + "ms" +
                (timeoutString != null ? "." : " (Default value)"));
        }
        return timeout;
    } // getTimeoutProperty

    //***********************************************
    // getter methods for internal use
    protected String getORBInitialHost() {
         return ORBInitialHost;
    }
    protected int    getORBInitialPort(){
         return ORBInitialPort;
    }

    // CharEncoding
    public int getCharEncoding() {
        return charEncoding;
    }

    // WCharEncoding
    public int getWCharEncoding() {
        return wcharEncoding;
    }

    // WCharDefault
    public int getWCharDefault() {
        return wcharDefault;
    }

    public String getORBServerHost(){
        return this.ORBServerHost;
    }
    protected int  getBufferSize() {
        return bufferSize;
    }

    /**
     * Client side callback property
     */
    public boolean getClientCallback() {
        return clientCallback;
    }

    protected int  getFragmentSize() {
        return fragmentSize;
    }
    public BufferPool getBufferPool() {
        return bufferPool;
    }
    public BufferPool getLargeDataBufferPool(){
      return largeDataBufferPool;
    }

    public int getLargeDataBufferSize()
    {
    return largeDataBufferSize;
    }

    protected int  getSocketQueueDepth() {
    return queueDepth;
    }

    /**
     * proxyStubs 1 (true) or 2 (always) enables proxy stubs; only 2 forces them.
     */
    public boolean useProxyStubs() {
        return proxyStubs > 0;
    }

    public boolean forceProxyStubs() {
        return proxyStubs > 1;
    }

    protected boolean getAlwaysUseOMG4796(){
        return alwaysUseOMG4796;
    }

    protected boolean getAllowUserInterrupt(){
        return this.allowUserInterrupt;
    }

    protected String getAppletHost() {
        return appletHost;
    }

    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }

    /**
     * Output streams come from the subclass factory and are refused before initialization and
     * after the ORB becomes INACTIVE.
     */
    public OutputStream create_output_stream() {
    checkState();
    return newOutputStream();
    }

    /**
     * Return encoded product ID
     */
    public int getPartnerVersion() {
      // Packs this ORB's major and minor version into one int for the partner version exchange.
      return PartnerVersionUtil.pack( PartnerVersionUtil.getORB_MAJOR(),
                         PartnerVersionUtil.getORB_MINOR() );
    } // getPartnerVersion

    public short getPartnerExtended() {
        // Computed once: 0, with bit 1 set when request contexts are cached.
        if (extendedVersionId == -1) {
            extendedVersionId = 0;
                     if (requestContextsAreCached()) {
                        extendedVersionId |=  1;
                     }
        }
        return extendedVersionId;
    } // getPartnerExtended

  /**
   * Whether request contexts are cached.
   */
     protected boolean requestContextsAreCached() {
        // False only for runtime subclasses whose class name starts with the tested package
        // prefix; every other class reports cached contexts.
        if (getClass().getName().startsWith("com.ibm.cics")) {
           return false;
        } else {
           return true;
        }
     }
    protected ServiceContext getPartnerServiceCtx() {
        // Built once and reused. The stream gets an endian marker, the extended version as a
        // ushort and the packed version as a ulong, its bytes become the service context, and its
        // buffer is released once the bytes are taken.
        if (partnerVersionCtx == null) {
          com.ibm.CORBA.iiop.CDROutputStream
            s = newOutputStream();
          s.putEndian();
          s.write_ushort(getPartnerExtended());
          s.write_ulong(getPartnerVersion());
          partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874,
                                                             s.toByteArray());
          s.releaseBuffer();
        }
        return partnerVersionCtx;
    } // getPartnerServiceCtx

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        // Built once from the parsed codesets; parseProperties runs earlier in orbParameters, so
        // the values captured are the parsed ones.
        if (nativeCodeset == null) {
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo( getCharEncoding(),
                                                      getWCharEncoding() );
        }
        return nativeCodeset;
    } // getCodeSetComponentInfo

    protected String[] getArguments() {
        return arguments;
    }

    public Current get_current() {
        // Always throws NO_IMPLEMENT.
        throw new NO_IMPLEMENT
            ("get_current() not implemented",
             1229125922,
             CompletionStatus.COMPLETED_NO);
    }

    public int getRequestRetriesCount() {
        return requestRetriesCount;
    } // getRequestRetriesCount

    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    } // getRequestRetriesDelay

    public int getRequestTimeout() {
        return requestTimeout;
    } // getRequestTimeout

    public int getLocateRequestTimeout() {
        return locateRequestTimeout;
    } // getLocateRequestTimeout

    public int getFragmentTimeout() {
        return fragmentTimeout;
    } // getFragmentTimeout

    public int getConnectTimeout() {
        return connectTimeout;
    } // getConnectTimeout

    public boolean getLocateRequest() {
        return useLocateRequest;
    }

    public boolean noLocalInterceptors() {
        return noLocalInterceptors;
    }

     public boolean getCbSupported() {
        return cbSupported;
     }

     public boolean getCodebaseURLEnabled() {
        return codebaseURLEnabled;
     }

    public boolean alwaysSendConnectionContexts() {
        return alwaysSendConnectionContexts;
    }

    public int getHighWaterMark() {
    return highWaterMark;
    }

    public int getLowWaterMark() {
    return this.lowWaterMark;
    }

    public short getAddressingDisposition() {
    return addressingDisposition;
    }

    /**
     * No range check here, unlike property parsing, which limits the value to 0 to 2.
     */
    public void setAddressingDisposition(short disposition) {
    addressingDisposition = disposition;
    }

    public boolean isSINOClient() {
    return isSINOClient;
    }

    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    public int getThreadPoolMaxSize() {
        return this.tpMaxSize;
    }

    public int getThreadPoolMinSize() {
        return this.tpMinSize;
    }

    public long getThreadPoolTimeOut() {
        return this.tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable() {
        return this.tpIsGrowable;
    }


    /**
     * Create a new NVList.
     * @return A newly created NVList. */
    public NVList create_list(int count) {
    checkState();

    return new NVListImpl(this,count);
    }

    /**
     * Not implemented. */
    public NVList create_operation_list(org.omg.CORBA.Object oper) {
    throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Create a NamedValue.
     * @param s Name of the NamedValue.
     * @param any Any associated with the NamedValue.
     * @param flags Flags associated with the NamedValue.
     * @return A newly created NamedValue. */
    public NamedValue create_named_value(String s, Any any, int flags) {

    checkState();
    return new NamedValueImpl(this,s,any,flags);
    }

    /**
     * Create a new ExceptionList.
     * @return A newly created ExceptionList. */
    public ExceptionList create_exception_list() {

    checkState();
    return new ExceptionListImpl();
    }
    /**
     * Create a new ContextList.
     * @return A newly created ContextList. */
    public ContextList create_context_list() {

    checkState();
    return new ContextListImpl(this);
    }
    /**
     * Not implemented. */
    public Context get_default_context() {
    throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926, CompletionStatus.COMPLETED_NO);
    }
    /**
     * Create a new Environment.
     * @return A newly created Environment. */
    public Environment create_environment() {

    checkState();
    return new EnvironmentImpl();
    }

    /**
     * Sends each of the given requests as oneway.
     * @param requests Requests to send.
     */
    public void send_multiple_requests_oneway(Request[] requests) {

    checkState();

    // Requests are sent oneway in array order; an exception from one stops the loop, and later
    // requests are not sent.
    for(int i = 0; i < requests.length; i++)
        requests[i].send_oneway();
    }


    /**
     * Records the given requests and invokes each on its own thread.
     * @param requests Requests to send.
     */
    public void send_multiple_requests_deferred(Request[] requests) {

    checkState();


    // All requests are recorded before any thread starts, so a response that arrives early can
    // already be found by get_next_response.
    for(int i = 0; i < requests.length; i++) {
        _dynamicRequests.addElement(requests[i]);
    }

    AsynchInvoke inv;

    for(int i = 0; i < requests.length; i++) {
        // Each request must be a RequestImpl or the cast fails; every request gets its own new
        // thread.
        inv = new AsynchInvoke(this, (RequestImpl) requests[i],true);
        Thread t = new Thread(inv);
        t.start();
    }
    }

    /**
     * Polls to see if a response is available.
     * @return true if a response has been received, false otherwise. */
    public boolean poll_next_response() {

    checkState();

    // Returns true as soon as any outstanding request has a response; no request is removed here.
    Enumeration e = _dynamicRequests.elements();
    Request r;

    while(e.hasMoreElements()) {
        r = (Request)e.nextElement();
        if (r.poll_response())
        return true;
    }

    return false;
    }

    /**
     * Returns a Request that has received a response, waiting until one does.
     * The returned Request is removed from the outstanding requests.
     * @return Request that has received a response. */
    public Request get_next_response() throws WrongTransaction {

        checkState();
            Enumeration e;

        // Loops: scan for a finished request under the vector's lock; if none is found, wait for
        // the response signal, clear it and scan again. With no outstanding requests the call
        // blocks until notifyResponse is called.
        while(true) {

            synchronized(_dynamicRequests) {

                e = _dynamicRequests.elements();

                Request r;

                while(e.hasMoreElements()) {
                    r = (Request) e.nextElement();
                    if (r.poll_response()) {
                        // get_response runs before the request is removed, so the result is
                        // complete when it is returned.
                        r.get_response();
                        _dynamicRequests.removeElement(r);
                        return r;
                    } // xif
                } // xwhile
            } // xsync

            synchronized(_svResponseReceived) {
                while(!_svResponseReceived.value()) {
                    try {
                        // Interrupts are swallowed and the wait resumes.
                        _svResponseReceived.wait();
                    } catch(InterruptedException ex) {
                    } // xtry/catch
                } // xwhile

                // Reset after waking, so one signal covers one rescan; a response signalled before
                // the next wait still leaves the flag set and is not lost.
                _svResponseReceived.reset();

            } // xsync
        } // xwhile.. forever loop
    }

    /**
     * The flag is set before notifying, so a thread that has not yet started waiting still sees
     * it; notify wakes only one waiting thread.
     */
    synchronized void notifyResponse() {
    synchronized(_svResponseReceived) {
        _svResponseReceived.set();
        _svResponseReceived.notify();
    }
    }

    public IOR objectToIOR(org.omg.CORBA.Object object) {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                        this,
                        "objectToIOR:3712",
                        object.getClass().getName());
            }

        // A null reference is rejected with BAD_PARAM.
        if (object == null) {
                    throw new BAD_PARAM("Cannot create IOR for "
                        + "null object reference",
                        1229124117,
                        CompletionStatus.COMPLETED_NO);
        }

        com.ibm.CORBA.iiop.ClientSubcontract subcontract = null;
        // A DynamicStub is unwrapped to the stub it holds.
        ObjectImpl objImpl = (object instanceof DynamicStub)
          ? ((DynamicStub) object).getStub() : (ObjectImpl) object;

        try {
            Delegate del = objImpl._get_delegate();
            // A DisconnectedDelegate, or BAD_OPERATION from an object with no delegate, means the
            // object is not connected yet, so subcontract stays null.
            if (!(del instanceof DisconnectedDelegate)) {
                subcontract =  (com.ibm.CORBA.iiop.ClientSubcontract) del;
            }
        }
        catch(BAD_OPERATION e) {
                if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                        this,
                        "objectToIOR:3740",
                        e.toString());
            }
        } // endcatch

        // Plain objects are exported through connect, while RMI-IIOP stubs connect themselves; a
        // RemoteException there is only traced, and the delegate is read again in both cases.
        if (subcontract == null) {
            // not connected yet: connect it first
            if (!(objImpl instanceof Stub)) {
                connect(object);
            } else {
                try {
                    ((Stub)objImpl).connect(this);
                } catch(RemoteException e) {
                    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "objectToIOR:3755",
                            e.toString());
                    }
                } // xtry/catch
            } // xif
            subcontract = (com.ibm.CORBA.iiop.ClientSubcontract)objImpl._get_delegate();
        }
        // The IOR comes from the client subcontract of the now connected object.
        IOR ior = subcontract.marshal();
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "objectToIOR:3769");
            }

        return ior;
    }

    public org.omg.CORBA.Object IORToObject(IOR ior) {
    if (ior==null) {
       throw new BAD_PARAM
              ("Cannot create object from null IOR",
               1229124139,
               CompletionStatus.COMPLETED_NO);
    }
    else {
       // Resolves the IOR by wrapping it in an IorURL.
       return (new IorURL(ior, this)).resolve(this);
    }
    }

    public String object_to_string(org.omg.CORBA.Object ref) {
       checkState();
       // LocalObjects cannot be stringified; a null reference gives the stringified null IOR.
       if ((ref != null) && (ref instanceof LocalObject)) {
          throw new MARSHAL
                  ("LocalObjects cannot be externalized with object_to_string",
                   1330446340,
                   CompletionStatus.COMPLETED_NO);
       }
       if (ref==null) {
           return com.ibm.rmi.IOR.NULL.stringify(this);
       }
       return (objectToIOR(ref)).stringify();
    }

    public org.omg.CORBA.Object string_to_object(String str) {
       checkState();
       // Parses the string into an ObjectURL and resolves it.
       return (objectURLToObject(createObjectURL(str)));
    }

    public static ObjectURL createObjectURL(String str)
    {
        return (createObjectURL(str, 0));
    }

    private static ObjectURL createObjectURL(String str, int iterations)
    {
    if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4100L,
                thisClassName,
            "createObjectURL:3838",
            str,
            Integer.toString(iterations));
    }

    // guard against endless indirection
    if (iterations > maxObjectURLIterations) {
           throw new BAD_PARAM
                  ("Too many ObjectURL indirections",
                   1330446343,
                   CompletionStatus.COMPLETED_NO);
    }

    if (str==null) {
           throw new BAD_PARAM
            ("String is null",
             1330446343,
             CompletionStatus.COMPLETED_NO);
    }

        str = str.trim();
        // After trimming surrounding whitespace, corbaloc: and corbaname: match in any case, but
        // IOR: only in upper case.
        if (str.length()>="corbaloc:".length()
        && "corbaloc:".equalsIgnoreCase(str.substring(0,"corbaloc:".length()))) {
        return (new Corbaloc(str));
        }
        if (str.length()>="corbaname:".length()
        && "corbaname:".equalsIgnoreCase(str.substring(0,"corbaname:".length()))) {
        return (new Corbaname(str));
        }
        if (str.startsWith("IOR:")) {
        return (new IorURL(str));
        }
        else {
           // otherwise the string is a URL whose first line holds the object URL
           URL url;
           try {
                  // A string with no known prefix is treated as a URL whose first line holds the
                  // real reference.
                  url = new URL(str);
           }
           catch (MalformedURLException ex) {
                        ORBRas.orbTrcLogger.exception(4104L,
                                thisClassName,
                            "createObjectURL:3893",
                            ex);

                      throw new BAD_PARAM
                               (str+ ":" + ex.toString(),
                                1330446346,
                                CompletionStatus.COMPLETED_NO);
           }
           // An empty stream makes readLine return null, which the next call rejects with String
           // is null.
           try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                str = reader.readLine();
           }
           catch(IOException ex) {
                        ORBRas.orbTrcLogger.exception(4104L,
                                thisClassName,
                           "createObjectURL:3910",
                           ex);

                      throw new BAD_PARAM
                               (str+ ":" + ex.toString(),
                                1330446346,
                                CompletionStatus.COMPLETED_NO);
           }//end catch

           // Example: a URL whose first line is another URL, whose own first line is an IOR,
           // resolves at iteration 2; one more hop reaches iteration 3 and fails with BAD_PARAM.
           return (createObjectURL(str, (iterations + 1)));
        }
    }//end createObjectURL private method

    public org.omg.CORBA.Object objectURLToObject(ObjectURL obj)
    {
    checkState();

        if (obj==null) {
            throw new BAD_PARAM
            ("Cannot create object from null ObjectURL",
             1229124142,
             CompletionStatus.COMPLETED_NO);
        }
        // IOR forms resolve through IorURL; every other ObjectURL is resolved as a Corbaloc.
        if (obj.isIOR()) {
           return ((IorURL) obj).resolve(this);
        }
        return ((Corbaloc) obj).resolve(this);
    }

    /**
     * Export an object with this ORB.
     * @param object Object to be connected.
     */
    public void connect(org.omg.CORBA.Object object) {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                        this,
                        "connect:3953",
                        object.getClass().getName());
            }

        checkState();
        try {
        // Server subcontract 0 creates the reference with the transport manager's server IIOP
        // profile; any exception becomes OBJ_ADAPTER.
        getSubcontractRegistry().getServerSubcontract(0).createObjref(null, object, getTransportManager().getServerIIOPProfile());
            }
            catch(Exception ex) {
                         ORBRas.orbTrcLogger.exception(4104L,
                                 this,
                                 "connect:3966",
                                 ex);

                        throw new OBJ_ADAPTER
                                  ("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:"+ex.toString(),
                                   1229126543,
                                   CompletionStatus.COMPLETED_NO);
            }

            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "connect:3978");
            }
    }

    /**
     * Export an internal object.  Without client callback support this is
     * the same as connect; with it, the object is exported without a profile.
    */
    public void internalConnect(org.omg.CORBA.Object object) {
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4100L,
                        this,
                        "internalConnect:3988",
                        object.getClass().getName());
            }

        // Without client callbacks this is exactly connect.
        if (!clientCallback) {
            connect(object);
            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "internalConnect:3996");
            }
            return;
        }

        try {
        // With callbacks enabled, the reference is created with a null profile.
        getSubcontractRegistry().getServerSubcontract(0).createObjref(null, object, null);
        }
            catch(Exception ex) {
                         ORBRas.orbTrcLogger.exception(4104L,
                                 this,
                                 "internalConnect:4011",
                                 ex);

                        throw new OBJ_ADAPTER
                  ("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:"+ex.toString(),
                   1229126544,
                   CompletionStatus.COMPLETED_NO);
            }

            if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "internalConnect:4022");
            }
    }

    /**
     * Disconnect the object from this ORB.
     */
    public void disconnect(org.omg.CORBA.Object object) {
        checkState();

        // Purge object from tie pool
        Utility.purgeStubForTie(object);

    // A disconnected object needs no work. Otherwise the object key inside the marshalled IOR
    // selects the server subcontract that destroys the reference.
    try {
       ObjectImpl objImpl = (object instanceof DynamicStub)
             ? ((DynamicStub)object).getStub() : (ObjectImpl) object;
           Delegate del = objImpl._get_delegate();
        if (!(del instanceof DisconnectedDelegate)) {
                ObjectKey objectKey = ((com.ibm.CORBA.iiop.ClientSubcontract) del).marshal().getProfile().getObjectKeyObject();
                ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(objectKey);

            // If no subcontract matches the key, OBJ_ADAPTER is thrown with COMPLETED_MAYBE.
            if (serverSubcontract == null) {
                            throw new OBJ_ADAPTER
                                      ("Couldn't get subcontract for key " + objectKey,
                                       1229126534,
                                       CompletionStatus.COMPLETED_MAYBE);
                }
            serverSubcontract.destroyObjref(object);
        } //xif
    } catch (BAD_OPERATION ignore) {
        // If it's already disconnected, that's fine. Just ignore it.
    } catch (OBJ_ADAPTER ex) {
        // OBJ_ADAPTER is rethrown as it is, so the generic handler below does not wrap it again.
        throw ex;
    } catch (Exception ex) {

                 ORBRas.orbTrcLogger.exception(4104L,
                         this,
                         "disconnect:4070",
                         ex);

                throw new OBJ_ADAPTER ("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:"+ex.toString(),
                                                     1229126545,
                                                     CompletionStatus.COMPLETED_MAYBE);
    } // xtry/catch
    }

    public TypeCode get_primitive_tc(TCKind tcKind) {
    checkState();

    // Delegates to TypeCodeImpl's static factory.
    return TypeCodeImpl.get_primitive_tc(tcKind);
    }


    /**
     * Each create_*_tc method checks the ORB state and builds a TypeCodeImpl of the matching kind;
     * the arguments are passed through without checks here.
     */
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_struct,id,name,members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType, UnionMember[] members)  {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_union,id,name,discriminatorType,members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_enum,id,name,members);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode original_type) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_alias,id,name,original_type);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_except,id,name,members);
    }

    public TypeCode create_interface_tc(String id, String name) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_objref,id,name);
    }

    public TypeCode create_string_tc(int bounds) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_string,bounds);
    }

    public TypeCode create_wstring_tc(int bounds) {
    checkState();

    return new TypeCodeImpl(this,TCKind._tk_wstring,bounds);
    }

    public TypeCode create_sequence_tc(int bounds, TypeCode element_type) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_sequence,bounds, element_type);
    }

    /**
     * bounds and offset are passed to TypeCodeImpl for a sequence kind.
     */
    public TypeCode create_recursive_sequence_tc(int bounds, int offset) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_sequence, bounds, offset);
    }
    public TypeCode create_array_tc(int length, TypeCode element_type) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_array,length,element_type);
    }
    public TypeCode create_native_tc(String id, String name) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_native,id,name);
    }
    public TypeCode create_abstract_interface_tc(String id, String name) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_abstract_interface,id,name);
    }

    public TypeCode create_fixed_tc(short digits, short scale) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_fixed,digits,scale);
    }

    public TypeCode create_value_tc(String id, String name,
                           short type_modifier,
                           TypeCode concrete_base,
                           ValueMember[] members) {
    checkState();

    // A missing concrete base becomes a tk_null TypeCode.
    if ( concrete_base == null )
        concrete_base = new TypeCodeImpl( TCKind._tk_null );

    return new TypeCodeImpl(this, TCKind._tk_value,id,name,type_modifier,concrete_base, members);
    }

    public TypeCode create_recursive_tc(String id)  {
    checkState();

    // The id-only constructor builds the recursive placeholder.
    return new TypeCodeImpl(this, id);
    }

    public TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type) {
    checkState();

    return new TypeCodeImpl(this, TCKind._tk_value_box,id,name,boxed_type);
    }

    /**
     * Create a new Any.
     * @return A newly created Any. */
    public Any create_any() {
    checkState();

    return new AnyImpl(this);
    }

    /**
     * Stores id to tc in a table shared by all instances, holding off creating it until a second
     * entry arrives. Example: the first call, A, fills savedId and savedCode; the second call, B,
     * creates the 64-slot table holding A and then adds B; later calls go straight to the table.
     */
    public synchronized void setTypeCode(String id, TypeCodeImpl tc) {
    if (typeCodeMap == null) {
        if (savedId == null) {
        // keep the first entry without allocating the map
        savedId = id;
        savedCode = tc;
        return;
        }
        // second entry: allocate the map and add the saved entry
        typeCodeMap = new Hashtable(64);
        typeCodeMap.put(savedId, savedCode);
        savedId = null;
        savedCode = null;
    }
    typeCodeMap.put(id, tc);
    }

    public TypeCodeImpl getTypeCode(String id) {
    // Before the table exists, only the single saved entry can match; a different id, or no saved
    // entry, gives null.
    if (typeCodeMap == null) {
        if (savedId == null) return null;
        if (id.equals(savedId)) return savedCode;
        return null;
    }
    return (TypeCodeImpl) typeCodeMap.get(id);
    }

    /**
     * Returns an array of service names for which references may be obtained with
     * resolve_initial_references.
     * @return String[] containing list of service names. */
    public String[] list_initial_services() {

    checkState();

    return initialReferenceClient.list_initial_services();
    }

    /**
     * Return an object reference for the specified identifier.
     * @param initializer Object identifier to resolve.
     * @return org.omg.CORBA.Object reference for the initializer.
     * @exception InvalidName Thrown if initializer does not
     * correspond to an initial service name.
     */
    public org.omg.CORBA.Object resolve_initial_references(String initializer) throws InvalidName {

    checkState();

    // Resolution is delegated to the initial reference client, which holds the services registered
    // during initialization.
    return initialReferenceClient.resolve_initial_references(initializer);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String initializer, String[] args)
    throws InvalidName
    {
    return initialReferenceClient.resolve_initial_references_remote(initializer, args);
    }

    protected String[] list_initial_services_remote(String[] args)
    {
    return initialReferenceClient.list_initial_services_remote(args);
    }


    /**
     * Waits until the ORB is shut down.
     */
    public void run() {
    checkState();

    // Blocks until shutdownObj is notified; an interrupt ends the wait and the method returns.
    synchronized(shutdownObj) {
        try {
        shutdownObj.wait();
        } catch (InterruptedException e) {
        }
    }

    }

    /**
     * Not implemented.
     */
    public boolean work_pending() {
    throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Not implemented.
     */
    public void perform_work() {
    throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
    }

    // Stores user specified ValueFactories in the cache.
    // Key is valuetypeid, value is valuefactory.
    public ValueFactory register_value_factory (String repositoryID,
                                                ValueFactory factory) {

       // A null id or factory is rejected, and the message names whichever part is null.
       if (repositoryID == null || factory == null) {
          throw new BAD_PARAM
            ((repositoryID == null
            ? "repositoryID"
            : repositoryID+":valueFactory")+
             " is null",
             1330446337, CompletionStatus.COMPLETED_NO);
       }
       // A J2EE container plugin may refuse the registration.
       J2EEContainerPlugin plugin = this.getJ2EEContainerPlugin();
       // A J2EE container plugin may veto with NO_PERMISSION, which is logged and rethrown;
       // without such a plugin, registration is not checked.
       try {
         if ( plugin != null )
           plugin.checkRegister_value_factory(repositoryID);
       } catch (NO_PERMISSION certExp) {
         ORBRas.orbTrcLogger.exception(4104L,
                     this,
                     "register_value_factory:4515",
                     certExp);
         throw certExp;
       }
       // Returns the factory previously registered for this id, or null; the new registration
       // replaces the old one.
       return (ValueFactory)valueFactoryCache.put(repositoryID, factory);
    }//end register_value_factory

    public void unregister_value_factory (String repositoryID) {

       //parameter checking
       if (repositoryID == null) {
          throw new BAD_PARAM
                    ("repositoryID is null",
                     1330446337, CompletionStatus.COMPLETED_NO);
       }

       // A J2EE container plugin may refuse the unregistration.
       J2EEContainerPlugin plugin = this.getJ2EEContainerPlugin();
       try {
         if ( plugin != null )
           plugin.checkUnregister_value_factory(repositoryID);
       } catch (NO_PERMISSION certExp) {
         ORBRas.orbTrcLogger.exception(4104L,
                     this,
                     "unregister_value_factory:4549",
                     certExp);
         throw certExp;
       }

       // An id that is not in the cache raises BAD_PARAM rather than being ignored.
       Object object = valueFactoryCache.remove(repositoryID);

       if (object == null) {
          throw new BAD_PARAM
           (repositoryID+" not in value factory cache",
            1330446337, CompletionStatus.COMPLETED_NO);
       }

    }// unregister_value_factory

    public ValueFactory lookup_value_factory (String repositoryID) {
       // Registered factories take precedence; otherwise a factory is located by repository id,
       // and a MARSHAL from that lookup becomes BAD_PARAM.
       Object object = valueFactoryCache.get(repositoryID);
       if (object != null) return (ValueFactory)object;

       try {
          return Utility.getFactory(null, null, null, repositoryID);
       }
       catch (MARSHAL e) {
          ORBRas.orbTrcLogger.exception(4104L,
                     this,
                     "lookup_value_factory:4583",
                     e);
          throw new BAD_PARAM
            (repositoryID+":"+e.toString(),
            1330446337, CompletionStatus.COMPLETED_NO);
       }
    }

   protected IOR getServantIOR(PartnerVersion pv) {
     // Marshals the IOR of the code base servant chosen for this partner version.
     ObjectImpl servant = getCodeBaseServant(pv);
     com.ibm.CORBA.iiop.ClientSubcontract subcontract =
         (com.ibm.CORBA.iiop.ClientSubcontract) servant._get_delegate();
     return subcontract.marshal();
  }

   // One code base servant is kept for partners that use wchar and one
   // for those that don't.
   protected ObjectImpl getCodeBaseServant(PartnerVersion pv) {
     // The first partner that needs each servant fixes the partner version stored in it; later
     // partners on the same side of the wchar test reuse that servant.
     if (!PartnerVersionUtil.useWChar(pv.getPartnerMajor(), pv.getPartnerMinor())) {
        if (servantOld == null) {
           servantOld = createCodeBaseServant(pv);
        }
        return servantOld;
     } else {
        if (servantNew == null) {
           servantNew = createCodeBaseServant(pv);
        }
        return servantNew;
     }
   }

   private ObjectImpl createCodeBaseServant(PartnerVersion pv) {
     // The servant records the partner version, is wrapped in a tie and is exported through
     // internalConnect, so with client callbacks enabled it gets no profile.
     FVDCodeBaseImpl servant = new FVDCodeBaseImpl();
     servant.setPartnerVersion(pv.getPartnerMajor(), pv.getPartnerMinor(), pv.getPartnerExtended());
     CodeBase_Tie csTie = new CodeBase_Tie(servant);
     internalConnect( csTie );
     return csTie;
   }

    /**
     * Register an initial reference for the specified object id.
     * @param identifier String indicating the object id.
     * @exception InvalidName Raised by the initial reference client.
     */
    protected void register_initial_reference(String identifier, org.omg.CORBA.Object obj)
    throws InvalidName {

    initialReferenceClient.register_initial_reference(identifier, obj);
    }

    /**
     * Register a PolicyFactory with the ORB.
     * @param type Int value identifying the PolicyType.
     * @param factory PolicyFactory to use for the specified PolicyType.
     */
    public void register_policy_factory(int type, PolicyFactory factory)
    {
        // The map is locked across the check and the insert, so two registrations of the same type
        // cannot both succeed.
        Integer key = new Integer(type);
        synchronized (policyFactories) {
                if (policyFactories.containsKey(key)) {
                    throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + type, 1330446348, CompletionStatus.COMPLETED_NO);
                } else {
                    policyFactories.put(key, factory);
                }
        }
    }

    /**
     * Retrieve the PolicyFactory registered for the specified PolicyType.
     * @param _type Int value identifying the PolicyType.
     * @return PolicyFactory previously associated with this type.
     */
    public PolicyFactory get_policy_factory(int _type)
    {
        Integer key = new Integer(_type);
        // Returns null when nothing is registered for the type.
        return (PolicyFactory)policyFactories.get(key);
    }

    /**
     * Creates a Policy object of a specific PolicyType with the specified value.
     * @param type Int value identifying the PolicyType.
     * @param val Any containing the value of this policy.
     * @return Policy the created policy object.
     */
    public Policy create_policy(int type, Any val) throws PolicyError {
        checkState();
        Integer key = new Integer(type);
        // A missing factory raises PolicyError; otherwise the registered factory builds the
        // policy.
        if (policyFactories.containsKey(key)) {
            PolicyFactory factory = (PolicyFactory) policyFactories.get(key);
            return factory.create_policy(type, val);
        } else {
            throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type, (short)0);
        }
    }

    /**
     * Make a service available via the INS protocol.
     * Local objects are not published.
     * @param name INS name of the service.
     * @param obj org.omg.CORBA.Object to publish.
     */
    protected void publishINSService(String name, org.omg.CORBA.Object obj) {

                // LocalObjects are skipped without error.
                if (obj instanceof LocalObject)
            return;

        // The INS registry is created on the first publish and attached to the subcontract
        // registry before the service is added.
        if (insRegistry == null) {
                insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
            ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
        }

                insRegistry.registerService(name, obj);
    }

    /**
     * PMIPlugin
     */
    public PMIPlugin getPMIServer() {
       int state;
       // A null result while the ORB is ACTIVE is not remembered, so lookups keep retrying until
       // initialization ends; after that, the result is fixed.
       if ( this.checkedPMIPlugin )
          return this.pmiServer;

       state = this.checkState(true);
       if ( this.pluginRegistry != null )
          this.pmiServer = (PMIPlugin)this.pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin");

       // Keep checking on later accesses while the ORB is still being initialized
       if ( (this.pmiServer != null) || (state > ACTIVE) )
          this.checkedPMIPlugin = true;

       return this.pmiServer;
    }

    /**
     * LSDPlugin
     */
    public LSDPlugin getLSDPlugin() {
       int state;
       if ( this.checkedLSDPlugin )
          return this.lsdPlugin;

       state = this.checkState(true);
       if ( this.pluginRegistry != null )
          this.lsdPlugin = (LSDPlugin)this.pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");

       // Keep checking on later accesses while the ORB is still being initialized
       if ( (this.lsdPlugin != null) || (state > ACTIVE) )
          this.checkedLSDPlugin = true;

       return this.lsdPlugin;
    }

    /**
     * J2EEContainerPlugin
     */
    public J2EEContainerPlugin getJ2EEContainerPlugin() {
      int state;
      // The value factory methods also use this plugin to vet registrations and unregistrations.
      if ( this.checkedJ2EEPlugin )
          return this.j2EEPlugin;

       state = this.checkState(true);
       if ( this.pluginRegistry != null )
      this.j2EEPlugin = (J2EEContainerPlugin)this.pluginRegistry.getPlugin("com.ibm.CORBA.iiop.J2EEContainerPlugin");

       // Keep checking on later accesses while the ORB is still being initialized
       if ( (this.j2EEPlugin != null) || (state > ACTIVE) )
          this.checkedJ2EEPlugin = true;

       return this.j2EEPlugin;
    }

    /**
     * Gets the ORB Plugin with the given name, or null if there is no plugin registry.
     * @param pluginClassName The name of the Plugin's class
     * @return The ORB Plugin implementation from the plugin registry.
     */
    public Plugin getPlugin(String pluginClassName) {
          // Unlike the cached getters, this asks the registry on every call, and it requires a
          // state that checkState accepts.
          checkState();
          if(pluginRegistry == null) return null;

          return pluginRegistry.getPlugin(pluginClassName);
    }//end getPlugin()

    /** Gets a list of ORB Plugins with the given name.
     * @param pluginName The name of the Plugin class to be retrieved.
     * @return a list of Plugins for the Plugin class specified.
     */
    public Plugin[] getPlugins(String pluginName) {
        checkState();
        if (pluginRegistry == null) {
            return null;
        }
        return pluginRegistry.getPlugins(pluginName);
    }

    /** Gets a list of all ORB Plugins for this ORB.
     * @return list of all Plugins for this ORB.
     */
    public Plugin[] getPlugins() {
        checkState();
        if (pluginRegistry == null) {
            return null;
        }
        return pluginRegistry.getPlugins();
    }

    public void setProxyServantInvoke(ServantObject servantObj){
       // Thread-local, so the proxied servant set by one thread is not seen by others.
       proxyInvoke.set(servantObj);
    }

    public ServantObject getProxyServantInvoke(){
        return (ServantObject) proxyInvoke.get();
    }

    public void clearProxyServantInvoke(){
       proxyInvoke.set(null);
    }

    /**
     * Returns the current state of the ORB.
     *
     * @return an integer representing the state:
     * NOTREADY, ACTIVE, INITIALIZED, SHUTDOWN, INACTIVE, DESTROYED
     */
    public int getState(){
        return orbState;
    }

    /**
     * Sets the state of the ORB to the passed in state.
     *
     * @param state NOTREADY, ACTIVE, INITIALIZED, SHUTDOWN, INACTIVE, DESTROYED
     */
    protected void setState(int state){
        // No transition checks; any value is stored.
        this.orbState = state;
    }

    protected void checkState() {
        // Strict form, in which an INACTIVE ORB is also rejected.
        checkState(false);
    }

    protected int checkState(boolean anyState){
        int state = getState();
                // NOTREADY throws BAD_INV_ORDER, ACTIVE and INITIALIZED pass, INACTIVE passes only
                // when anyState is true, and DESTROYED throws OBJECT_NOT_EXIST. Any other value,
                // SHUTDOWN included, passes, and the state is returned for callers that branch on
                // it.
                switch(state){

                    case NOTREADY:
                    throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);

                    case ACTIVE:
                    case INITIALIZED:
                    break;

                    case INACTIVE:
                       if(anyState)
                          break;

                       throw new BAD_INV_ORDER("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);


                    case DESTROYED:
                    throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);

                    default:
                    break;
                }
                return state;
    }

    public SubcontractRegistry getSubcontractRegistry() {
            return subcontractRegistry;
    }

        /**
         * Get a new ClientGIOP message.
         * @return a new ClientGIOP message
         */
        protected abstract ClientGIOP getClientGIOP();

        /**
         * Gets a new CDR Input Stream reading from the given byte array.
         *
         * @param data the byte array that will go into the CDRInputStream
         * @param size the amount of data available to be read.
         * @return a stream for reading data from.
         */
        protected abstract CDRInputStream newInputStream(byte[] data, int size);

        /**
         * Gets a new CDR Input Stream reading from the given byte array.
         *
         * @return a stream for reading data from.
         */
        protected abstract CDRInputStream newInputStream(byte[] data, int start, int size, int giopVersion);

        /**
         * Gets a new CDR Input Stream reading from the given byte array.
         *
         * @return a stream for reading data from.
         */
        protected abstract CDRInputStream newInputStream(byte[] data, int size, boolean useParent);

        /**
         * Gets a new CDR Input Stream reading from the given byte array.
         *
         * @return a stream for reading data from.
         */
        protected abstract CDRInputStream newInputStream(byte[] data, int start, boolean useParent, int giopMinor, int size);

        /**
         * Gets a new CDR Output Stream.
         * @return a new output stream
         */
        protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

        /**
         * Gets a new CDR Output Stream.
         * @return a new output stream
         */
        protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major, int minor);

        /**
         * Gets a new IIOP Output stream for the given connection.
         *
         * @param connection the connection this stream is associated with
         * @return a new IIOP output stream
         */
        protected abstract IIOPOutputStream newOutputStream(Connection connection);
}
