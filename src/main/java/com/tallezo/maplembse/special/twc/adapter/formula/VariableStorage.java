/*
 * Indexes the slots of an instance specification by the feature each slot defines, so the slot of
 * a variable can be found from its defining feature. Slots come from the adapter's slots feature,
 * and other element types raise MPInvalidException.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class VariableStorage extends MPAbstractModifier {

	public VariableStorage(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_VariableStorageMap();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		if (Util.isInstanceOf(eobj, TwcConstants.InstanceSpecification)) {

			// map each slot by its defining feature
			@SuppressWarnings("unchecked")
			List<EObject> slots = (List<EObject>) adapter.get(eobj, TwcPackage.eINSTANCE.getTwcClass_Slots());
			// Null slots are dropped first. For slots defining a and b the map is {a→slotA,
			// b→slotB}, and two slots with the same defining feature make Collectors.toMap throw
			// IllegalStateException.
			return slots.stream()
					.filter(Objects::nonNull)
					.collect(Collectors.toMap(
							s -> (EObject) s.eGet(TwcConstants.Slot$definingFeature),
							Function.identity()));

		} else
			throw new MPInvalidException("Invalid for " + feature + " " + eobj);
	}

}
