/*
 * MPFactory that hands out TwcAdapter instances. Both public create methods ignore the model URI
 * and delegate to the private create. That method reuses a parent that is already a TwcAdapter;
 * otherwise it initializes TwcBridge and builds a new adapter.
 */
package com.tallezo.maplembse.special.twc.adapter;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.MPFactory;
import org.openmbee.mpspi.exceptions.MPException;

/**
 * Factory to create an instance for TWC
 */
public class TwcFactory implements MPFactory {

    private static final Target target = new Target() {

        @Override
        public String getModelURIPattern() {
            return "twc://.*";
        }

        @Override
        public String getNsURIPattern() {
            return "http://www.nomagic.com/.*";
        }

        @Override
        public int getPriority() {
            return 12288;
        }
    };

    @Override
    public MPAdapter create(EPackage epkg, URI modelURI, MPAdapter parent) throws MPException {
        return create(parent, epkg.getNsURI());
    }

    @Override
    public MPAdapter create(String nsURI, URI modelURI, MPAdapter parent) throws MPException {
        return create(parent, nsURI);
    }

    @Override
    public Target getTarget() {
        return target;
    }

    private MPAdapter create(MPAdapter parent, String nsURI) throws MPException {
        if (parent instanceof TwcAdapter) {
            return parent;
        }

        // Uses Activator.getBundle, so this bundle must have been started. The stereotype setup
        // comes after the adapter is created because it needs the adapter.
        TwcBridge.initializeFactory(nsURI, Activator.getBundle());

        TwcAdapter twcAdapter = new TwcAdapter();

        TwcBridge.initStereotypeUtil(nsURI, twcAdapter);

        return twcAdapter;
    }
}
