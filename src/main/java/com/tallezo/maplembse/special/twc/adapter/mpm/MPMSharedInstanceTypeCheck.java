/*
 * Returns true when the given model object is a Property, Slot, InstanceSpecification or Class, or
 * is one of those metaclasses itself, and false for anything else. getModificationCriteria ties
 * the modifier to the internal SharedInstanceTypeCheck feature, and get answers for it without
 * reading the feature argument.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * This modifier is used to validate the extension ShareInstance. It just checks the type of the given eobject
 * to see if a particular menu option should be enabled or not.
 */
public class MPMSharedInstanceTypeCheck extends MPAbstractModifier {

    public MPMSharedInstanceTypeCheck(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return MSEPackage.eINSTANCE.getInternalClass_SharedInstanceTypeCheck();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {

        // Each check accepts either an element of the metaclass or the metaclass object itself, so
        // a caller can ask about a type as well as about a model element.
        if (Util.isInstanceOf(eobj, M2Element.Property) || M2Element.Property.equals(eobj)) {
            return true;
        }

        if (Util.isInstanceOf(eobj,TwcConstants.Slot) || TwcConstants.Slot.equals(eobj)) {
            return true;
        }

        if (Util.isInstanceOf(eobj,TwcConstants.InstanceSpecification) || eobj.equals(TwcConstants.InstanceSpecification)) {
            return true;
        }
        if (Util.isInstanceOf(eobj,M2Element.Class) || eobj.equals(M2Element.Class)) {
            return true;
        }

        // Reached only when none of the four checks matched.
        return false;
    }
}
