/*
 * Answers whether a constraint property has at least one formula variable wired to something else.
 * It reads the property's variable map through the adapter under the criteria that
 * FormulaVariables returns. It then asks the adapter for the other connector ends of each key.
 * Keys with no other end are logged and skipped, and keys with one or more are gathered into a
 * set.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Tells whether any formula variable of a constraint property is connected to another element via connectors
 *
 */
public class ConnectedFormulaElement extends MPAbstractModifier {

	public static Logger LOGGER = Logger.getLogger(ConnectedFormulaElement.class);

	public ConnectedFormulaElement(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_ConnectedFormulaElement();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		// Any other element is rejected with an exception rather than answered false.
		if (!StereotypeUtil.isConstraintProperty(eobj)) {
			throw new MPAccessException(eobj + " is not a constraint property.");
		}
		// for all the free variables, make sure they are connected to something
		@SuppressWarnings("unchecked")
		Map<EObject, String> variables = (Map<EObject, String>) adapter.get(eobj,
				MSEPackage.eINSTANCE.getInternalClass_FormulaVariableMap());

		// A property whose constraint has no variables counts as unconnected.
		if (variables.isEmpty()) {
			return false;
		}

		// This set holds the variable ports that have another connector end; only
		// its emptiness matters.
		Set<EObject> connectedPorts = new HashSet<EObject>();
		for (EObject port : variables.keySet()) {
			@SuppressWarnings("unchecked")
			List<EObject> otherEnds = (List<EObject>) adapter.get(port,
					TwcPackage.eINSTANCE.getTwcClass_OtherConnectorEnd());
			// An empty list means no connector leads from this variable to another element.
			if (otherEnds.isEmpty()) {
				LOGGER.info("current port is not used for the formula evaluation"
						+ port.eGet(M2Element.NamedElement$qualifiedName));
			} else {
				connectedPorts.add(port);
			}
		}
		// For two variables where only one has another connector end, the set holds one entry and
		// the result is true.
		return !connectedPorts.isEmpty();
	}

}
