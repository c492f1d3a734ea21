/*
 * Maps the TwcClass EnumerationName feature to the qualified name of the enumeration that an
 * InstanceValue's literal belongs to. Reading follows InstanceValue, then literal, then owning
 * enumeration; anything that does not fit that chain reads as the placeholder "VoidEnum".
 * Initialising from a qualified name goes the other way, pointing the InstanceValue at that
 * enumeration's first literal so later reads return the same name.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import java.util.List;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMEnumerationName extends MPAbstractModifier {

    public MPMEnumerationName(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_EnumerationName();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {

        if (!Util.isInstanceOf(eobj, M2Element.InstanceValue)) {
            // For now simply return a placeholder name
            return "VoidEnum";
        }

        EObject instance = (EObject) eobj.eGet(M2Element.InstanceValue$instance);

        // A value that refers to something other than an enumeration literal also reads as the
        // placeholder.
        if (!Util.isInstanceOf(instance, M2Element.EnumerationLiteral)) {
            // For now simply return a placeholder name
            return "VoidEnum";
        }

        EObject enumeration = (EObject) instance.eGet(M2Element.EnumerationLiteral$enumeration);
        // For a literal owned by an enumeration with qualified name Pkg::Color the result is
        // "Pkg::Color".
        return (String) enumeration.eGet(M2Element.NamedElement$qualifiedName);
    }

    @Override
    public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {

        // Only a String value on an InstanceValue is acted on; any other input returns eObj
        // unchanged.
        if (initFeatureValue instanceof String && Util.isInstanceOf(eObj, TwcConstants.InstanceValue)) {
            // Attempt to find the associated enumeration
            TwcResource r = (TwcResource) adapter.getResource();

            // Every enumeration in the resource is scanned and compared by exact qualified name,
            // and the first match ends the search.
            List<EObject> enums = r.getObjectsByClass(M2Element.Enumeration);

            for (EObject enumeration : enums) {
                String qName = (String) enumeration.eGet(M2Element.NamedElement$qualifiedName);

                if (qName.equals(initFeatureValue)) {
                    // Found match
                    // Find first enumeration literal; an enumeration without literals leaves eObj
                    // untouched
                    List<EObject> literals = Util.getEList(enumeration, M2Element.Enumeration$ownedLiteral);
                    if (!literals.isEmpty()) {
                        // The first owned literal is chosen, so init with "Pkg::Color" over
                        // literals RED, GREEN sets the instance to RED; the old value is null
                        // because nothing was set before.
                        doSet(eObj, TwcConstants.InstanceValue$instance, literals.get(0), null);
                    }
                    break;

                }
            }
        }
        // eObj is returned whether or not a matching enumeration was found.
        return eObj;
    }

}
