/*
 * Maps the TWC slots feature of an instance specification to a flattened list of slots. get
 * resolves a top instance with getInstance and returns its slots. It then adds, depth first, the
 * slots of each instance reached through InstanceValues in part-property or MBPLE-feature slots,
 * expanding each instance once. Plain slots get the InstanceSlot listener and are recorded against
 * the top instance in the static slotInstanceMap; add records a new slot the same way and assigns
 * its ID. Both listeners read slotInstanceMap, so a slot raises slots-feature events only after
 * get or add has registered and recorded it.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMSlots extends MPAbstractModifier {
    public MPMSlots(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        // The criterion is the slots feature; get and add reject anything that is not an
        // InstanceSpecification.
        return TwcPackage.eINSTANCE.getTwcClass_Slots();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, TwcConstants.InstanceSpecification)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        // Slots are read from the resolved top instance, which can differ from the instance asked
        // for.
        EObject topInstance=getInstance(eobj);
        List<EObject> result = new BasicEList<>();
        Stack<EObject> pending = new Stack<>();
        List<EObject> slots = Util.getEList(topInstance, TwcConstants.InstanceSpecification$slot);
        for (EObject slot : slots) {
            EObject df = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
            if(df==null) continue;
            // Part and MBPLE slots are returned but neither registered nor recorded; the instances
            // they reference are expanded instead.
            if(StereotypeUtil.isPartProperty(df) || StereotypeUtil.isMbpleFeature(df)){
                pending.add(slot);
                result.add(slot);
                continue;
            }
            addNotificationModifier(slot, instanceSlot);
            result.add(slot);
            slotInstanceMap.put(slot, topInstance);
        }
        // Each referenced instance is expanded at most once, so a cycle of part references ends.
        Set<EObject> visited = new HashSet<>();

        while (!pending.isEmpty()) {
            // Only InstanceValue entries are followed; other value kinds in a part slot are
            // skipped.
            List<EObject> values = Util.getEList(pending.pop(), TwcConstants.Slot$value).stream().filter(
                    s -> Util.isInstanceOf(s, TwcConstants.InstanceValue)).collect(Collectors.toList());
            if (values.isEmpty()) {
                continue;
            }
            for (EObject value : values) {
                EObject instance = (EObject) value.eGet(TwcConstants.InstanceValue$instance);
                if (instance != null && !visited.contains(instance)) {
                    visited.add(instance);
                    for (EObject slot : Util.getEList(instance, TwcConstants.InstanceSpecification$slot)) {
                        EObject df = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
                        if(df==null) continue;
                        if (StereotypeUtil.isPartProperty(df) || StereotypeUtil.isMbpleFeature(df)) {
                            pending.add(slot);
                            result.add(slot);
                            continue;
                        }
                        addNotificationModifier(slot, instanceSlot);
                        result.add(slot);
                        // Nested plain slots are recorded against the top instance, not their own
                        // owner: if top A has a part slot pointing to B, B's slot x maps to A.
                        slotInstanceMap.put(slot, topInstance);


                    }
                }
            }
        }

        return result;
    }


    MPMShareInstance.ShareInstanceNotification instanceNotification=new MPMShareInstance.ShareInstanceNotification((TwcAdapter) adapter);

    /**
     * Static and shared by every MPMSlots instance; entries leave only through removeTopInstance.
     */
    private static Map<EObject, EObject> slotInstanceMap = new HashMap<>();

    public static EObject getTopInstance(EObject slot) {
        return slotInstanceMap.get(slot);
    }

    public static void removeTopInstance(EObject slot){
        slotInstanceMap.remove(slot);
    }

    /**
     * A newly added slot gets both listeners and an ID taken from the resource bridge's UUID for
     * it, and is recorded against the receiving instance.
     */
    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        if (!Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        if (!Util.isInstanceOf(value, TwcConstants.Slot)) {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
        EObject slot = (EObject) value;

        addNotificationModifier(slot, slotIDNM);
        addNotificationModifier(slot,instanceSlot);
        adapter.doSet(slot, TwcConstants.ModelObject$ID, ((TwcAdapter)adapter).getTwcResourceBridge().getUUID(slot).toString(), null);
        slotInstanceMap.put(slot, eObj);
    }

    private final InstanceSlot instanceSlot = new InstanceSlot();

    /**
     * Climbs from eobj through the slots that reference it as a part. Worked example: if A's part
     * slot points to B and B owns a part slot, result is {B, A}, A is dropped as unreferenced, and
     * B is returned. If anything other than exactly one referenced instance remains, eobj itself
     * is returned.
     */
    public static EObject getInstance(EObject eobj) {
        Set<EObject> result = new HashSet<>();
        Stack<EObject> slots = new Stack<>();
        slots.addAll(Util.getEList(eobj, TwcConstants.InstanceSpecification$slot));
        while (!slots.isEmpty()) {
            EObject slot = slots.pop();
            if (slot == null) continue;
            EObject df = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
            if (df != null && StereotypeUtil.isPartProperty(df)) {
                EObject instance = (EObject) slot.eGet(TwcConstants.Slot$owningInstance);
                // An instance already collected is not expanded again, which stops cycles.
                if (!result.add(instance)) {
                    continue;
                }
                for (EObject v : Util.getEList(instance, TwcConstants.InstanceSpecification$_instanceValueOfInstance)) {
                    EObject ownerSlot = (EObject) v.eGet(TwcConstants.ValueSpecification$owningSlot);
                    if (ownerSlot != null) {
                        slots.add(ownerSlot);
                    }
                }
            }
        }
        List<EObject> unreferenced = result.stream().filter(
                s -> Util.getEList(s, TwcConstants.InstanceSpecification$_instanceValueOfInstance).isEmpty()).collect(Collectors.toList());
        result.removeAll(unreferenced);
        if (result.size() == 1) {
            EList<EObject> eList = new BasicEList<>(result);
            return eList.get(0);
        }
        return eobj;
    }


    public static class InstanceSlot extends MPAbstractNotificationModifier {
        public InstanceSlot() {
            super(TwcConstants.Slot$owningInstance);
        }

        /**
         * Forwards an owner change as a slots change to every top-level instance of the new owner,
         * plus the recorded top instance. Slots never recorded by get or add are ignored.
         */
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject slot = (EObject) msg.getNotifier();
            EObject ownerInstance = (EObject) obj;
            EObject topInstance = slotInstanceMap.get(slot);
            if (slot == null || topInstance == null || ownerInstance == null) {
                return;
            }
            // Notify every top-level instance that may show this slot, not only the recorded one.
            List<EObject> topInstances =ElementUtil.getTopLevelInstances(ownerInstance);
            if(!topInstances.contains(topInstance)) {
                topInstances.add(topInstance);
            }
            for(EObject in : topInstances){
                send(in, TwcPackage.eINSTANCE.getTwcClass_Slots(),slot,isAdded);
            }
        }
    }

    private final SlotIDNM slotIDNM = new SlotIDNM();

     class SlotIDNM extends MPAbstractNotificationModifier{
        private  SlotIDNM() {
            super(TwcConstants.ModelObject$ID);
        }

        /**
         * targetSlot holds the instance recorded for the slot, not a slot; an ID change is sent to
         * that instance as a slots change.
         */
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject slot = (EObject) msg.getNotifier();
            EObject targetSlot = slotInstanceMap.get(slot);
            if (slot == null || targetSlot == null){
                return;
            }
            send(targetSlot, TwcPackage.eINSTANCE.getTwcClass_Slots(), slot, isAdded);
        }
    }
}
