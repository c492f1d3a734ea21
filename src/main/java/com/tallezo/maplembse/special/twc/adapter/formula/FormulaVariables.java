/*
 * Builds the variable map of a constraint formula, mapping each constraint parameter among the
 * block's owned attributes to its name. It accepts a constraint block, or a constraint property
 * whose type is used as the block, and throws MPInvalidException for anything else.
 * ConnectedFormulaElement asks the adapter for this same criteria and walks the map's keys.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Variables used in a TWCFormula. It gets all constraint parameters owned as attributes by the constraint block,
 * mapped to their names.
 * 
 * 
 */
public class FormulaVariables extends MPAbstractModifier {

	public FormulaVariables(MPBaseAdapter adapter) throws MPException {
		super(adapter);

	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_FormulaVariableMap();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		EObject block = null;
		if (Util.isInstanceOf(eobj, M2Element.Class)) {
			if (StereotypeUtil.isConstraintBlock(eobj)) {
				block = eobj;
			} else {
				throw new MPInvalidException(feature + " does not work for " + eobj);
			}
		} else if (Util.isInstanceOf(eobj, M2Element.Property)) {
			if (StereotypeUtil.isConstraintProperty(eobj)) {
				block = (EObject) eobj.eGet(M2Element.TypedElement$type);

			} else {
				throw new MPInvalidException(feature + " does not work for " + eobj);
			}
		} else
			throw new MPInvalidException(feature + " does not work for " + eobj);

		// The assert is checked only when the JVM runs with assertions enabled.
		assert (block != null);

		// For parameters x and y the result is {x→"x", y→"y"}, in no set order; Collectors.toMap
		// throws NullPointerException if a parameter's name is null.
		Map<EObject, Object> collect = Util.getEList(block, M2Element.StructuredClassifier$ownedAttribute).stream()
				.filter(StereotypeUtil::isConstraintParameter)
				.collect(Collectors.toMap(Function.identity(), eo -> eo.eGet(M2Element.NamedElement$name)));

		return collect;
	}

}
