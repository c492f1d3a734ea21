/*
 * Collects every block reachable from a Class through part properties and MBPLE feature
 * properties, with the Class itself included. get walks depth-first with an explicit stack. Each
 * popped part or feature adds its type to the result and pushes that type's properties. A visited
 * set stops a type's properties from being pushed twice, so part types that refer to each other
 * still end. Add and remove always throw, leaving the feature read-only.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMRecursivePartProperties extends MPAbstractModifier {

	
	public MPMRecursivePartProperties(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	@Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_RecursivePartProperties();
    }
    
    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {

        if (!Util.isInstanceOf(eobj, M2Element.Class)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        Set<EObject> blocks = new HashSet<>();
        Set<EObject> visitedTypes = new HashSet<>();
        Stack<EObject> props = new Stack<>();
        
        // The start block enters the result but not visitedTypes, so a part typed by it pushes its
        // properties once more before it is marked.
        blocks.add(eobj);
        props.addAll(ElementUtil.getAllPropertiesFromBlock(eobj));
        while (!props.isEmpty()) {
        	EObject current = props.pop();
        	// Other properties are dropped without descending into their types.
        	if (StereotypeUtil.isPartProperty(current) || StereotypeUtil.isMbpleFeature(current)) {
        		EObject type = (EObject) current.eGet(M2Element.TypedElement$type);
        		if (visitedTypes.contains(type)) {
        			//shortcut
        			continue;
        		}
        		
        		blocks.add(type);
        		
        		//remember visited types so that their properties are not iterated again
        		visitedTypes.add(type);
        		props.addAll(ElementUtil.getAllPropertiesFromBlock(type));
        	}
        }
        
        // Example: A has part b:B, and B has parts c:C and b2:B. The walk adds B, skips b2 because
        // B is visited, adds C, and returns A, B, C in HashSet order, not walk order.
        return new BasicEList<EObject>(blocks);
        
    }
    

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        throw new MPInvalidException("Add is not supported for this feature" + feature);
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        throw new MPInvalidException("remove is not supported for this feature" + feature);
    }

}
