/*
 * Builds and tears down the slot and sub-instance structure of an InstanceSpecification when a
 * classifier is added to or removed from it, and keeps derived slot features current through
 * notification modifiers. The Recursive variant walks part properties depth-first from the
 * top-level block. For each part property it creates one slot holding at least one new typed
 * sub-instance, and it gives the other properties value slots. The deprecated Regular variant only
 * creates one slot per property of the classifier. Removal gathers sub-instances through slot
 * instance values, then deletes them or, when shared, unlinks them. The container field is set at
 * the start of Recursive.add and cleared at its end, and the static instances map lets
 * OwningPackageNM move sub-instances along with their top-level instance's package.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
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

/** Creates and removes the slots and sub-instances of an instance specification for its classifier.
 * 
 */
public abstract class MPMInstance extends MPAbstractModifier {
    
    public static Logger LOGGER = Logger.getLogger(MPMInstance.class);
    
    /**
     * Package that new sub-instances are placed in while Recursive.add runs; set by storeContainer
     * from the top-level instance and set back to null when add finishes.
     */
    protected EObject container = null;

    public MPMInstance(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }
    
    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, TwcConstants.InstanceSpecification)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }

        // Registering the matching classifier listener on each read means later classifier changes
        // on this instance are forwarded to the variant's derived feature: Regular uses
        // ClassifierNM, which forwards adds and removals, and Recursive uses RClassifierNM, which
        // forwards adds only.
        if (this instanceof MPMInstance.Regular) {
            addNotificationModifier(eobj, ClassifierNM.getInstance());
        } else if (this instanceof MPMInstance.Recursive) {
            addNotificationModifier(eobj, RClassifierNM.getInstance());
        }

        // Returns the stored classifier list itself, not a derived value.
        return eobj.eGet(TwcConstants.InstanceSpecification$classifier);
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        if (!Util.isInstanceOf(value, M2Element.Classifier)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        // Each reachable sub-instance maps to the instance value that first referenced it; the
        // removed classifier value is only type-checked, so all collected sub-instances are
        // processed whichever classifier they were built for.
        Map<EObject, EObject> map = getSubInstanceValueMap(eObj);
        for (Map.Entry<EObject, EObject> entry : map.entrySet()) {
            // An instance referenced from more than one instance value is used elsewhere, so only
            // this reference is dropped; otherwise the sub-instance is deleted. Sub-instances
            // below a shared one are never in the map, because traversal stops at it.
            if (isShared(entry.getKey())) {
                adapter.unset(entry.getValue(), TwcConstants.InstanceValue$instance, entry.getKey());
            }else {
                adapter.delete(entry.getKey());
            }
        }
    }

    /**
     * Shared means more than one InstanceValue points at the instance: two slots each holding a
     * value for it gives size 2 > 1, so true; a single reference gives 1, so false.
     */
    private boolean isShared(EObject instance) {
        return Util.getEList(instance, TwcConstants.InstanceSpecification$_instanceValueOfInstance).size() > 1;
    }

    /**
     * Flat variant: adds the classifier and one slot per property of it, without creating
     * sub-instances, since createSlot only fills instance values for Recursive.
     */
    @Deprecated
    public static class Regular extends MPMInstance{

        public Regular(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
            if (!Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eObj);
            }
            if (!Util.isInstanceOf(value, M2Element.Classifier)) {
                throw new MPInvalidException("Invalid reference for " + feature + " " + value);
            }
            List<EObject> classifiers = Util.getEList(eObj, TwcConstants.InstanceSpecification$classifier);
            // Adding only when absent keeps the classifier list free of duplicates; slot creation
            // below runs on every call.
            if (!classifiers.contains(value)) {
                doAdd(eObj, TwcConstants.InstanceSpecification$classifier, value);
            }
            for (EObject definingFeature : ElementUtil.getAllPropertiesFromBlock((EObject) value)) {
                // The empty map is only read by getInstance, which createSlot calls just for
                // Recursive, so here it is never written to.
                createSlot(eObj, definingFeature, Collections.EMPTY_MAP);
            }
            addNotificationModifier(eObj, ClassifierNM.getInstance());
        }

        /**
         * Recompute if a new Slot is added
         */
        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_InstanceWithSlots();
        }
    }
    
    /**
     * Builds the full part tree: every part property reached from the top-level block gets a slot
     * with at least one new typed sub-instance, expanded in turn, and the other properties get
     * value slots.
     */
    public static class Recursive extends MPMInstance{

        public Recursive(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }
        
        /**
         * Pairs a part property still to be expanded with the instance whose new slot will hold
         * the sub-instances for it.
         */
        private class Task{

            public Task(EObject partprop, EObject instance) {
                this.partprop = partprop;
                this.instance = instance;
            }
            EObject partprop;
            EObject instance;
        }
        
        @Override
        public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
            if (!Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eObj);
            }
            
            addNotificationModifier(eObj, RClassifierNM.getInstance());
            
            if (!Util.isInstanceOf(value, M2Element.Classifier)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eObj);
            }
            
            EObject topLevelBlock = (EObject) value;
            EObject topLevelInstance = eObj;

            // Captures the top-level instance's owning element as the package for sub-instances;
            // it must run before createInstance, which reads container.
            storeContainer(eObj);
            
            {
                Set<EObject> localInstances = new HashSet<>();
                Stack<Task> todo = new Stack<>();
                // The top-level instance gets the value slots of the top block first, then the
                // block's part properties are seeded as tasks for that instance.
                addAttributeValueSpecifications(topLevelBlock, topLevelInstance);
                addNotificationModifier(topLevelInstance, InstanceSlotNM.getInstanceSlotNM(adapter));
                getPartProperties(topLevelBlock).stream().map(p -> new Task(p, topLevelInstance)).forEach(todo::add);
                // Depth-first through the stack: each popped task yields sub-instances whose own
                // part properties are pushed, so block A with part b:B, where B has part c:C,
                // produces A's instance, then a B instance, then a C instance. getPartProperties
                // filters out only a property typed by the block that owns it.
                while (!todo.isEmpty()) {
                    Task task = todo.pop();
                    EObject partProperty = task.partprop;
                    EObject currentBlock = (EObject) partProperty.eGet(M2Element.TypedElement$type);
                    // A part property without a type stops the whole add with an exception.
                    if (currentBlock == null) {
                        throw new MPInvalidException("current block from the part property " + partProperty
                                + " is null. please check the part property");
                    } else {
                        List<EObject> instances = addNewPartProperty(task, currentBlock, container);
                        localInstances.addAll(instances);
                        for (EObject instance : instances) {
                            addAttributeValueSpecifications(currentBlock, instance);
                            getPartProperties(currentBlock).stream().map(p -> new Task(p, instance)).forEach(todo::add);
                            addNotificationModifier(instance, InstanceSlotNM.getInstanceSlotNM(adapter));
                        }
                    }
                }
                // The classifier is added to the top-level instance only after its tree has been
                // built.
                doAdd(eObj, TwcConstants.InstanceSpecification$classifier, value);
                addNotificationModifier(eObj, RClassifierNM.getInstance());
                addNotificationModifier(eObj, InstanceSlotNM.getInstanceSlotNM(adapter));
                
                // When the top-level instance has no packageable container, the sub-instances were
                // left unpackaged; they are stored under the top-level instance so OwningPackageNM
                // can move them into whatever package it later joins.
                if (container == null) {
                    addNotificationModifier(eObj, owningPackageNM);
                    instances.put(eObj, localInstances);
                }
            }
            
            // Clears container so it does not carry over into later calls.
            storeContainer(null);
        }
        
        /**
         * Creates one slot for task.partprop on task.instance and fills it with max(1, lower) new
         * sub-instances, each referenced by its own InstanceValue: lower 0 gives 1 instance, lower
         * 3 gives 3 values in the same slot. Returns the new instances so the caller can expand
         * them.
         */
        private List<EObject> addNewPartProperty(Task task, EObject currentBlock, EObject container){
            
            List<EObject> instances = new LinkedList<>();
            
            int lowerBound = (Integer) task.partprop.eGet(M2Element.MultiplicityElement$lower);
            lowerBound = Math.max(1, lowerBound);
            
            EObject slot = Util.instantiateEClass(TwcConstants.Slot);
             // The defining feature is set before the slot joins the instance, so the slot already
             // knows its property when it is added.
             doSet(slot, TwcConstants.Slot$definingFeature, task.partprop, null);
             doAdd(task.instance, TwcConstants.InstanceSpecification$slot, slot);
             
            for (int i = 0; i < lowerBound; i++) {
                 EObject instance = createInstance(currentBlock, container);
                 instances.add(instance);
                 EObject valueSpecification = Util.instantiateEClass(TwcConstants.InstanceValue);
                 doSet(valueSpecification, TwcConstants.InstanceValue$instance, instance, null);
                 doAdd(slot, TwcConstants.Slot$value, valueSpecification);
             }
             
            return instances;
        }
        
        /**
         * The check reads the container field while the add uses the parameter; the only caller
         * passes that field, so both agree. Without a container the instance stays unowned and is
         * tracked through the caller's localInstances.
         */
        private EObject createInstance(EObject currentBlock, EObject packageForInstances) {
            EObject instance = Util.instantiateEClass(TwcConstants.InstanceSpecification);
            doAdd(instance, TwcConstants.InstanceSpecification$classifier, currentBlock);
            if (container != null ) {
                doAdd(packageForInstances, M2Element.Package$packagedElement, instance);      
            }
            addNotificationModifier(instance, RClassifierNM.getInstance());
            return instance;
                   
        }
        

        /**
         * Keeps properties that are part properties or satisfy isMbpleFeature, belong to an
         * association, are not typed by an Enumeration, and are not typed by the block that owns
         * them; the last filter drops direct self-typed parts, which would push a new task for the
         * same block each time it is expanded.
         */
        private Collection<? extends EObject> getPartProperties(EObject block) {
            return ElementUtil.getAllPropertiesFromBlock(block).stream()
             .filter(p -> StereotypeUtil.isPartProperty(p) || StereotypeUtil.isMbpleFeature(p))
             .filter(p -> p.eGet(M2Element.Property$association) != null)
             .filter(p -> !Util.isInstanceOf(p.eGet(M2Element.TypedElement$type), M2Element.Enumeration))
             .filter(s -> !s.eContainer().equals(s.eGet(M2Element.TypedElement$type)))
             .collect(Collectors.toList());
        }
        
        /**
         * Creates a slot for each property of the block that is neither a part nor a reference,
         * holding the value specification built by createValueSpecification; a property for which
         * it returns null gets no slot.
         */
        private void addAttributeValueSpecifications(EObject block , EObject instance) throws MPInvalidException{
            List<EObject> valueProperties = ElementUtil.getAllPropertiesFromBlock(block).stream()
            .filter(p -> !Util.isPartProperty(p))
            .filter(p -> !Util.isReferenceProperty(p))
            .collect(Collectors.toList());
            for (EObject definingFeature : valueProperties) {
                EObject slot = Util.instantiateEClass(TwcConstants.Slot);
                    EObject valueSpecification = ElementUtil.createValueSpecification(definingFeature, this.adapter);
                    if (valueSpecification != null) {
                            // The value is attached before the slot joins the instance, so the
                            // slot already holds it when it is added.
                            doAdd(slot,  TwcConstants.Slot$value, valueSpecification);
                            doAdd(instance, TwcConstants.InstanceSpecification$slot, slot);
                            doSet(slot, TwcConstants.Slot$definingFeature, definingFeature, null);
                    }
                }
        }

        /**
         * One owning-package listener per Recursive modifier, registered only on top-level
         * instances without a packageable container.
         */
        private OwningPackageNM owningPackageNM = new OwningPackageNM();
        /**
         * Recompute if a new Slot is added
         */
        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_RecursiveInstanceWithSlots();
        }
    }
    
    @Deprecated
    protected void createSlot(EObject instance, EObject definingFeature, Map<EObject, EObject> map) {
        EObject slot = Util.instantiateEClass(TwcConstants.Slot);
        
        EObject valueSpecification = null;
        
        // Part and reference properties get an InstanceValue; only Recursive points it at a
        // sub-instance, so Regular slots hold an InstanceValue with no instance set.
        if (Util.isPartProperty(definingFeature) || Util.isReferenceProperty(definingFeature)) {
            valueSpecification = Util.instantiateEClass(TwcConstants.InstanceValue);

            if (this instanceof Recursive) {
                EObject type = (EObject) definingFeature.eGet(M2Element.TypedElement$type);
                // A part or reference property with no type yields no slot at all.
                if (type == null) {
                    return;
                }
                // getInstance reuses one sub-instance per block through map, so two properties of
                // the same type point at the same sub-instance.
                EObject subInstance = getInstance(type, map, container);

                doSet(valueSpecification, TwcConstants.InstanceValue$instance, subInstance, null);
            }
        } else {
            
            // A literal needs both the stereotype check and Util's own check; the stereotype alone
            // is logged below as a missing aggregation.
            if (StereotypeUtil.isValueProperty(definingFeature) && Util.isValueProperty(definingFeature)) {
                valueSpecification = Util.instantiateLiteral(definingFeature);
            } else if(Util.isInstanceOf(definingFeature, M2Element.Property)) {
                EObject type = (EObject) definingFeature.eGet(M2Element.TypedElement$type);
                // Properties typed by the Element metaclass get a copy of their default
                // ElementValue, but only when it refers to a Comment; any other default leaves
                // valueSpecification null, so no slot is added.
                if (type != null && type.eGet(M2Element.NamedElement$qualifiedName).equals("UML Standard Profile::UML2 Metamodel::Element")) {
                    if (definingFeature.eGet(M2Element.Property$defaultValue) != null) {
                        EObject defaultValue = (EObject) definingFeature.eGet(M2Element.Property$defaultValue);
                        if (Util.isInstanceOf(defaultValue, TwcConstants.ElementValue)) {
                            if (Util.isInstanceOf(defaultValue.eGet(TwcConstants.ElementValue$element), M2Element.Comment)) {
                                valueSpecification = Util.instantiateEClass(TwcConstants.ElementValue);
                                valueSpecification.eSet(TwcConstants.ElementValue$element, defaultValue.eGet(TwcConstants.ElementValue$element));
                            }
                        }
                    }
                }
            } else if (StereotypeUtil.isValueProperty(definingFeature) && !(Util.isValueProperty(definingFeature))) {
                LOGGER.error("Missing the aggregation from the defining feature: " + definingFeature.eGet(M2Element.NamedElement$qualifiedName) + " " + definingFeature);
            } else {
                LOGGER.error("Unexpected type of defining feature: " + definingFeature.eGet(M2Element.NamedElement$qualifiedName) + " " + definingFeature);
            }
        }

        if (valueSpecification != null) {
            doAdd(slot, TwcConstants.Slot$value, valueSpecification);
            doAdd(instance, TwcConstants.InstanceSpecification$slot, slot);
            doSet(slot, TwcConstants.Slot$definingFeature, definingFeature, null);
        }
    }

    /**
     * Returns the sub-instance already made for block in map, or else creates one, packages it
     * when container is non-null and records it: a second call with the same block returns the
     * first instance without creating another.
     */
    @Deprecated
    protected EObject getInstance(EObject block, Map<EObject, EObject> map, EObject container) {
        EObject instance = map.get(block);
        if (instance == null) {
            instance = Util.instantiateEClass(TwcConstants.InstanceSpecification);
            doAdd(instance, TwcConstants.InstanceSpecification$classifier, block);
            if (container != null) {
                doAdd(container, M2Element.Package$packagedElement, instance);
            }

            map.put(block, instance);
            addNotificationModifier(instance, RClassifierNM.getInstance());
        }
        return instance;
    }

    /**
     * Collects the instances (InstanceSpecification) reachable from the given instance through the
     * instance values of its slots, each mapped to the instance value referencing it.
     */
    private Map<EObject, EObject> getSubInstanceValueMap(EObject instance) throws MPException {
        Map<EObject, EObject> result = new HashMap<EObject, EObject>();
        Stack<EObject> stack = new Stack<EObject>();

        stack.add(instance);
        // A do-while fits because the stack always starts with the given instance.
        do {
            EObject current = stack.pop();
            List<EObject> slots = Util.getEList(current, TwcConstants.InstanceSpecification$slot); // TODO query version
                                                                                                   // might not be up to
                                                                                                   // date
            for (EObject slot : slots) {
                List<EObject> values = Util.getEList(slot, TwcConstants.Slot$value);
                for (EObject value : values) {
                    if (Util.isInstanceOf(value, TwcConstants.InstanceValue)) {
                        EObject subInstance = (EObject) value.eGet(TwcConstants.InstanceValue$instance);
                        if (subInstance != null) {
                            EObject owner = subInstance.eContainer();
                            // check if it has an enumeration as the owner
                            if (Util.isInstanceOf(owner, M2Element.Enumeration)) {
                                continue;
                            }
                            // Only the first instance value seen for a sub-instance is kept, which
                            // also stops a sub-instance reached twice from being pushed again.
                            if (!result.containsKey(subInstance)) {
                                    // shared instances are recorded but not traversed further
                                    if (isShared(subInstance)) {
                                        result.put(subInstance, value);
                                    } else {
                                        stack.add(subInstance);
                                        result.put(subInstance, value);
                                    }
                            }
                        }
                    }
                }
            }
        } while (!stack.isEmpty());
        return result;
    }

    /**
     * Lazily created singleton listening to classifier changes; forwards each added or removed
     * Class that is not a Stereotype to the InstanceWithSlots feature of the changed instance.
     */
    private static class ClassifierNM extends MPAbstractNotificationModifier {
        private static ClassifierNM instance;

        public static ClassifierNM getInstance() {
            if (instance == null) {
                instance = new ClassifierNM();
            }
            return instance;
        }

        private ClassifierNM() {
            super(TwcConstants.InstanceSpecification$classifier);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            if (Util.isInstanceOf(obj, M2Element.Class) && !Util.isInstanceOf(obj, TwcConstants.Stereotype)) {
                EObject instance = (EObject) msg.getNotifier();
                EObject _class = (EObject) obj;
                send(instance, TwcPackage.eINSTANCE.getTwcClass_InstanceWithSlots(), _class, isAdded);
            }
        }
    }
    
    /**
     * Like ClassifierNM, but it forwards only additions, and to the RecursiveInstanceWithSlots
     * feature; classifier removals send nothing.
     */
    public static class RClassifierNM extends MPAbstractNotificationModifier {
        private static RClassifierNM instance;

        public static RClassifierNM getInstance() {
            if (instance == null) {
                instance = new RClassifierNM();
            }
            return instance;
        }

        private RClassifierNM() {
            super(TwcConstants.InstanceSpecification$classifier);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            
            boolean isClass = Util.isInstanceOf(obj, M2Element.Class);
            boolean isStereotype = Util.isInstanceOf(obj, TwcConstants.Stereotype);
            if (isClass && (!isStereotype) && isAdded) {
                
                EObject instance = (EObject) msg.getNotifier();
                EObject _class = (EObject) obj;
                send(instance, TwcPackage.eINSTANCE.getTwcClass_RecursiveInstanceWithSlots(), _class, isAdded);               
            }
        }
    }
    
    protected void storeContainer(EObject containee) {
        // For a PackageableElement the container becomes its eContainer, such as the package
        // owning the instance; any other argument sets it to null.
        if ((Util.isInstanceOf(containee, M2Element.PackageableElement))) {
            container = containee.eContainer();
        }else {
            container = null;
        }
    }
    
    
    /**
     * Mirrors owningPackage changes of a recorded top-level instance onto its sub-instances: when
     * the instance enters a package they are appended to that package's packaged elements, and
     * when it leaves they are removed from it.
     */
    private class OwningPackageNM extends MPAbstractNotificationModifier {

        public OwningPackageNM() {
            super(M2Element.PackageableElement$owningPackage);
        }
        
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            if (instances.isEmpty()) {
                return;
            }
            
            // Only instances recorded by Recursive.add have an entry; any other notifier is
            // ignored.
            Set<EObject> subInstances = instances.get(msg.getNotifier());
            
            if (subInstances == null) {
                return;
            }
            
            // obj is the package gained or lost, whose packaged-element list is edited directly.
            List<EObject> eList = Util.getEList((EObject) obj, M2Element.Package$packagedElement);
            for (EObject eObject : subInstances) {
                if (isAdded) {
                    eList.add(eObject);
                } else {
                    eList.remove(eObject);
                }
            }
        }
    }
    
    public static final boolean NOTIFICATION_OFF = true;
    /**
     * Static map from a top-level instance to the sub-instances built for it, shared by all
     * MPMInstance objects; filled only by Recursive.add when container is null and read by
     * OwningPackageNM.
     */
    private static Map<EObject, Set<EObject>> instances = new HashMap<>();
    
    /**
     * For each top-level instance, the slots InstanceSlotNM has already forwarded; replaced by an
     * empty map whenever InstanceSlotNM is recreated.
     */
    private static Map<EObject,  List<EObject>> topLevelInstance_Slots = new HashMap<>();
    
    /**
     * Listens to slot additions and removals on instances in a part tree and re-sends them as
     * Slots and SlotValue changes on each top-level instance above, recording forwarded slots in
     * topLevelInstance_Slots.
     */
    private static class InstanceSlotNM extends MPAbstractNotificationModifier {
        //There should be one instanceSlotNM per TwcAdapter
        private static TwcAdapter adapter;
        private static InstanceSlotNM instanceSlotNM;
        public static InstanceSlotNM getInstanceSlotNM(MPBaseAdapter adapter) {
            // The cached listener is reused only for the adapter it was built with; any other
            // adapter replaces it and empties the visited-slot map, so only one listener exists at
            // a time across all adapters.
            if (adapter.equals(InstanceSlotNM.adapter) && ((instanceSlotNM != null))) {
                return instanceSlotNM;
            }else {
                MPMInstance.topLevelInstance_Slots = new HashMap<>();
                instanceSlotNM = new InstanceSlotNM((TwcAdapter) adapter);
                return instanceSlotNM;
            }
        }

        private InstanceSlotNM(TwcAdapter adapter) {
            super(TwcConstants.InstanceSpecification$slot);
            InstanceSlotNM.adapter = adapter;
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            
            EObject instance = (EObject) msg.getNotifier();
            EObject slot = (EObject) obj;
                if (null == slot || null == instance || !Util.isInstanceOf(slot, TwcConstants.Slot) ||
                        !Util.isInstanceOf(instance, TwcConstants.InstanceSpecification)) {
                    return;
                }
            // Without a top-level instance above the changed one there is nobody to forward to.
            List<EObject> instances = ElementUtil.getTopLevelInstances(instance);
            if (null==instances ||instances.isEmpty()) {
                return;
            }
            
            // Removal: the slot is withdrawn from every top-level instance and dropped from its
            // visited list.
            if (!isAdded) {
                    for (EObject toplevelInstance : instances) {
                        List<EObject> visitedSlots = new ArrayList<>();
                        if (topLevelInstance_Slots.containsKey(toplevelInstance)) {
                            visitedSlots = topLevelInstance_Slots.get(toplevelInstance);
                        }else {
                            topLevelInstance_Slots.put(toplevelInstance, visitedSlots);
                        }
                    send(toplevelInstance, TwcPackage.eINSTANCE.getTwcClass_Slots(), slot, isAdded);
                    visitedSlots.remove(slot);
                }
            }else {
                // With more than one top-level instance, only the changed slot is forwarded, with
                // its value, to each of them.
                if (instances.size() > 1) {
                    for (EObject toplevelInstance : instances) {
                        List<EObject> visitedSlots = new ArrayList<>();
                        if (topLevelInstance_Slots.containsKey(toplevelInstance)) {
                            visitedSlots = topLevelInstance_Slots.get(toplevelInstance);
                        }else {
                            topLevelInstance_Slots.put(toplevelInstance, visitedSlots);
                        }
                        Object slotValue = null;
                        try {
                            // A failed read is ignored, and null is sent as the slot value.
                            slotValue = adapter.get(slot, TwcPackage.eINSTANCE.getTwcClass_SlotValue());
                        } catch (MPException e) {}
                        send(toplevelInstance, TwcPackage.eINSTANCE.getTwcClass_Slots(), slot, isAdded);
                        send(slot, TwcPackage.eINSTANCE.getTwcClass_SlotValue(), slotValue, isAdded);
                        visitedSlots.add(slot);
                    }
                }else {
                    // Exactly one top-level instance here, since an empty list returned earlier.
                    // Its slots not yet forwarded, minus those defined by part properties, are
                    // sent in one pass, so the early return below only ends that single pass.
                    for (EObject toplevelInstance : instances) {
                        List<EObject> visitedSlots = new ArrayList<>();
                        if (topLevelInstance_Slots.containsKey(toplevelInstance)) {
                            visitedSlots = topLevelInstance_Slots.get(toplevelInstance);
                        }else {
                            topLevelInstance_Slots.put(toplevelInstance, visitedSlots);
                        }
                        List<EObject> slots  = null;
                        try {
                            // A failed read leaves slots null, and nothing is sent.
                            slots = (List<EObject>) adapter.get(toplevelInstance,TwcPackage.eINSTANCE.getTwcClass_Slots());
                        }catch (Exception e) {
                        }                      
                        if (slots != null && (!slots.isEmpty())) {
                            // Already forwarded slots are dropped first: with slots {s1, s2, s3}
                            // and visited {s1}, s2 and s3 remain before the part-property filter.
                            slots.removeAll(visitedSlots);
                            //TODO: exclude part properties because they will be treated at the top level
                            slots = slots.stream().filter(s1 -> !StereotypeUtil.isPartProperty((EObject) s1.eGet(TwcConstants.Slot$definingFeature))).collect(Collectors.toList());
                            if (slots.isEmpty()) {
                                return;
                            }
                            for (EObject s : slots) {
                                Object slotValue = null;
                                try {
                                    slotValue = adapter.get(s, TwcPackage.eINSTANCE.getTwcClass_SlotValue());
                                } catch (MPException e) {}
                                send(toplevelInstance, TwcPackage.eINSTANCE.getTwcClass_Slots(), s, isAdded);
                                send(s, TwcPackage.eINSTANCE.getTwcClass_SlotValue(), slotValue, isAdded);
                            }
                            // Marks the sent slots as visited so a later addition does not resend
                            // them.
                            visitedSlots.addAll(slots);
                        }
                    }
                }
            }
            }
    }
}
