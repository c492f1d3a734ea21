/*
 * Reads and writes the value of a slot used as a formula variable. Both directions go to the
 * adapter's slot-value feature, so a get after a set reads the same place. Both methods accept
 * only slots and throw MPInvalidException otherwise.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Gets the value of a slot that is being used as a variable in the evaluation engine
 * 
 * 
 */
public class VariableValue extends MPAbstractModifier {

	public VariableValue(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_VariableValue();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		// No conversion is done here, and the adapter's result is returned as is.
		if (Util.isInstanceOf(eobj, TwcConstants.Slot)) {
			// get value
			return adapter.get(eobj, TwcPackage.eINSTANCE.getTwcClass_SlotValue());
		} else
			throw new MPInvalidException(feature + " does not work for " + eobj);
	}

	/**
	 * The previous value is not consulted; the new value is handed to the adapter as given.
	 */
	@Override
	public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
		if (Util.isInstanceOf(eObj, TwcConstants.Slot)) {
			adapter.set(eObj, TwcPackage.eINSTANCE.getTwcClass_SlotValue(), value);
		} else
			throw new MPInvalidException(feature + " does not work for " + eObj);
	}
}
