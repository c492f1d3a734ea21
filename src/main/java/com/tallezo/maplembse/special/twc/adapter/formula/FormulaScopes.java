package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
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
 * This modifier, along with {@link FormulaInstance} define the scope of any math expressions used during the
 * evaluation. This is the base scope: the instanceSpecifications of a classifier. See {@link FormulaInstance} for the
 * instances collected within a scope
 * 
 */
public class FormulaScopes extends MPAbstractModifier {

	public FormulaScopes(MPBaseAdapter adapter) throws MPException {
		super(adapter);

	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_FormulaScope();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		// Any classifier is accepted, not only blocks; other elements throw.
		if (Util.isInstanceOf(eobj, M2Element.Classifier)) {
			// The instance specifications that have this classifier, read through the derived
			// feature.
			return Util.getEList(eobj, TwcConstants.Classifier$_instanceSpecificationOfClassifier);
		} else {
			throw new MPInvalidException("Invalid for " + feature + " " + eobj);
		}
	}

}
