/*
 * Exposes, for a slot, the set of instances above it in a part tree, and deletes the slot when
 * that feature is removed. get climbs from the slot's owning instance through every InstanceValue
 * that refers to that instance to the slot owning the value, repeating until no new instance
 * appears.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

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

public class MPMInstanceTree extends MPAbstractModifier {

    public MPMInstanceTree(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_InstanceTree();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, TwcConstants.Slot)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        
        // The result includes the slot's own owning instance: slot s in instance C, where C is
        // referenced by a value in slot t of B and B by a value in slot u of A, yields {C, B, A}.
        Set<EObject> result = new HashSet<EObject>();
        Stack<EObject> slots = new Stack<EObject>();
        
        slots.add(eobj);
        while (!slots.isEmpty()) {
            EObject slot = slots.pop();
            EObject instance = (EObject) slot.eGet(TwcConstants.Slot$owningInstance);
            // add returns false for an instance already collected, so an instance reached along
            // two paths is walked only once.
            if (!result.add(instance)) {
                continue;
            }
            for (EObject v : Util.getEList(instance, TwcConstants.InstanceSpecification$_instanceValueOfInstance)) {
                // Instance values that no slot owns, such as default values, lead nowhere.
                EObject owningSlot = (EObject) v.eGet(TwcConstants.ValueSpecification$owningSlot);
                if (owningSlot != null) {
                    slots.add(owningSlot);
                }
            }
        }

        return new BasicEList(result);
    }
    
    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, TwcConstants.Slot)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        // The whole slot is deleted; value is not checked.
        adapter.delete(eObj);
    }
}
