package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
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
 * This is the core modifier used in the evaluation engine. To determine the range of a given scope, the evaluation
 * engine uses this method to collect all the relevant instances. For a constraint block these are the elements typed
 * by it; for a block they are the constraint properties of the block and of all its parts, collected recursively.
 * 
 * 
 */
public class FormulaInstance extends MPAbstractModifier {

	public FormulaInstance(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_FormulaInstance();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		// Only classes are accepted; every other element throws.
		if (Util.isInstanceOf(eobj, M2Element.Class)) {
			// constraint block
			if (StereotypeUtil.isConstraintBlock(eobj)) {
				// Checked before the Block stereotype, so a class that is both takes this branch.
				return Util.getEList(eobj, TwcConstants.Type$_typedElementOfType);
			}

			// block
			if (StereotypeUtil.hasStereotype(eobj, "SysML::Blocks::Block") != null) {
				// collect parts recursively
				Set<EObject> result = new HashSet<EObject>();
				// Explicit stack and visited set instead of recursion.
				Stack<EObject> toVisit = new Stack<>();
				Set<EObject> visited = new HashSet<EObject>();
				toVisit.push(eobj);
				while (!toVisit.isEmpty()) {
					EObject currentBlock = toVisit.pop();
					// Each block is processed once, which stops cycles of parts typed by an
					// enclosing block. A block typing several parts adds its constraint properties
					// only once.
					if (visited.contains(currentBlock))
						continue;
					visited.add(currentBlock);
					// get parts
					Util.getEList(currentBlock, M2Element.StructuredClassifier$ownedAttribute).stream()
							.filter(StereotypeUtil::isPartProperty)
							.map(p -> (EObject) p.eGet(M2Element.TypedElement$type)).forEach(toVisit::push);
					// add constraint properties from current block
					result.addAll(Util.getEList(currentBlock, M2Element.StructuredClassifier$ownedAttribute).stream()
							.filter(StereotypeUtil::isConstraintProperty).collect(Collectors.toSet()));

				}

				// Built from a HashSet, so the order of the instances is unspecified.
				return new BasicEList<EObject>(result);

			}

			// A class that is neither a constraint block nor a block is rejected.
			throw new MPInvalidException("Invalid for " + feature + " " + eobj);

		} else {
			throw new MPInvalidException("Invalid for " + feature + " " + eobj);

		}

	}

}
