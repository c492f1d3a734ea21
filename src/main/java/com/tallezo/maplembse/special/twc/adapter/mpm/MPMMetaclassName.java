package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Add or modify the name of the metaclass (stereotype) of the element.
 */
public class MPMMetaclassName extends MPAbstractModifier {
	public static final Logger LOGGER = Logger.getLogger(MPMMetaclassName.class);
	
    public MPMMetaclassName(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_MetaclassName();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        // Only UML elements can carry stereotypes, so anything else reports the placeholder
        // instead of failing.
        if(!Util.isInstanceOf(eobj, M2Element.Element)) {
            // elements without a metaclass report a placeholder name instead of an error
        	return "VoidMetaClass";
        }
        // Only the first applied stereotype is reported, as its qualified name. With none applied
        // the placeholder is returned.
        Iterator<EObject> it = StereotypeUtil.getStereotypes(eobj).iterator();
        if(!it.hasNext()) {
        	return "VoidMetaClass";
        }
        return it.next().eGet(M2Element.NamedElement$qualifiedName);
    }

    @Override
    public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
        // Non-string values are ignored. The element is returned unchanged either way.
        if(initFeatureValue instanceof String) {
        	String qName = initFeatureValue.toString();
        	//this will create the stereotype application
        	StereotypeUtil.addStereotype(this.adapter, eObj, qName);
        }
        return eObj;
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
        // Setting the metaclass name is not supported, so it is ignored
    }


}
