package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_GetRecursively;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.modifier.MPNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * This modifier models the nestedDirectedComposition relation.
 *
 * Notations: ndc -- nestedDirectedComposition
 */
public class MPMNestedDirectedComposition extends MPAbstractModifier {

    public MPMNestedDirectedComposition(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return NESTED_DIRECTED_COMPOSITION;
    }

    /**
     * For an Association, the value is the nested compositions of the block that types the
     * association's target end. For a Class, it is the nested compositions of the Class itself.
     */
    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, M2Element.Class) && !Util.isInstanceOf(eobj, M2Element.Association)) {
            throw new MPInvalidException("The feature " + feature + " cannot be use by " + eobj);
        }
        EObject block = null;
        if (Util.isInstanceOf(eobj, M2Element.Association)) {
            EObject tmp = getDirectedAssociationTargetProperty(eobj);
            // There is no target end unless the association has exactly one owned end, and then no
            // value is returned.
            if (tmp == null) {
                return null;
            }
            tmp = (EObject) tmp.eGet(M2Element.TypedElement$type);
            // A target end that has no type yields no value, not an empty list.
            if (tmp == null) {
                return null;
            }
            block = tmp;
        }
        else {
            block = eobj;
        }
        // Registers the observer on the block's owner, so that associations added or removed there
        // later are reported on this feature.
        addAssociationNotifier(block);
        // A new list is built on every call; changing it does not change the model.
        return getNestedComposition(block);
    }

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Class) && !Util.isInstanceOf(eObj, M2Element.Association) && !Util.isInstanceOf(value, M2Element.Association)) {
            throw new MPInvalidException("The feature " + feature + " cannot be use by " + eObj);
        }
        EObject block;
        if (Util.isInstanceOf(eObj, M2Element.Association)) {
            EObject targetEnd = getDirectedAssociationTargetProperty(eObj);
            if (targetEnd == null) {
                return;
            }
            block = (EObject) targetEnd.eGet(M2Element.TypedElement$type);
            // A target end that has no type gets nothing, as get gives it no value.
            if (block == null) {
                return;
            }
        }
        else {
            block = eObj;
        }
        /* Create a new composite Property and add it to the block:
         *
         *  +----+        +----+
         *  |    | -----> | pa |
         *  |    | ---+   +----+
         *  +----+    |    |
         *    eObj    +--> |  value (= association)
         *                 +----+
         *                 | pe |
         *                 +----+
         * Create the second owned end of the association:
         *
         *  +----+        +----+
         *  |    | -----> | pa |
         *  |    | ---+   +----+
         *  +----+    |    +----+        +----+
         *            |    | pe | -----> | pt |
         *  (value)   +--> +----+        +----+
         *  (Assoc.)
         */
        final EObject association = (EObject) value;
        // The association and the composite aggregation are set when the property is created.
        // getBlock and getNestedComposition only match part properties that reference the
        // association, and getNestedComposition also requires composite aggregation.
        Map<EStructuralFeature, Object> inits = new HashMap<>();
        inits.put(M2Element.Property$association, association);
        inits.put(M2Element.Property$aggregation, COMPOSITE);
        EObject p1 = adapter.instantiate(M2Element.Property, inits);
        /* Add stereotype: part property */
        StereotypeUtil.addStereotype(adapter, p1, "MD Customization for SysML::additional_stereotypes::PartProperty");
        doAdd(block, M2Element.StructuredClassifier$ownedAttribute, p1);
        // This end, typed by the block, becomes the association's only owned end.
        // getDirectedAssociationTargetProperty requires exactly one owned end, and
        // PackagedElementNM reads the block from this end's type.
        EObject p2 = adapter.instantiate(M2Element.Property, Collections.singletonMap(M2Element.TypedElement$type, block));
        doAdd(association, M2Element.Association$ownedEnd, p2);

        /* Add the association to the block owner (package or container) */
        EObject owner = block.eContainer();
        // The choice matches getBlock and addAssociationNotifier: a Class owner keeps the
        // association in nestedClassifier, and any other owner keeps it in packagedElement.
        EStructuralFeature ownerFeature = (Util.isInstanceOf(owner, M2Element.Class)) ? M2Element.Class$nestedClassifier : M2Element.Package$packagedElement;
        // Both ends are attached before the association joins the owner. An observer already on
        // the owner therefore sees the single owned end when the add is reported.
        doAdd(owner, ownerFeature, association);
        /* Add notifier */
        addAssociationNotifier(block);
    }

    /**
     * The composite literal is resolved once. It is compared with equals against each property's
     * aggregation value.
     */
    private static final Enumerator COMPOSITE = M2Element.AggregationKind.getEEnumLiteral("composite").getInstance();

    private static final EReference NESTED_DIRECTED_COMPOSITION = TwcPackage.eINSTANCE.getTwcClass_NestedDirectedComposition();

    /**
     * Adds the {@link NestedClassifierNM} or the {@link PackagedElementNM} to the owner of the block.
     *
     * @param block the context block whose owner will be added the notifier
     */
    private static void addAssociationNotifier(EObject block) {
        // The observer matches the feature that holds the association: nestedClassifier under a
        // Class, packagedElement otherwise.
        MPNotificationModifier nModifier = (Util.isInstanceOf(block.eContainer(), M2Element.Class)) ? NestedClassifierNM.INSTANCE
                : PackagedElementNM.INSTANCE;
        addNotificationModifierOwner(block, nModifier);
    }

    /**
     * Gets the nestedDirectedComposition-related block for an Association.
     *
     * @param association an Association from which to ge the block
     * @return a block
     */
    private static Optional<EObject> getBlock(EObject association) {
        // Returns the first block in the owner that has a part property referencing this
        // association. The result is empty if the owner is neither a Package nor a Class, or if
        // nothing matches.
        EObject owner = association.eContainer();
        EStructuralFeature feature;
        if (Util.isInstanceOf(owner, M2Element.Package)) {
            feature = M2Element.Package$packagedElement;
        }
        else if (Util.isInstanceOf(owner, M2Element.Class)) {
            feature = M2Element.Class$nestedClassifier;
        }
        else {
            return Optional.empty();
        }

        List<EObject> list = Util.getEList(owner, feature);
        for (EObject block : list) {
            if (!StereotypeUtil.isBlock(block)) {
                continue;
            }
            boolean hasSameAssociation = Util.getEList(block, M2Element.StructuredClassifier$ownedAttribute).stream().filter(StereotypeUtil::isPartProperty)
                    .anyMatch(p -> association.equals(p.eGet(M2Element.Property$association)));
            if (hasSameAssociation) {
                return Optional.of(block);
            }
        }
        return Optional.empty();
    }

    /**
     * Gets the directed property of an association.
     *
     * @param association an Association whose directed property to get
     * @return the directed property or null if cannot be found
     */
    private static EObject getDirectedAssociationTargetProperty(EObject association) {
        // Zero owned ends and several owned ends both give null.
        List<EObject> ownedEnds = Util.getEList(association, M2Element.Association$ownedEnd);
        if (ownedEnds.isEmpty()) {
            return null;
        }
        if (ownedEnds.size() > 1) {
            return null;
        }

        List<EObject> members = Util.getEList(association, M2Element.Association$memberEnd);
        // Returns the first member end that is not the owned end, compared by identity. If every
        // member end is the owned end, the result is null.
        for (EObject member : members) {
            if (member != ownedEnds.get(0)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Gets the nested blocks by the name in the specified context.
     *
     * @param owner the context of the nested block
     * @param name the name of the block
     */
    private static Optional<EObject> getNestedBlockByName(EObject owner, String name) {
        assert owner != null;
        // A null or empty name never matches, so the caller creates a new block instead.
        if (name == null || name.isEmpty()) {
            return Optional.empty();
        }
        // With duplicate names, the first nested block in list order wins.
        return Util.getEList(owner, M2Element.Class$nestedClassifier).stream().filter(StereotypeUtil::isBlock)
                .filter(b -> name.equals(b.eGet(M2Element.NamedElement$name))).findFirst();
    }

    /**
     * Gets the nestedDirectedComposition associations of the specified block.
     *
     * @param block the context block
     * @return an {@link EList} that contains associations having this nestedDirectedComposition relation
     */
    private static BasicEList<EObject> getNestedComposition(EObject block) {
        BasicEList<EObject> result = new BasicEList<>();
        List<EObject> nestedClassifiers = Util.getEList(block, M2Element.Class$nestedClassifier);

        // Keeps only composite part properties typed by a classifier nested in this same block,
        // and collects their associations in ownedAttribute order.
        Util.getEList(block, M2Element.StructuredClassifier$ownedAttribute).stream().filter(StereotypeUtil::isPartProperty)
                .filter(p -> COMPOSITE.equals(p.eGet(M2Element.Property$aggregation))).filter(e -> nestedClassifiers.contains(e.eGet(M2Element.TypedElement$type)))
                .map(e -> (EObject) e.eGet(M2Element.Property$association)).forEach(result::add);
        return result;
    }

    /**
     * This observer is associated with a class that contains a block whose property is an Association's end.
     * It monitors the addition or removal of an Association object and notifies the related block and associations.
     */
    private static class NestedClassifierNM extends MPAbstractNotificationModifier {
        /**
         * A single shared instance listens on Class.nestedClassifier for every owner it is
         * registered on.
         */
        private static NestedClassifierNM INSTANCE = new NestedClassifierNM();

        protected NestedClassifierNM() {
            super(M2Element.Class$nestedClassifier);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            if (!Util.isInstanceOf(obj, M2Element.Association)) {
                return;
            }

            // The block holding the association's part property is looked up; associations that no
            // block references are ignored.
            Optional<EObject> opt = getBlock((EObject) obj);
            if (!opt.isPresent()) {
                /* Ignore if the block does not exist */
                return;
            }
            EObject block = opt.get();
            /* ab -> ndc -> true */
            send(block, NESTED_DIRECTED_COMPOSITION, obj, isAdded);
            /* ab -> association -> apb -> ndc -> true */
            Util.getEList(block, M2Element.Type$_typedElementOfType).stream().filter(StereotypeUtil::isPartProperty).map(p -> (EObject) p.eGet(M2Element.Property$association))
                    .forEach(a -> send(a, NESTED_DIRECTED_COMPOSITION, obj, isAdded));
        }
    }

    /**
     * This observer is associated with a package that contains a block whose property is an Association's end.
     * It monitors the addition or removal of an Association object and notifies the related elements.
     */
    private static class PackagedElementNM extends MPAbstractNotificationModifier {
        private static PackagedElementNM INSTANCE = new PackagedElementNM();

        protected PackagedElementNM() {
            super(M2Element.Package$packagedElement);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            if (!Util.isInstanceOf(obj, M2Element.Association)) {
                return;
            }
            EObject _package = (EObject) msg.getNotifier();
            // On add, the block is the type of the association's single owned end. Zero or several
            // owned ends are ignored.
            if (isAdded) {
                List<EObject> ownedEnds = Util.getEList((EObject) obj, M2Element.Association$ownedEnd);
                if (ownedEnds.isEmpty()) {
                    return;
                }
                if (ownedEnds.size() > 1) {
                    return;
                }
                EObject property = ownedEnds.get(0);
                EObject block = (EObject) property.eGet(M2Element.TypedElement$type);
                /* ab -> ndc -> true */
                send(block, NESTED_DIRECTED_COMPOSITION, obj, isAdded);
            }
            else {
                // On removal, the change is sent to every element of the package instead of
                // resolving one block.
                Util.getEList(_package, M2Element.Package$packagedElement).forEach(o -> send(o, NESTED_DIRECTED_COMPOSITION, obj, isAdded));
            }
        }
    }

    /**
     * This observer monitors the part property Association object's type set operation.
     */
    private static class PropertyTypeNM extends MPAbstractNotificationModifier {
        /**
         * When an association's target end changes type, the association's list changes from the
         * old type's compositions to the new type's.
         */
        private static PropertyTypeNM INSTANCE = new PropertyTypeNM();

        protected PropertyTypeNM() {
            super(M2Element.TypedElement$type);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject property = (EObject) msg.getNotifier();
            EObject association = (EObject) property.eGet(M2Element.Property$association);
            if (association == null) {
                return;
            }
            EObject type = (EObject) obj;
            List<EObject> compositions = getNestedComposition(type);
            compositions.forEach(a -> send(association, NESTED_DIRECTED_COMPOSITION, a, isAdded));
            EObject oldType = (EObject) msg.getOldValue();
            // A first assignment has no previous type, so there is nothing to retract.
            if (isAdded && oldType == null) {
                return;
            }
            compositions = getNestedComposition(oldType);
            // Compositions of the previous type are reported with the opposite flag.
            compositions.forEach(a -> send(association, NESTED_DIRECTED_COMPOSITION, a, !isAdded));
        }
    }

    /**
     * This class is used for maintaining the '(Target) Block' field.
     * It implements the 'set' in the 'literal' way, i.e. by the name of the target block.
     */
    public static class TargetBlockName extends MPAbstractModifier {
        private TargetBlockName(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            // Shows the name of the block that types the association's target end. It is null when
            // there is no single owned end or the end has no type.
            EObject property = getDirectedAssociationTargetProperty(eobj);
            if (property == null) {
                return null;
            }
            EObject type = (EObject) property.eGet(M2Element.TypedElement$type);
            if (type == null) {
                return null;
            }
            return type.eGet(M2Element.NamedElement$name);
        }

        @Override
        public EModelElement getModificationCriteria() {
            /* Associate with the UI field */
            return TwcPackage.eINSTANCE.getTwcClass_TargetBlockName();
        }

        @Override
        public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
            if (!Util.isInstanceOf(eObj, M2Element.Association) || !(value instanceof String)) {
                throw new MPInvalidException("The feature " + feature + " cannot be use by " + eObj);
            }
            // An empty name is ignored, and the current target type is kept.
            if ("".equals(value)) {
                return;
            }
            // Target blocks are looked up and created as nested classifiers of the block that
            // holds the association's part property.
            Optional<EObject> opt = getBlock(eObj);
            if (!opt.isPresent()) {
                throw new MPInvalidException("The model is corrupted and " + eObj + " cannot set " + feature);
            }
            EObject owner = opt.get();
            Optional<EObject> block = getNestedBlockByName(owner, (String) value);
            EObject property = getDirectedAssociationTargetProperty(eObj);
            EObject type = null;
            EObject oldType = null;
            if (!block.isPresent()) {
                /* Add a new block to the model */
                type = adapter.instantiate(M2Element.Class, Collections.singletonMap(M2Element.NamedElement$name, value));
                // The stereotype is required for getNestedBlockByName and getNestedComposition to
                // find this block again.
                StereotypeUtil.addStereotype(adapter, type, "SysML::Blocks::Block");
                doAdd(owner, M2Element.Class$nestedClassifier, type);
                /* Recursively add notifiers since a new nestedClassifier is added */
                addNotificationModifier(type, MPANM_GetRecursively.nestedElementNotification);
            }
            else {
                type = block.get();
            }
            if (oldValue != null && !oldValue.equals("")) {
                Optional<EObject> oldBlock = getNestedBlockByName(owner, (String) oldValue);
                assert (oldBlock.isPresent()) : oldBlock;
                oldType = oldBlock.get();
            }
            // Registered before doSet, so this type change updates the association's
            // nestedDirectedComposition.
            addNotificationModifier(property, PropertyTypeNM.INSTANCE);
            doSet(property, M2Element.TypedElement$type, type, oldType);
            /* Set name if not set */
            String name = (String) property.eGet(M2Element.NamedElement$name);
            // The property takes the new block name when it has no name, is empty with no previous
            // value, or still equals the old block name. For example, a property named Wheel
            // changes to Tire when the target changes from Wheel to Tire, but a property named
            // front keeps its name.
            if (!property.eIsSet(M2Element.NamedElement$name) || (oldValue == null && name.isEmpty()) || Objects.equals(name, oldValue)) {
                doSet(property, M2Element.NamedElement$name, value, oldValue);
            }
        }
    }
}
