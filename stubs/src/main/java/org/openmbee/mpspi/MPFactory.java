/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): the factory a plug-in offers;
 * the host picks it by its Target (model URI and nsURI patterns, priority) and creates adapters.
 */
package org.openmbee.mpspi;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.openmbee.mpspi.exceptions.MPException;

public interface MPFactory {

    /** What models a factory serves: both patterns are regular expressions. */
    interface Target {
        String getModelURIPattern();

        String getNsURIPattern();

        /** The highest priority wins among the matching factories. */
        int getPriority();
    }

    /** Creates an adapter; parent is an adapter already made for the same model, or null. */
    MPAdapter create(EPackage epkg, URI modelURI, MPAdapter parent) throws MPException;

    MPAdapter create(String nsURI, URI modelURI, MPAdapter parent) throws MPException;

    Target getTarget();
}
