/*
 * Modifier that reports an element's type for the TwcClass ElementType feature by reading the name
 * of the element's own EClass; it defines only the criteria feature it serves and a getter.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Modifier which returns the EClass name of the element.
 */
public class MPMElementType extends MPAbstractModifier {

    protected MPMElementType(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_ElementType();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        // The value comes straight from the metamodel, so any EObject yields a name and no type
        // check is needed.
        return eobj.eClass().getName();
    }
}
