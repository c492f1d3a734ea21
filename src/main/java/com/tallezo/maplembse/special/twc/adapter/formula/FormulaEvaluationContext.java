/*
 * Reads the classifier list of an instance specification and returns its lone entry. Zero or
 * several entries both give null, and other element types raise MPInvalidException.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Gives the single classifier of an instance specification, or null if it has none or more than one
 * 
 * 
 */
public class FormulaEvaluationContext extends MPAbstractModifier {

	public static Logger LOGGER = Logger.getLogger(FormulaEvaluationContext.class);

	public FormulaEvaluationContext(MPBaseAdapter adapter) throws MPException {
		super(adapter);

	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_FormulaEvaluationContext();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		if (Util.isInstanceOf(eobj, TwcConstants.InstanceSpecification)) {
			@SuppressWarnings("unchecked")
			List<EObject> eobjs = Util.getEList(eobj, TwcConstants.InstanceSpecification$classifier);
			if (eobjs.isEmpty()) {
				return null;
			} else if (eobjs.size() > 1) {
				LOGGER.info("Found more than one classifier for " + eobj);
				return null;
			} else
				return eobjs.get(0);
		} else {
			// Only instance specifications are accepted, and no fallback is tried for other
			// elements.
			throw new MPInvalidException("Invalid for " + feature + " " + eobj);
		}

	}

}
