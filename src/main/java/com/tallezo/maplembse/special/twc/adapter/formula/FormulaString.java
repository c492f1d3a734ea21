/*
 * Fetches the text of the formula that a constraint block defines. It accepts the block itself, or
 * a constraint property whose type is taken as the block. The block must own exactly one rule, and
 * that rule's specification must be an OpaqueExpression; the first body string of that expression
 * is returned. A wrong kind of element at any step, or a rule count other than one, raises
 * MPInvalidException, while an empty body gives null.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.List;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * This interpreter gets the string form of a constraint body
 * 
 * 
 */
public class FormulaString extends MPAbstractModifier {

	public FormulaString(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_FormulaString();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		EObject block = null;
		// if is block return constraint in block
		if (Util.isInstanceOf(eobj, M2Element.Class)) {
			if (StereotypeUtil.isConstraintBlock(eobj)) {
				block = eobj;
			} else {
				throw new MPInvalidException(feature + " does not work for " + eobj);

			}
		} else if (Util.isInstanceOf(eobj, M2Element.Property)) {
			if (StereotypeUtil.isConstraintProperty(eobj)) {
				// get type of constraint
				block = (EObject) eobj.eGet(M2Element.TypedElement$type);
			} else {
				throw new MPInvalidException(feature + " does not work for " + eobj);
			}
		} else
			throw new MPInvalidException(feature + " does not work for " + eobj);

		// now get constraint
		assert (block != null);
		@SuppressWarnings("unchecked")
		List<EObject> constraints = Util.getEList(block, M2Element.Namespace$ownedRule);
		if (constraints.isEmpty())
			throw new MPInvalidException("Unable to find any constraint related to " + block);
		else if (constraints.size() > 1) {
			// A block with two or more rules is rejected rather than having one of them picked.
			throw new MPInvalidException("Found more than one constraints " + block);
		} else {
			EObject constraint = constraints.get(0);

			EObject specification = (EObject) constraint.eGet(M2Element.Constraint$specification);
			if (!Util.isInstanceOf(specification, M2Element.OpaqueExpression)) {
				throw new MPInvalidException("Not the right type " + specification);
			} else {
				@SuppressWarnings("unchecked")
				List<String> body = (List<String>) specification.eGet(M2Element.OpaqueExpression$body);
				// For a body list of ["a+b", "c"] the result is "a+b"; later entries are ignored.
				if (body.isEmpty()) {
					return null;
				} else {
					// return first item in the list
					return body.get(0);
				}

			}

		}

	}

}
