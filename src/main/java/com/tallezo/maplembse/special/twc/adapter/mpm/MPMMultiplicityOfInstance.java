/*
 * Keeps the number of instance values in a slot in step with a count edited as text. get reports
 * the count and registers the shared InstanceValueNotification on every value in the slot. set
 * grows the slot by creating named instance specifications, or shrinks it by exactly one, within
 * the defining feature's multiplicity bounds. When an instance link on a watched value is set or
 * removed, the notification pushes the new count to every sibling value. After an addition it also
 * resends the slots of the slot's instance tree.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Reads and changes the number of instances held by the slot that contains an instance value.
 *
 */
public class MPMMultiplicityOfInstance extends MPAbstractModifier {
    public static Logger LOGGER = Logger.getLogger(MPMMultiplicityOfInstance.class);
    /**
     * Caps how many instances one set may create when the upper bound is unlimited (stored as -1).
     */
    private final int MAX_INSTANCE_CREATION = 10;
    public MPMMultiplicityOfInstance(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_MultiplicityOfInstance();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        EObject slot = eobj.eContainer();
        if(!(Util.isInstanceOf(eobj, TwcConstants.InstanceValue) && Util.isInstanceOf(slot, TwcConstants.Slot))) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }

        //this get tracked when this multiplicity changes so we can update ourself.
        List<EObject> instanceValues = Util.getEList(slot, TwcConstants.Slot$value);
        // Registering on every value means a later add or remove of an instance link on any of
        // them reaches InstanceValueNotification. That modifier then resends the count to all
        // siblings.
        for(EObject instanceValue : instanceValues)
            addNotificationModifier(instanceValue, notification);
        int size = instanceValues.size();
        return String.valueOf(size);
    }

    private int convertStringToInt(Object value) throws MPInvalidException {
        int multiValue = 0;
        try
        {
            // Parsing goes through Double, so a fractional text is truncated: "2.7" gives 2. Text
            // that is not a number becomes an MPInvalidException.
            multiValue = Double.valueOf((String) value).intValue();
        }catch(NumberFormatException e){
            throw new MPInvalidException("Invalid value.");
        }
        return multiValue;
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
        EObject slot = eObj.eContainer();
        if(!Util.isInstanceOf(slot, TwcConstants.Slot)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }

        int newMultiValue = convertStringToInt(value);
        // The old value is the count that get reported earlier, so it is parsed the same way as
        // the new one.
        int currentMultiValue = convertStringToInt(oldValue);

        if (newMultiValue <= 0){
            throw new MPInvalidException("Invalid value. The value must be greater than 0");
        }

        if (newMultiValue > currentMultiValue){
            //create
            int createInstance = newMultiValue - currentMultiValue;
            // For example, with upper bound 5 and 3 current values, remaining is 2. Raising 3 to 6
            // needs 3 more, so it is rejected. Raising 3 to 5 creates two.
            int remaining = getRemainingMultiplicity(slot);
            if (remaining < createInstance){
                LOGGER.error("Invalid value. The value must be greater than 0 and less than " + MAX_INSTANCE_CREATION);
                throw new MPInvalidException("Invalid value. The value must be greater than 0 and less than " + MAX_INSTANCE_CREATION);
            }
            // Numbering continues after the current count: going from 2 to 4 creates instances
            // numbered 3 and 4.
            for(int i = 1; i <= createInstance; ++i) {
                createInstanceSpecificationAndAddToSlot(slot, currentMultiValue + i );
            }
        } else if (newMultiValue < currentMultiValue) {
           //delete
            if( currentMultiValue != newMultiValue + 1){
                LOGGER.error("Invalid action. You cannot reduce the multiplicity by more than 1");
                throw new MPInvalidException("Invalid action. You cannot reduce the multiplicity by more than 1");
            }

            // Only a drop of one is allowed, and it must not go below the lower bound. For
            // example, with lower bound 2 and a current count of 2, setting 1 is rejected.
            int lowerValue =  checkLowerMultiplicityValue(slot);
            if( newMultiValue < lowerValue){
                LOGGER.error("Invalid value. Mutliplicity cannot be lower than " + lowerValue);
                throw new MPInvalidException("Invalid value. Mutliplicity cannot be lower than " + lowerValue);
            }
            deleteLastInstanceSpecification(slot);
        }
    }

    /**
     * A missing lower value is treated as 1. Otherwise the value of the LiteralInteger is used.
     */
    private int checkLowerMultiplicityValue(EObject slot){
        EObject definingFeature = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
        Object lower =  definingFeature.eGet(M2Element.MultiplicityElement$lowerValue);
        if(lower == null){
            return 1;
        } else {
            EObject eObject = (EObject) lower;
            Integer lowerValue = (Integer) eObject.eGet(M2Element.LiteralInteger$value);
            return lowerValue;
        }
    }

    /**
     * Returns how many more instances may be added. A missing upper value gives 0, so the slot can
     * then never grow. Unlimited (-1) gives MAX_INSTANCE_CREATION whatever the current count.
     */
    private int getRemainingMultiplicity(EObject slot) throws MPInvalidException {
        EObject definingFeature = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
        Object upper =  definingFeature.eGet(M2Element.MultiplicityElement$upperValue);
        if(upper == null){
            return 0;
        } else {
            Integer multiUpperValue = (Integer) ((EObject)upper).eGet(M2Element.LiteralUnlimitedNatural$value);
            int currentValue = Util.getEList(slot, TwcConstants.Slot$value).size();
            if(multiUpperValue.equals(-1)){
                return MAX_INSTANCE_CREATION;
            } else {
                // With a bounded upper value this is the gap between the bound and the slot's
                // current size.
                int remainingValue = multiUpperValue - currentValue;
                assert(remainingValue >= 0);
                return remainingValue;
            }
        }
    }

    private final InstanceValueNotification notification = new InstanceValueNotification();
    /**
     * Always removes the last value in the slot. The instance's contents go first, through the
     * recursive-instance feature. Next its link to the instance is unset. The notification is then
     * registered before the value leaves the slot.
     */
    public void deleteLastInstanceSpecification(EObject slot ) throws MPException {
        List<EObject> values = Util.getEList(slot, TwcConstants.Slot$value);
        EObject lastValue = values.get(values.size() - 1);
        EObject instance = (EObject) lastValue.eGet(TwcConstants.InstanceValue$instance);
        // Only the first classifier is used to tear down the instance's slots.
        EObject classifier = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0);
        adapter.remove(instance, TwcPackage.eINSTANCE.getTwcClass_RecursiveInstanceWithSlots(), classifier);
        adapter.unset(lastValue, TwcConstants.InstanceValue$instance, instance);
        this.addNotificationModifier(lastValue, notification);
        adapter.remove(slot, TwcConstants.Slot$value, lastValue);
    }

    private void createInstanceSpecificationAndAddToSlot(EObject slot, int number) throws MPException {
        EObject owningInstance = slot.eContainer();
        EObject classifier =  (EObject) ((EObject)slot.eGet(TwcConstants.Slot$definingFeature)).eGet(M2Element.TypedElement$type);
        String owningInstanceName = (String)owningInstance.eGet(M2Element.NamedElement$name);
        Object classifierName = classifier.eGet(M2Element.NamedElement$name);
        // The name joins the owning instance's name, the type of the defining feature and the
        // number, for example "car.Wheel[3]".
        String newName = String.format("%s.%s[%d]", owningInstanceName, classifierName, number);
        EObject ownerPackage = owningInstance.eContainer();

        EObject instance = Util.instantiateEClass(TwcConstants.InstanceSpecification);
        doSet(instance, M2Element.NamedElement$name, newName, null);

        // now this instanceSpeicifcation has to be added to instance value of the slot
        EObject newInstanceValue = Util.instantiateEClass(TwcConstants.InstanceValue);
        // The value joins the slot before its instance link is set. When the change is reported,
        // the value's container is therefore already the slot and its siblings can be read.
        doAdd(slot, TwcConstants.Slot$value, newInstanceValue, -1);
        doAdd(ownerPackage, M2Element.Package$packagedElement, instance, -1);
        // Registered before the instance link is set below, so that setting it can be observed.
        this.addNotificationModifier(newInstanceValue, notification);

        // set the instance here
        doSet(newInstanceValue, TwcConstants.InstanceValue$instance, instance, null);

        // With the instance linked, the adapter builds its slots recursively from the classifier.
        adapter.add(instance, TwcPackage.eINSTANCE.getTwcClass_RecursiveInstanceWithSlots(), classifier, -1);
    }

    /**
     * This has to be turned into a MPAbstractNotificationModifier to insure we notify
     * our selves of the removal of the record.
     */
    private class InstanceValueNotification extends MPAbstractNotificationModifier{

        public InstanceValueNotification(){
            super(TwcConstants.InstanceValue$instance);
        }
        /**
         * Maps each instance value to the other values of its slot, as seen when its link was
         * added. This list is used only on removal, once the value may no longer have a container.
         */
        private Map<EObject, List<EObject>> trackValues = new HashMap<>();
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject instanceValue = (EObject)msg.getNotifier();
            EObject slot = instanceValue.eContainer();
            List<EObject> values = Util.getEList(slot, TwcConstants.Slot$value);
            // On addition the list of values includes the new value, so the count sent below is
            // the slot's full size.
            if(isAdded && !values.isEmpty()) {
                trackValues.put(instanceValue
                        ,values
                                .stream()
                                .filter(v -> !v.equals(instanceValue))
                                .collect(Collectors.toList()));
            } else if(!isAdded) {
                // The entry is dropped on removal; it is needed only once the value has left its slot.
                List<EObject> tracked = trackValues.remove(instanceValue);
                // A value that has already left its slot has no container. Its siblings, recorded
                // when it was added, then stand in, and their count is the reduced multiplicity.
                if (slot == null) {
                    values = tracked;
                }
            }
            int size = values.size();


            for(EObject eObject : values) {
                // Every sibling receives the same count, so each of their multiplicity views shows
                // the new size.
                send(eObject, TwcPackage.eINSTANCE.getTwcClass_MultiplicityOfInstance(), ""+size, isAdded);
            }

            // Only additions refresh the instance tree; removals stop after the count update.
            if(!isAdded) return;
            try {
                List<EObject> instances = (List<EObject>)MPMMultiplicityOfInstance.this.adapter.get(slot, TwcPackage.eINSTANCE.getTwcClass_InstanceTree());
                Set<EObject> slots = new HashSet<>();
                for (EObject instance : instances) {
                    List<EObject> eos = (List<EObject>)MPMMultiplicityOfInstance.this.adapter.get(instance, TwcPackage.eINSTANCE.getTwcClass_Slots());
                    slots.addAll(eos);
                }
                // Collecting into a set sends each slot once per instance, even when several
                // instances report it.
                for (EObject s : slots) {
                    for (EObject in : instances) {
                        send(in, TwcPackage.eINSTANCE.getTwcClass_Slots(), s, isAdded);
                    }
                }
            }
            catch (MPException e) {
                // A failure while refreshing the tree is logged, not rethrown, so the count update
                // above still stands.
                MPMMultiplicityOfInstance.LOGGER.error(e);
            }
        }
    }
}
