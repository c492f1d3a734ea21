/*
 * Presents a UML Property's association as a single virtual feature whose value is the class at
 * the far end. get returns the property's type when the property is an association end. In
 * bidirectional mode it also requires an opposite end that is owned by that type and typed by the
 * property's own class. set retypes the property and then creates or repairs the association and
 * its opposite end, while unset deletes the association together with its member ends.
 * isBidirectional decides whether the opposite end is an owned attribute of the target class or an
 * owned end of the association. Reads register notification modifiers on properties, associations
 * and the enclosing package, so later structural changes are picked up.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_Association;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_Property;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * This is an abstract class for AssociatedProperty and DirectedAssociatedProperty.
 * The isBidirectional flag is used to distinguish the bidirectional case.
 * 
 */
public abstract class MPMAssociatedProperty extends MPAbstractModifier {

    /**
     * Fixed at construction: true for AssociatedProperty and false for DirectedAssociatedProperty.
     * It is read by both get and set.
     */
    private final boolean isBidirectional;

    protected MPMAssociatedProperty(MPBaseAdapter adapter, boolean bidirectional) throws MPException {
        super(adapter);
        this.isBidirectional = bidirectional;
    }

    /**
     * Walks up the containment chain, starting with owner itself, to the nearest Package and
     * watches that package's packaged associations. This lets a property without an association
     * notice one created later. If no Package encloses owner, nothing is registered.
     */
    private void monitorAssociationOwner(EObject owner) {
        while (owner != null) {
            if (Util.isInstanceOf(owner, M2Element.Package)) {
                addNotificationModifier(owner, MPANM_Association.packageAssociationNM);
                break;
            }
            owner = owner.eContainer();
        }
    }

    /**
     * When an association exists, its owner is watched through addNotificationModifierOwner.
     * Otherwise the enclosing package is watched, because that is where set will place a new
     * association.
     */
    private void monitorAssociation(EObject prop) {
        EObject assoc = (EObject) prop.eGet(M2Element.Property$association);
        if (assoc == null) {
            monitorAssociationOwner(prop);
        } else {
            addNotificationModifierOwner(assoc, MPANM_Association.packageAssociationNM);
        }
    }

    /**
     * Watches owning-association and type changes, the two facts the bidirectional check and the
     * directed result depend on.
     */
    private void monitorProperty(EObject prop) {
        addNotificationModifier(prop, MPANM_Property.owningAssociationNM);
        addNotificationModifier(prop, MPANM_Property.typeNM);
    }
    
    /**
     * Builds the opposite end for set. It is monitored before it is typed or placed, so later
     * edits to it are seen.
     */
    private EObject createProperty() {
        EObject p = Util.instantiateEClass(M2Element.Property);
        monitorProperty(p);
        return p;
    }

    /**
     * As this modifier touches more than target value,
     * it needs to register modification listener so MapleMBSE can detect any change 
     * in the model.
     */
    @Override
    public Object get(EObject obj, EStructuralFeature feature) throws MPAccessException {
        // Objects that are not Properties yield null. Monitoring is registered before any early
        // return, so a null result is re-read once a type or association appears.
        if (Util.isInstanceOf(obj, M2Element.Property)) {
            EObject prop = obj;
            monitorProperty(prop);
            monitorAssociation(prop);
            EObject type = (EObject) prop.eGet(M2Element.TypedElement$type);
            if (type == null) {
                return null;
            } else {
                EObject assoc = (EObject) prop.eGet(M2Element.Property$association);
                if (assoc == null) {
                    return null;
                }
                // Directed mode needs no check of the opposite end: any typed association end
                // yields its type.
                if (!isBidirectional) {
                    return type;
                }
                // Each member end is watched as well, because a change to any end's type or owner
                // can change the answer.
                List<EObject> otherProps = Util.getEList(assoc, M2Element.Association$memberEnd);
                for (EObject other : otherProps) {
                    monitorProperty(other);
                    // The three branches test, in order: the end is prop itself (skipped); prop
                    // has no owning class, or this end is not typed by it (skipped); this end is
                    // owned by prop's type (match). Example: A::b typed B and B::a typed A and
                    // owned by B gives B; if a were owned by the association instead, the loop
                    // ends and null is returned.
                    if (prop.equals(other)) {
                    } else if (prop.eGet(M2Element.Property$UMLClass) == null || !prop.eGet(M2Element.Property$UMLClass).equals(other.eGet(M2Element.TypedElement$type))) {
                    } else if (type.equals(other.eGet(M2Element.Property$UMLClass))) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Has no effect on non-Properties or on properties without an association. The member ends
     * are, in UML, the ends of that association, including prop itself, so prop is deleted along
     * with the association.
     */
    public void unset(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Property)) {
            return;
        }
        EObject prop = eObj;
        EObject assoc = (EObject) prop.eGet(M2Element.Property$association);
        if (assoc != null) {
            @SuppressWarnings("unchecked")
            Collection<EObject> ends = Util.getEList(assoc, M2Element.Association$memberEnd);
            // Copying the ends into an array first means deleting an end cannot change the
            // collection the loop is walking.
            int size = ends.size();
            EObject[] ea = new EObject[size];
            ea = ends.toArray(ea);
            for (int i = 0; i < ea.length; i++) {
                EObject end = ea[i];
                adapter.delete(end);
            }
            // The association is deleted only after all of its ends.
            adapter.delete(assoc);
        }
    }

    /**
     * The search starts at owner's container, not at owner, and stores assoc in the nearest
     * enclosing Package. If there is no such package, MPInvalidException is thrown and assoc stays
     * unplaced.
     */
    private void addAssociation(EObject owner, EObject assoc) throws MPException {
        EObject e = owner.eContainer();
        while (e != null) {
            if (Util.isInstanceOf(e, M2Element.Package)) {
                doAdd(e, M2Element.Package$packagedElement, assoc);
                return;
            }
            e = e.eContainer();
        }
        throw new MPInvalidException("Could not add " + assoc + " to " + owner);
    }

    @Override
    public void set(EObject obj, EStructuralFeature feature, Object value, Object oldvalue) throws MPException {
        if (!Util.isInstanceOf(obj, M2Element.Property)) {
            return;
        }
        EObject prop = obj;
        EObject assoc = (EObject) prop.eGet(M2Element.Property$association);
        // A null value mirrors unset: every member end, prop included, is deleted, and then the
        // association.
        if (value == null) {
            if (assoc != null) {
                @SuppressWarnings("unchecked")
                Collection<EObject> ends = Util.getEList(assoc, M2Element.Association$memberEnd);
                int size = ends.size();
                EObject[] ea = new EObject[size];
                ea = ends.toArray(ea);
                for (int i = 0; i < ea.length; i++) {
                    EObject end = ea[i];
                    adapter.delete(end);
                }
                adapter.delete(assoc);
            }
            return;
        }
        if (!Util.isInstanceOf(value, M2Element.Class)) {
            return;
        }
        EObject otherCls = (EObject) value;
        // The new target class becomes prop's type before anything else, and the opposite end is
        // then typed with prop's owning class.
        doSet(prop, M2Element.TypedElement$type, otherCls, prop.eGet(M2Element.TypedElement$type));
        EObject thisCls = (EObject) prop.eGet(M2Element.Property$UMLClass);
        if (thisCls == null) {
            throw new MPInvalidException("Property with " +
                    "associatedProperty must belong to Class: " + prop);
        }
        boolean needToAdd;
        // A property with no association gets a fresh Association with prop as its first member
        // end. The enclosing package is watched first so the new association is observed.
        // needToAdd defers placing it in a package until both ends exist.
        if (assoc == null) {
            monitorAssociation(prop);
            assoc = Util.instantiateEClass(M2Element.Association);
            @SuppressWarnings("unchecked")
            Collection<EObject> ends = Util.getEList(assoc, M2Element.Association$memberEnd);
            ends.add(prop);
            needToAdd = true;
        } else {
            @SuppressWarnings("unchecked")
            Collection<EObject> ends = Util.getEList(assoc, M2Element.Association$memberEnd);
            // Only the first end other than prop is handled. It is retyped to this class, re-homed
            // only when its ownership does not already match the mode (bidirectional: owned by the
            // target class), and the method then returns without creating a new end.
            for (EObject end : ends) {
                if (end.equals(prop)) {
                    continue;
                }
                doSet(end, M2Element.TypedElement$type, thisCls, end.eGet(M2Element.TypedElement$type));

                EObject owningAssociation = (EObject) end.eGet(M2Element.Property$owningAssociation);
                if (isBidirectional) {
                    if (otherCls.equals(end.eGet(M2Element.Property$UMLClass))) {
                        return;
                    }
                    doSet(end, M2Element.Property$UMLClass, otherCls, null);
                } else {
                    if (owningAssociation != null) {
                        return;
                    }
                    doSet(end, M2Element.Property$owningAssociation, assoc, null);
                }

                return;
            }
            // This is reached only when prop is the association's sole member end. A new opposite
            // end is then created, and the existing association needs no re-placement.
            needToAdd = false;
        }
        // Example: prop owned by class A in package P, with value class B, in bidirectional mode.
        // prop becomes typed B; this new end is typed A, owned by B with the reference stereotype,
        // and added to the association's member ends; the association is then stored in P.
        EObject otherProp = createProperty();
        doSet(otherProp, M2Element.TypedElement$type, thisCls, otherProp.eGet(M2Element.TypedElement$type));
        if (isBidirectional) {
            // Bidirectional: the new end becomes an owned attribute of the target class and gets
            // the reference property stereotype.
            doAdd(otherCls, M2Element.StructuredClassifier$ownedAttribute, otherProp);
            StereotypeUtil.setReferencePropertyStereoType(adapter, otherProp);
        } else {
            // Directed: the association owns the new end, so the target class gets no attribute.
            doAdd(assoc, M2Element.Association$ownedEnd, otherProp);
        }
        // The new end is made a member end after it has received its owner.
        doAdd(assoc, M2Element.Association$memberEnd, otherProp);
        if (needToAdd) {
            // The search starts from prop's container, normally its owning class, and finds the
            // package enclosing that class.
            addAssociation(prop, assoc);
        }
    }

    /**
     * Handles AssociatedProperty case.
     */
    public static class AssociatedProperty extends MPMAssociatedProperty {

        /**
         * Selects bidirectional mode.
         */
        public AssociatedProperty(MPBaseAdapter adapter) throws MPException {
            super(adapter, true);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_AssociatedProperty();
        }

    }

    /**
     * Handles DirectedAssociatedProperty case.
     */
    public static class DirectedAssociatedProperty extends MPMAssociatedProperty {

        /**
         * Selects directed mode: the opposite end is owned by the association.
         */
        public DirectedAssociatedProperty(MPBaseAdapter adapter) throws MPException {
            super(adapter, false);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_DirectedAssociatedProperty();
        }

    }
}
