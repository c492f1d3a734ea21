/*
 * Maps namespace URIs to EMF packages for this adapter. The constructor stores a fixed set of
 * packages, each keyed by its own nsURI. getEPackage returns a stored EPackage, or else falls back
 * to the M2Element package. getEFactory resolves through getEPackage.
 */
package com.tallezo.maplembse.special.twc.adapter;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;

import java.util.HashMap;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;

/**
 * Registry for twc <-> eclipse package mapping.
 *
 */

public class TwcPackageRegistry extends HashMap<String, Object> implements EPackage.Registry
{

    private static final long serialVersionUID = 1L;

    @Override
    public EPackage getEPackage(String nsURI)
    {
        Object ePkg = this.get(nsURI);

        // Entries are typed Object, so a missing key or any value that is not an EPackage falls
        // through to the prefix check below.
        if (ePkg instanceof EPackage)
        {
            // This is already an EPackage (dynamic package) so simply return it
            return (EPackage) ePkg;
        }

        // TODO Link this to TWC in some way.  Maybe MDFoundationAdapter?
        if (M2Element.ePACKAGE.getNsURI().startsWith(nsURI))
        {
            return M2Element.ePACKAGE;
        }
        return null;
    }

    @Override
    public EFactory getEFactory(String nsURI)
    {
        EPackage ePkg = this.getEPackage(nsURI);
        // An unknown URI gives null here instead of an exception.
        if (ePkg == null)
        {
            return null;
        }
        return ePkg.getEFactoryInstance();
    }

    private void putEPackage(EPackage ePkg)
    {
        put(ePkg.getNsURI(), ePkg);
    }

    TwcPackageRegistry()
    {
        // Entries are keyed by nsURI, so a later package with the same nsURI replaces an earlier
        // one.
        putEPackage(M2Element.ePACKAGE);
        putEPackage(TwcConstants.mdFoundationPackage);
        putEPackage(TwcConstants.esiProjectEPackage);
        putEPackage(TwcConstants.diagramPackage);
        putEPackage(TwcConstants.coreDiagramPackage);
        putEPackage(TwcConstants.BinaryPackage);
        putEPackage(TwcConstants.BinaryPackage1);
    }

}
