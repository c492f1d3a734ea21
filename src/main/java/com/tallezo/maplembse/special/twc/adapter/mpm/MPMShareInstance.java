package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.dialog.SharedInstanceDialog;
import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;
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
 * Encapsulates the operations and logic to handle the set and unset of instances of a names stored in an feature.
 */
public class MPMShareInstance {
    public static Logger LOGGER = Logger.getLogger(MPMShareInstance.class);

    /**
     * Modifier that removes a shared reference: it walks the name path below the given instance
     * and clears the InstanceValue that points at the shared instance.
     */
    public static class UnshareInstance extends MPAbstractModifier {

        /**
         * Field initializers run after the super constructor returns, so this sees whatever
         * adapter that constructor stored.
         */
        ShareInstanceNotification shareInstanceNM = new ShareInstanceNotification((TwcAdapter) adapter);

        public UnshareInstance(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return MSEPackage.eINSTANCE.getInternalClass_UnsharedInstance();
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            // The object itself is returned as a placeholder value, as in ShareInstance.get.
            return eobj;
        }

        @Override
        public void unset(EObject eObj, EStructuralFeature feature, Object value) throws MPException {

            // Anything other than an InstanceSpecification with a List value is ignored without
            // error.
            if (Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification) && value instanceof List) {

                EObject instance = eObj;
                List<String> path = (List<String>) value;
                // Nulls are dropped before any index is used, so they never shift the positions
                // the loop relies on.
                path = path.stream().filter(Objects::nonNull).collect(Collectors.toList());
                EObject child;

                // start from 1 because 1st value is not required, we have already selected first node
                for (int i = 1; i < path.size() - 1 && instance != null; i++) {

                    String name = path.get(i);

                    child = ElementUtil.findInstanceSpecification(instance, name);

                    // The unset is tried only at index size - 2, and the last path element is
                    // never looked up. For example, with [Top, a, b, f], i = 1 descends into "a"
                    // and i = 2 unsets "b". A missing name sets instance to null, which ends the
                    // walk.
                    boolean unsetInstanceCondition = child != null && path.size() - 2 == i;
                    if (!unsetInstanceCondition) {
                        instance = child;
                        continue;
                    }

                    // If no slot value matched, the method returns false and the loop still ends,
                    // because i = size - 2 is its last pass.
                    if (deleteSlotOrUnsetInstanceValue(instance, child)) {
                        return;
                    }

                }

            }
        }

        /**
         * Looks for a slot of instance whose defining feature is a part property or Mbple feature
         * typed by the first classifier of sharedInstance. It clears the first InstanceValue in that slot
         * that points at sharedInstance. Returns true only when a value was cleared.
         */
        private boolean deleteSlotOrUnsetInstanceValue(EObject instance, EObject sharedInstance) throws MPException {
            assert (instance != null);
            assert (sharedInstance != null);
            // These asserts only run when assertions are enabled. Otherwise an empty classifier
            // list fails at get(0).
            List<EObject> classifiers = Util.getEList(sharedInstance, TwcConstants.InstanceSpecification$classifier);
            assert (!classifiers.isEmpty());
            EObject classifier = classifiers.get(0);
            assert (classifier != null);

            List<EObject> slotAsPartPropertyValue = Util.getEList(instance, TwcConstants.InstanceSpecification$slot);

            for (EObject s : slotAsPartPropertyValue) {
                EObject df = (EObject) s.eGet(TwcConstants.Slot$definingFeature);

                if (!(StereotypeUtil.isPartProperty(df) || StereotypeUtil.isMbpleFeature(df))
                        || !classifier.equals(df.eGet(M2Element.TypedElement$type))) {
                    continue;
                }

                List<EObject> sValues = Util.getEList(s, TwcConstants.Slot$value);

                // FIXME: We don't support multiplicity > 1.
                if (sValues.size() > 1) {
                    // Nothing is changed in this case, and the caller's loop continues to its end.
                    TwcAdapter.getDialogManager().messageBox("Unshare for multiplicity > 1 is not supported yet",
                            33);
                    return false;
                }

                for (EObject sv : sValues) {

                    if (!Util.isInstanceOf(sv, TwcConstants.InstanceValue)
                            || !sharedInstance.equals(sv.eGet(TwcConstants.InstanceValue$instance))) {
                        continue;
                    }

                    // The modifier is registered before the unset so that the unset itself is
                    // reported to ShareInstanceNotification.
                    addNotificationModifier(sv, shareInstanceNM);
                    adapter.unset(sv, TwcConstants.InstanceValue$instance, sharedInstance);

                    // delete slot as there are no children
                    if (sValues.size() == 1) {
                        adapter.delete(s);
                    }
                    return true;
                }

            }
            return false;
        }
    }

    /**
     * Turns changes of an InstanceValue's instance reference into derived TwcClass notifications
     * on the owning slot and on the instances that contain it.
     */
    public static class ShareInstanceNotification extends MPAbstractNotificationModifier {

        private Map<EObject, EObject> valueSpecification_SlotMap = new HashMap<>();
        private Map<EObject, Set<EObject>> instanceValue_InstancesMap = new HashMap<EObject, Set<EObject>>();
        private TwcAdapter adapter;

        protected ShareInstanceNotification(TwcAdapter adapter) {
            // Only changes to InstanceValue$instance reach changed().
            super(TwcConstants.InstanceValue$instance);
            this.adapter = adapter;
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {

            // A detached value (no container) uses the slot cached while it was still contained.
            // Otherwise its container is taken as the slot.
            try {
                // target instance of the shared instance
                EObject targetInstance = (EObject) obj;

                // shared instance value
                EObject valueSpecification = (EObject) msg.getNotifier();

                // slot where the instance value is added or removed
                EObject slot = (valueSpecification.eContainer() == null
                        && valueSpecification_SlotMap.containsKey(valueSpecification))
                                ? valueSpecification_SlotMap.get(valueSpecification)
                                : valueSpecification.eContainer();

                // A value that is in no slot and was never cached causes no notification at all.
                if (targetInstance == null || slot == null) {
                    return;
                }

                Set<EObject> instances = new HashSet<>();
                Set<EObject> slots = new HashSet<>();

                // The cache is written only while the value is contained, so a later removal after
                // detachment can still find its slot.
                if (valueSpecification.eContainer() != null) {
                    valueSpecification_SlotMap.put(valueSpecification, slot);
                }

                send(slot, TwcPackage.eINSTANCE.getTwcClass_SlotValue(), obj, isAdded);

                // Instances which has the given slot instance
                instances.addAll((Collection<EObject>) adapter.get(slot, TwcPackage.eINSTANCE.getTwcClass_InstanceTree()));
                instances = instances.stream().filter(Objects::nonNull).collect(Collectors.toSet());
                // On add the current instance tree is remembered. On removal with an empty tree,
                // the remembered set is used instead, which is null if this value was never seen
                // added.
                if (isAdded)
                    instanceValue_InstancesMap.put(valueSpecification, instances);
                else if ((instances == null || instances.isEmpty()))
                    instances = instanceValue_InstancesMap.get(valueSpecification);

                // Without a known instance tree, only the target instance is told about the slot.
                if (instances == null) {
                    send(targetInstance, TwcPackage.eINSTANCE.getTwcClass_Slots(), slot, isAdded);
                    return;
                }

                // Every slot of the target is announced to every instance in the tree. For
                // example, 2 instances and 3 slots give 6 notifications.
                slots.addAll((Collection<EObject>) adapter.get(targetInstance, TwcPackage.eINSTANCE.getTwcClass_Slots()));
                for (EObject eObject : instances) {
                    for (EObject eObject2 : slots) {
                        send(eObject, TwcPackage.eINSTANCE.getTwcClass_Slots(), eObject2, isAdded);
                    }
                }
            } catch (MPException e) {
                // Errors are logged and the remaining notifications are dropped; nothing is
                // rethrown.
                LOGGER.error(e);
            }

        }

    }

    /**
     * Modifier to set the InstanceValue object inside the slot of InstanceSpecification with the correct
     * InstanceSpecification whose value is shared. It will also add a Slot to the InstanceSpecification and
     * will create an instance which contains the slotted feature, with additional instances
     * if the requested index is greater than the number of existing values.
     * Slotted feature and Instant specification has the same name as we have for the shared instance.
     * InstanceName.FeatureName
     */
    public static class ShareInstance extends MPAbstractModifier {

        /**
         * The initializer runs after super(adapter), as in UnshareInstance.
         */
        ShareInstanceNotification shareInstanceNM = new ShareInstanceNotification((TwcAdapter) adapter);

        public ShareInstance(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return MSEPackage.eINSTANCE.getInternalClass_ShareInstance();
        }

        /**
         * Returns the given object as a placeholder value.
         */
        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            return eobj;
        }

        /**
         * Open the dialog to select the correct source instance specification and validate the action.
         * 
         * @param instance
         * We get the qualified path which contains namespace and the names FeaureName[0], FeatureName[1] etc
         * Namespace is like
         * [1] = MXSModule
         * [2] = mXSTypeInstance
         * [3] = portInstance
         * [4] = mPort
         * [5] = itsConfigurationSettings
         * 
         * @param path
         * 
         * @return returns the instance to be changed by slot operation
         * @throws MPException
         */
        private EObject getInstanceToShare(EObject instance, List<String> path) throws MPException {
            // Only the first classifier is used as the top block.
            List<EObject> instanceClassifier = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier);
            if (instanceClassifier.isEmpty()) {
                throw new MPInvalidException(
                        "Instance doesn't have a classifier. Please check the instance " + instance);
            }

            EObject topBlock = instanceClassifier.get(0);
            EObject block = null;

            // The path is resolved with indexes removed, because classifier names carry no [n]
            // suffix.
            block = getSharingInstanceClassifier(topBlock, removeIndexesFromPath(path));

            if (block == null)
                throw new MPInvalidException("Unable to find the classifier for the instance to share");

            List<EObject> classifierInstances = Util.getEList(block,
                    TwcConstants.Classifier$_instanceSpecificationOfClassifier);
            Map<String, EObject> availableInstances = new HashMap<String, EObject>();

            // For each qualified name only the first instance is offered, so later duplicates are
            // hidden from the dialog.
            for (EObject eObject : classifierInstances) {
                String name = (String) eObject.eGet(M2Element.NamedElement$qualifiedName);
                if (availableInstances.containsKey(name))
                    continue;
                availableInstances.put(name, eObject);
            }

            SharedInstanceDialog instanceDialog = new SharedInstanceDialog(availableInstances);
            try {

                TwcDialogManager dManager = TwcAdapter.getDialogManager();
                dManager.open(instanceDialog, null);
            } catch (Throwable e) {
                LOGGER.error(e);
                throw new MPInvalidException("Unable to open the shared instance dialog", e);
            }

            return instanceDialog.getSelection();

        }

        /**
         * Matches a trailing index only, for example "[12]" in "port[12]". "port[x]" and
         * "port[1]a" do not match.
         */
        private String nameWithSquareAndNumber = "\\[[0-9]+\\]$";
        final Pattern pattern = Pattern.compile(nameWithSquareAndNumber);

        /**
         * Works on a copy, so the caller's path keeps its indexes.
         */
        private List<String> removeIndexesFromPath(List<String> path) {
            List<String> result = new ArrayList<>();
            result.addAll(path);

            for (int i = 0; i < result.size(); i++) {
                String s = result.get(i);
                if (pattern.matcher(s).find()) {
                    s = s.replaceAll(nameWithSquareAndNumber, "");
                    result.set(i, s);
                }
            }
            return result;
        }

        /**
         * Gets the Classifier of the instance to share
         * 
         * @param topBlock
         *            Top Level Classifier which contains/aggregates the classifier whose instance we want to share
         * 
         * @param path
         *            path to the instance which we want to share, with indexes removed
         * 
         * @return
         */
        private EObject getSharingInstanceClassifier(EObject topBlock, List<String> path) {
            Stack<EObject> needToVisit = new Stack<>();

            needToVisit.add(topBlock);

            EObject block = null;
            // The last path element is not resolved here. Each step pops candidates until one is
            // named path[i], then replaces the stack with the types of its part and Mbple
            // properties.
            for (int i = 0; i < path.size() - 1; i++) {

                block = null;
                while (!needToVisit.isEmpty()) {
                    EObject candidate = needToVisit.pop();

                    String name = (String) candidate.eGet(M2Element.NamedElement$name);

                    // Non-matching candidates are discarded. If none match, the stack stays empty
                    // and block stays null.
                    if (!path.get(i).equals(name)) {
                        continue;
                    }
                    List<EObject> cls = ElementUtil.getAllPropertiesFromBlock(candidate).stream()
                            .filter(p -> StereotypeUtil.isPartProperty(p) || StereotypeUtil.isMbpleFeature(p))
                            .map(p -> (EObject) p.eGet(M2Element.TypedElement$type)).collect(Collectors.toList());
                    needToVisit.clear();
                    needToVisit.addAll(cls);
                    block = candidate;
                    break;
                }

            }
            // This is null when path[0] is not the top block's name, a later element names no part
            // type of the block before it, or the path has fewer than two elements.
            return block;
        }

        @Override
        public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
            if (Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification) && value instanceof List) {
                EObject instance = eObj;
                List<String> path = (List<String>) value;
                path = path.stream().filter(Objects::nonNull).collect(Collectors.toList());
                EObject instanceToShare = getInstanceToShare(instance, path);

                if (instanceToShare == null) {
                    LOGGER.error("Instance is not shared or user canceled the operation");
                    return;
                }

                // start from 1 because 1st value is not required, we have already selected first node
                int i = 1;
                // Phase one creates missing intermediate instances for indexes 1 to size - 3. For
                // [Top, a, b[2], f], only "a" is handled here.
                for (; i < path.size() - 2 && instance != null; i++) {

                    String instanceMatchesIndex = path.get(i);
                    EObject next = ElementUtil.findInstanceSpecification(instance, instanceMatchesIndex);

                    if (next == null) {
                        next = createInstance(instance, instanceMatchesIndex);
                    }

                    instance = next;
                }
                // Phase two runs at most once, for index size - 2 ("b[2]" in the example above).
                // The last element is never used.
                for (; i < path.size() - 1 && instance != null; i++) {
                    String blockName = path.get(i);
                    int count = 0;
                    // An unindexed name gives count 0, so no placeholders are created.
                    if (pattern.matcher(blockName).find()) {
                        String[] split = blockName.split("\\[");
                        count = Integer.valueOf(split[1].split("\\]")[0]);
                    }
                    EObject existing = ElementUtil.findInstanceSpecification(instance, blockName);

                    // An instance that already exists is left unchanged. The user is asked to
                    // unshare it first.
                    if (existing != null) {
                        TwcAdapter.getDialogManager().messageBox("Please unshare the existing instance",
                                33);
                    }
                    else if (existing == null) {
                        existing = shareInstance(instance,
                                getPartProperty(instance, blockName.replaceAll(nameWithSquareAndNumber, "")),
                                instanceToShare, count, blockName);
                        // Sharing happens at most once per call.
                        return;
                    }

                }
            }
        }

        /**
         * Create the complete instance specification which will be placed inside the slot.
         * 
         * @param instance
         * Instance inside which the instance will be placed
         * @param name
         * Name of the instance like test, test[9]
         * 
         * @return
         * @throws MPException
         */
        private EObject createInstance(EObject instance, String name) throws MPException {
            // For "test[9]", split[0] is "test" and the index 9 is parsed below.
            String[] split = name.split("\\[");
            String nameBeforeIndex = split[0];
            // The block is found by name among the recursive part properties. The defining feature
            // is the first part or Mbple property of the classifier typed by that block.
            EObject classifier = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0);
            List<EObject> blocks = (List<EObject>) adapter.get(classifier,
                    TwcPackage.eINSTANCE.getTwcClass_RecursivePartProperties());
            Optional<EObject> block = blocks.stream()
                    .filter(b -> nameBeforeIndex.equals(b.eGet(M2Element.NamedElement$name))).findFirst();
            if (!block.isPresent()) {
                throw new MPInvalidException("Unable to find the block " + nameBeforeIndex);
            }

            Optional<EObject> definingFeature = ElementUtil.getAllPropertiesFromBlock(classifier).stream()
                    .filter(p -> StereotypeUtil.isPartProperty(p) || StereotypeUtil.isMbpleFeature(p))
                    .filter(p -> block.get().equals(p.eGet(M2Element.TypedElement$type))).findFirst();

            assert (definingFeature.isPresent());

            // An existing slot for the same defining feature is reused, so values accumulate in
            // it.
            Optional<EObject> oSlot = Util.getEList(instance, TwcConstants.InstanceSpecification$slot).stream()
                    .filter(s -> definingFeature.get().equals(s.eGet(TwcConstants.Slot$definingFeature))).findFirst();
            EObject slot = null;
            if (oSlot.isPresent()) {
                slot = oSlot.get();
            }
            else {
                slot = Util.instantiateEClass(TwcConstants.Slot);
            }

            assert (slot != null);

            // Missing lower indexes are filled first. With 2 existing values and "test[5]",
            // placeholders test[3] and test[4] are created before the requested one.
            if (split.length > 1) {
                int count = Integer.valueOf(split[1].split("\\]")[0]);
                int currentNumber = Util.getEList(slot, TwcConstants.Slot$value).size();
                createEmptyInstances(slot, currentNumber, count, instance, definingFeature, block, nameBeforeIndex);
            }

            EObject instanceValue = Util.instantiateEClass(TwcConstants.InstanceValue);
            EObject inst = Util.instantiateEClass(TwcConstants.InstanceSpecification);
            doAdd(inst, TwcConstants.InstanceSpecification$classifier, block.get());
            addNotificationModifier(instanceValue, shareInstanceNM);
            doSet(instanceValue, TwcConstants.InstanceValue$instance, inst, null);
            // New instances are placed in the container of the owning instance, which must accept
            // packagedElement.
            doAdd(instance.eContainer(), M2Element.Package$packagedElement, inst);
            doSet(slot, TwcConstants.Slot$definingFeature, definingFeature.get(), null);
            adapter.add(instance, TwcConstants.InstanceSpecification$slot, slot, -1);
            doAdd(slot, TwcConstants.Slot$value, instanceValue);
            // The whole name is lower-cased. For example, owner "top" and "Test[5]" give
            // "top.test[5]".
            adapter.doSet(inst, M2Element.NamedElement$name,
                    instance.eGet(M2Element.NamedElement$name) + "." + name.toLowerCase(), null);
            return inst;
        }

        /**
         * Creates the slot's and instance's for the count - number of instance
         * 
         * @param slot
         * @param number
         * @param count
         * @param instance
         * @param definingFeature
         * @param block
         * @param nameBeforeIndex
         */
        private void createEmptyInstances(EObject slot, int number, int count, EObject instance,
                Optional<EObject> definingFeature, Optional<EObject> block, String nameBeforeIndex) {
            // Creates indexes number + 1 up to count - 1. For example, number 1 and count 4 create
            // [2] and [3].
            for (int i = number + 1; i < count; i++) {
                EObject instanceValue = Util.instantiateEClass(TwcConstants.InstanceValue);
                EObject inst = Util.instantiateEClass(TwcConstants.InstanceSpecification);
                doAdd(instance.eContainer(), M2Element.Package$packagedElement, inst);
                addNotificationModifier(instanceValue, shareInstanceNM);
                doSet(instanceValue, TwcConstants.InstanceValue$instance, inst, null);
                doAdd(slot, TwcConstants.Slot$value, instanceValue);
                doSet(slot, TwcConstants.Slot$definingFeature, definingFeature.get(), null);
                doAdd(inst, TwcConstants.InstanceSpecification$classifier, block.get());
                // The same slot is added to the instance again on each iteration.
                doAdd(instance, TwcConstants.InstanceSpecification$slot, slot);
                doSet(inst, M2Element.NamedElement$name, instance.eGet(M2Element.NamedElement$name) + "."
                        + nameBeforeIndex.toLowerCase() + "[" + i + "]", null);
            }
        }

        /**
         * Create a slot entity, instance value inside the instance specification and sets the valaue of the instance
         * value to the instance that we want to share.
         * 
         * @param instance
         * @param partProperty
         * @param targetInstance
         * @return
         * @throws MPException
         */
        private EObject shareInstance(EObject instance, EObject partProperty, EObject targetInstance, int number,
                String blockName) throws MPException {
            // An existing slot for partProperty is reused when one exists.
            Optional<EObject> oSlot = Util.getEList(instance, TwcConstants.InstanceSpecification$slot).stream()
                    .filter(s -> partProperty.equals(s.eGet(TwcConstants.Slot$definingFeature))).findFirst();
            EObject slot = null;
            EObject valueSpecification = null;
            Object oldValue = null;

            if (oSlot.isPresent()) {
                slot = oSlot.get();
                List<EObject> slotValues = Util.getEList(slot, TwcConstants.Slot$value);

                int multiplicityValue = (Integer) partProperty.eGet(M2Element.MultiplicityElement$upper);

                // An upper bound of -1 is treated as unbounded. A full slot has its first value
                // repointed, with the old target passed as oldValue.
                if (!slotValues.isEmpty() && multiplicityValue != -1 && slotValues.size() >= multiplicityValue) {
                    valueSpecification = slotValues.get(0);
                    oldValue = valueSpecification.eGet(TwcConstants.InstanceValue$instance);
                }
                else {

                    // The slot is padded when the index skips positions. For example, 1 value and
                    // number 4 create placeholders [2] and [3] before the new value.
                    if (number > slotValues.size() + 1) {
                        createEmptyInstances(slot, slotValues.size(), number, instance, Optional.of(partProperty),
                                Optional.of((EObject) partProperty.eGet(M2Element.TypedElement$type)), blockName);
                    }

                    valueSpecification = Util.instantiateEClass(TwcConstants.InstanceValue);
                    adapter.doAdd(slot, TwcConstants.Slot$value, valueSpecification);
                }
            }
            else {
                slot = Util.instantiateEClass(TwcConstants.Slot);
                adapter.doAdd(instance, TwcConstants.InstanceSpecification$slot, slot);
                adapter.doSet(slot, TwcConstants.Slot$definingFeature, partProperty, null);
                valueSpecification = Util.instantiateEClass(TwcConstants.InstanceValue);
                adapter.doAdd(slot, TwcConstants.Slot$value, valueSpecification);
            }

            // Registered before the set so that the change is reported to
            // ShareInstanceNotification.
            addNotificationModifier(valueSpecification, shareInstanceNM);
            adapter.doSet(valueSpecification, TwcConstants.InstanceValue$instance, targetInstance, oldValue);

            return targetInstance;

        }

        /**
         * It will return the part property of the name like MXSTypeInstance.mXSFileInstance
         * It excepts mXSFileInstance and returns the part property
         * 
         * @param instance
         * @param name
         * @return
         */
        private EObject getPartProperty(EObject instance, String name) {
            // Matches by the name of the property's type, not the property's own name. Returns
            // null when nothing matches.
            EObject context = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0);

            return ElementUtil.getAllPropertiesFromBlock(context).stream()
                    .filter(p -> StereotypeUtil.isPartProperty(p) || StereotypeUtil.isMbpleFeature(p))
                    .filter(p -> ((EObject) p.eGet(M2Element.TypedElement$type)).eGet(M2Element.NamedElement$name)
                            .equals(name))
                    .findFirst().orElse(null);
        }

    }
}
