/*
 * Follows connectors outward from a model element. Given a connectable element, get returns the
 * connectors that own its ends. Given a connector, it returns the value properties playing its end
 * roles, so the two calls together lead from one value property across a connector to its peers.
 * The nested ElementReachScope gives the parts with port named by a connector's ends. Each result
 * is a new BasicEList, and other element types raise MPInvalidException.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Implements the elementReach stereotype. Constrained elements reach other value parts through connectors
 * 
 * 
 */
public class ElementReach extends MPAbstractModifier {

	public ElementReach(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_ElementReach();
	}

	/*
	 * For a connectable element, the connectors owning its ends; for a connector, the value properties playing the
	 * roles of its ends.
	 */
	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		if (Util.isInstanceOf(eobj, M2Element.ConnectableElement)) {
			// An end's container is its connector, and duplicates are kept, so an element with two
			// ends on one connector lists that connector twice.
			List<EObject> l = Util.getEList(eobj, M2Element.ConnectableElement$end).stream().map(EObject::eContainer)
					.collect(Collectors.toList());
			return new BasicEList<EObject>(l);
		} else if (Util.isInstanceOf(eobj, M2Element.Connector)) {
			// Roles that are not value properties are dropped, so a connector between a value
			// property and a port yields a one-item list.
			List<EObject> l = Util.getEList(eobj, M2Element.Connector$end).stream()
					.map(e -> (EObject) e.eGet(M2Element.ConnectorEnd$role))
					.filter(StereotypeUtil::isValueProperty).collect(Collectors.toList());
			return new BasicEList<EObject>(l);
		} else
			throw new MPInvalidException(feature + " does not work with " + eobj);
	}

	/**
	 * Returns the elementReachScope: the parts with port at the ends of a connector
	 *
	 */
	public static class ElementReachScope extends MPAbstractModifier {
		public ElementReachScope(MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return MSEPackage.eINSTANCE.getInternalClass_ElementReachScope();
		}

		@Override
		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			if (Util.isInstanceOf(eobj, M2Element.Connector)) {
				// Ends without a part with port give null and are left out, so the list may be
				// shorter than the number of ends, or empty.
				List<EObject> l = Util.getEList(eobj, M2Element.Connector$end).stream()
						.map(e -> (EObject) e.eGet(M2Element.ConnectorEnd$partWithPort)).filter(Objects::nonNull)
						.collect(Collectors.toList());

				return new BasicEList<EObject>(l);
			} else
				throw new MPInvalidException(feature + " does not work with " + eobj);

		}
	}
}
