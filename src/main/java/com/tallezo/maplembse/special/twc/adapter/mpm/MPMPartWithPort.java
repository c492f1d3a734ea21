/*
 * Handles the partWithPort feature of a connector end. Reads return the stored value unchanged.
 * Writes accept only a Property on a ConnectorEnd, store it, and then update stereotypes. init
 * goes through set with no old value, so initial values get the same checks and side effects.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMPartWithPort extends MPAbstractModifier {

	public MPMPartWithPort(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		return eobj.eGet(feature);
	}
	
	@Override
	public EModelElement getModificationCriteria() {
		return M2Element.ConnectorEnd$partWithPort;
	}

	@Override
	public EObject init(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
		set(eObj, feature, value, null);
		
		return feature;
	}

	@Override
	public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
		
		// Any other owner type or value type is rejected below and nothing is stored.
		if (Util.isInstanceOf(eObj, M2Element.ConnectorEnd) && Util.isInstanceOf(value, M2Element.Property)) {
            doSet(eObj, feature, value, oldValue);
            // The end's container is the connector that may become a binding connector.
            EObject connector = eObj.eContainer();
            EObject property = (EObject)value;

            // Constraint parameters and constraint properties change the connector itself, while
            // the nested-end stereotype below is attempted for every accepted property.
            if (StereotypeUtil.isConstraintParameter(property) || StereotypeUtil.isConstraintProperty(property)) {
                //constraint ends turn the connector into a binding connector
                StereotypeUtil.setBindingConnector(adapter, connector);

            }
            //in any case try to set the nested connector end stereotype
            ElementUtil.setNestedConnectorEndStereotype(adapter, eObj, property);
        } else {
        	throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
    }
}
