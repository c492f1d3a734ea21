/*
 * Static holder for the OSGi-provided TwcInitFactory and for the TwcInject and TwcManager it
 * creates. initializeFactory must run before the getters, and it does its work only while no
 * factory is held. getTwcManager lazily rebuilds the manager after clearTwcManager.
 */
package com.tallezo.maplembse.special.twc.adapter;

import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import org.openmbee.mpspi.exceptions.MPException;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * A class to bridge OSGi. This is for injecting the dependent OSGi bundle, and should be "Singleton"
 */
public class TwcBridge {

    private static TwcInitFactory initFactory;
    private static TwcManager twcManager;

    private static TwcInject twcInject;

    /**
     * Initialize a twc initFactory. Must be called once to operate twc.
     *
     * @param nsURI
     * @param thisBundle bundle for this
     * @throws MPException
     */
    public static void initializeFactory(String nsURI, Bundle thisBundle) throws MPException {
        // The guard checks only the factory, so later calls with a different nsURI do not run
        // injection again.
        if (initFactory != null) {
            return;
        }

        ServiceReference<TwcInitFactory> serviceReference = thisBundle.getBundleContext().getServiceReference(TwcInitFactory.class);
        // Exceptions from getService are rethrown as IllegalStateException.
        try {
            initFactory = thisBundle.getBundleContext().getService(serviceReference);
        } catch (Exception e) {
            throw new IllegalStateException("Not yet initFactory is initialized. check the installation");
        }

        // Injection runs before the manager is created.
        twcInject = initFactory.createInject(nsURI);
        twcInject.inject();

        twcManager = initFactory.createManager();

    }

    public static void initStereotypeUtil(String nsURI, TwcAdapter adapter) {
        // Exact string match on two namespace URIs. Any other value leaves StereotypeUtil
        // untouched by this call.
        switch (nsURI) {
            case "http://www.nomagic.com/magicdraw/UML/2.5.1":
                StereotypeUtil.init(new StereotypeUtil.Stereotype19(adapter));
                break;
            case "http://www.nomagic.com/magicdraw/UML/2.5.1.1":
                StereotypeUtil.init(new StereotypeUtil.Stereotype2021(adapter));
                break;
        }
    }

    public static TwcInitFactory getInitFactory() {
        if (initFactory == null) {
            throw new IllegalStateException("Not yet initFactory is initialized.");
        }
        return initFactory;
    }

    /**
     * Creates a new manager through the factory when none is held, including after
     * clearTwcManager. Throws IllegalStateException if the factory is not set yet.
     */
    public static TwcManager getTwcManager() {
        if (twcManager == null) {
            twcManager = getInitFactory().createManager();
        }
        return twcManager;
    }

    public static TwcInject getTwcInject() {
        if (twcInject == null) {
            throw new IllegalStateException("Not yet twcManager is initialized.");
        }
        return twcInject;
    }

    public static void clearTwcManager() {
        twcManager = null;
    }

}
