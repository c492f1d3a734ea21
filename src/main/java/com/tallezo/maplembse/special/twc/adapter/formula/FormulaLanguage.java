/*
 * Reports that a constraint body has no language by returning null.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Modifier for the language of the constraint body; no language is provided
 * 
 * 
 */
public class FormulaLanguage  extends MPAbstractModifier {

	public FormulaLanguage(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_FormulaLanguage();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		// Unlike FormulaString, there is no type check, so any element and feature get null.
		return null;
	}

}
