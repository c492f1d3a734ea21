/*
 * Sets a slot's owning instance from a list of names, building missing instances on the way. The
 * top instance's first classifier is the top block. If the list does not start with that block's
 * name, findPathForInstance prepends the chain of block names leading to the first element. Each
 * later name is resolved below the current instance, or created by createInstance, and the last
 * instance reached owns the slot. get always returns null, and any value other than a list on a
 * slot is silently ignored.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMSetSlotOwner extends MPAbstractModifier {

    public static Logger LOGGER = Logger.getLogger(MPMSetSlotOwner.class);

    public MPMSetSlotOwner(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return MSEPackage.eINSTANCE.getInternalClass_SetSlotOwner();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        return null;
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {

        // The list must be non-empty with Strings after the first entry; an empty list fails at
        // data.get(0).
        if (Util.isInstanceOf(eObj, TwcConstants.Slot) && value instanceof List) {
            
            EObject instance = MPMSlots.getTopInstance(eObj);
            
            EObject topBlock = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0);
            
            // Copied so rebuilding the path never alters the caller's list.
            List<Object> data = new ArrayList<>();
            data.addAll((List<?>)value);
           
            //if the path does not start at the top block, rebuild it from the tree of parts
            if (!topBlock.eGet(M2Element.NamedElement$name).equals(data.get(0))) {
	            // Example: Car has a part typed Chassis, which has a part typed Wheel, and data is
	            // [Wheel[2], Bolt]. The search gives [Wheel[2], Chassis]; adding Car and reversing
	            // gives [Car, Chassis, Wheel[2]], then Bolt is appended. If nothing matches, only
	            // Car precedes the rest.
	            List<Object> path = new LinkedList<>();
		        findPathForInstance(path, topBlock, (String)data.get(0), new HashSet<>());
		        path.add(topBlock.eGet(M2Element.NamedElement$name));
		        Collections.reverse(path);
		        path.addAll(data.subList(1, data.size()));
		        data = path;
            }
            
            EObject next;
            
            // Entry 0 is the top block, already held by instance, so resolution starts at 1.
            for (int i = 1; i < data.size() && instance != null; i++) {
            	String name = (String)data.get(i);
            	next =  ElementUtil.findInstanceSpecification(instance, name);
                if (next == null) {
                	next = createInstance(instance, name);
                }
                instance = next;
            }
            assert (instance != null);
            
            doSet(eObj, TwcConstants.Slot$owningInstance, instance, null);
            return;
            
        }
    }

	/**
	 * Depth-first search over part types. Names are appended leaf first and only on the successful
	 * branch. Returns null when the name is not found, leaving path untouched. Each block is
	 * searched once, so part types that refer to each other end the search.
	 */
	private EObject findPathForInstance(List<Object> path, EObject block, String name, Set<EObject> visited) {
		if (!visited.add(block)) {
			return null;
		}
		// Only part properties are followed here; MBPLE features are not.
		List<EObject> blocks = ElementUtil.getAllPropertiesFromBlock(block).stream().filter(StereotypeUtil::isPartProperty)
			.map(p -> (EObject)p.eGet(M2Element.TypedElement$type)).collect(Collectors.toList());

		//is instance in block (the name may carry an index, e.g. "Wheel[2]", which the path keeps)
		EObject partType = blocks.stream().filter(b -> name.split("\\[")[0].equals(b.eGet(M2Element.NamedElement$name))).findFirst().orElse(null);
		if (partType != null) {
			//add it to the list
			path.add(name);
			return block;
		}
		for (EObject eObject : blocks) {
			//search the part types recursively
			EObject found = findPathForInstance(path, eObject, name, visited);
			if (found != null) {
				//add type name
				path.add(eObject.eGet(M2Element.NamedElement$name));
				return eObject;
			}
		}
		return null;
	}

	/**
	 * Creates the instance for name one level below instance and returns it, linked through the
	 * slot of the classifier's part typed by the named block.
	 */
	private EObject createInstance(EObject instance, String name) throws MPException {
		
		//create the next instance below the given one
		EObject classifier = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0);
		
		List<EObject> blocks = (List<EObject>) adapter.get(classifier, TwcPackage.eINSTANCE.getTwcClass_RecursivePartProperties());
		// "Wheel[3]" splits into "Wheel" and "3]"; a name without a bracket yields one element and
		// skips index filling.
		String[] split = name.split("\\[");
		String nameBeforeIndex = split[0];
		Optional<EObject> block = blocks.stream().filter(b ->nameBeforeIndex.equals(b.eGet(M2Element.NamedElement$name))).findFirst();
		
		if (!block.isPresent()) {
			throw new MPInvalidException("Unable to find the block " + nameBeforeIndex);
		}
		
		
		
		// Without assertions, a missing feature makes get() below throw NoSuchElementException.
		Optional<EObject> definingFeature = ElementUtil.getAllPropertiesFromBlock(classifier).stream()
			.filter(p -> StereotypeUtil.isPartProperty(p) || StereotypeUtil.isMbpleFeature(p))
			.filter(p->block.get().equals(p.eGet(M2Element.TypedElement$type)))
			.findFirst();
		
		assert(definingFeature.isPresent());
		
		
		
		// An existing slot for the feature is reused, so sibling instances share one slot;
		// otherwise a new, unattached slot is made.
		Optional<EObject> oSlot = Util.getEList(instance, TwcConstants.InstanceSpecification$slot).stream()
			.filter(s->definingFeature.get().equals(s.eGet(TwcConstants.Slot$definingFeature))).findFirst();
		
		EObject slot = null;
		if (oSlot.isPresent()) {
			slot = oSlot.get();
				
		} else {
			slot = Util.instantiateEClass(TwcConstants.Slot);
		}
		
		assert (slot != null);
		
		// Example: an empty slot and Wheel[3] create fillers wheel[1] and wheel[2] before the
		// final wheel[3]; with one existing value only wheel[2] is filled. A non-numeric index
		// throws NumberFormatException.
		if (split.length > 1) {
			int count = Integer.valueOf(split[1].split("\\]")[0]);
			int currentNumber = Util.getEList(slot, TwcConstants.Slot$value).size();
			
			for (int i = currentNumber + 1; i < count; i++) {
				EObject instanceValue = Util.instantiateEClass(TwcConstants.InstanceValue);
				EObject inst = Util.instantiateEClass(TwcConstants.InstanceSpecification);
				
				// New instances go into the package holding the parent instance.
				doAdd(instance.eContainer(), M2Element.Package$packagedElement, inst);
				doSet(instanceValue, TwcConstants.InstanceValue$instance, inst, null);
				doAdd(slot, TwcConstants.Slot$value, instanceValue);
				doSet(slot, TwcConstants.Slot$definingFeature, definingFeature.get(), null);
				doAdd(inst, TwcConstants.InstanceSpecification$classifier, block.get());
				
				doAdd(instance, TwcConstants.InstanceSpecification$slot, slot);
				doSet(inst, M2Element.NamedElement$name, instance.eGet(M2Element.NamedElement$name)+ "." 
								+ nameBeforeIndex.toLowerCase() + "[" + i +"]", null);
			}
		}
		
		EObject instanceValue = Util.instantiateEClass(TwcConstants.InstanceValue);
		EObject inst = Util.instantiateEClass(TwcConstants.InstanceSpecification);
		
		doAdd(instance.eContainer(), M2Element.Package$packagedElement, inst);
		doSet(instanceValue, TwcConstants.InstanceValue$instance, inst, null);
		doAdd(slot, TwcConstants.Slot$value, instanceValue);
		doSet(slot, TwcConstants.Slot$definingFeature, definingFeature.get(), null);
		doAdd(inst, TwcConstants.InstanceSpecification$classifier, block.get());
		
		// The name is the parent name plus "." and the lowercased name with its index, e.g.
		// ".wheel[3]".
		doSet(inst, M2Element.NamedElement$name, instance.eGet(M2Element.NamedElement$name)+ "."+name.toLowerCase(), null);
		
		// finally turns delivery back on even if the add throws.
		try {
			//add the slot with notifications on the instance switched off
			instance.eSetDeliver(false);
			adapter.add(instance, TwcConstants.InstanceSpecification$slot, slot, -1);
		} finally {
			instance.eSetDeliver(true);
		}
		return inst;
	}

}
