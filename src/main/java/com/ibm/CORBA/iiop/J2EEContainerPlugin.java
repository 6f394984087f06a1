package com.ibm.CORBA.iiop;

/**
 * Plugin through which a J2EE container may refuse value factory (un)registration.
 */
public interface J2EEContainerPlugin extends Plugin {

    /** @throws org.omg.CORBA.NO_PERMISSION when the registration is refused */
    void checkRegister_value_factory(String repositoryID);

    /** @throws org.omg.CORBA.NO_PERMISSION when the unregistration is refused */
    void checkUnregister_value_factory(String repositoryID);
}
