/*
 * Exposes the TwcClass FeatureImpact feature of a UML constraint as the dependencies whose client
 * it is, and keeps two stereotype properties in step with it. Adding a dependency places it in the
 * constraint's nearest enclosing package, makes the constraint its client, and records the link
 * both ways: the dependency's impactedVariationPoints gets the constraint and the constraint's
 * featureImpacts gets the dependency. Removing erases those two stereotype links. Which storage
 * form is written, slot-based stereotype instances or tagged values, depends on which TwcConstants
 * features are non-null, and a notifier on each added dependency reports client changes back to
 * the constraint.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import java.util.List;
import java.util.Optional;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * A feature impact is equivalent to a dependency between any UML classifier and a constraint
 */
public class MPMFeatureImpact extends MPAbstractModifier {
    public MPMFeatureImpact(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_FeatureImpact();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        // Only constraints carry feature impacts; any other element is rejected.
        if (!Util.isInstanceOf(eobj, M2Element.Constraint)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }

        // The client dependencies are copied into a new list, so callers get a snapshot; every
        // client dependency is included, whether or not it carries the FeatureImpact stereotype.
        List<EObject> result = new BasicEList<>();
        List<EObject> dependencies = Util.getEList(eobj, M2Element.NamedElement$clientDependency);

        result.addAll(dependencies);

        return result;
    }

    /**
     * Here eObj is the constraint and value the dependency, the reverse of remove, where eObj is
     * the dependency itself.
     */
    public void add(final EObject eObj, final EStructuralFeature feature, final Object value, final int index) throws MPException {
        if (!Util.isInstanceOf(value, M2Element.Dependency)) {
            throw new MPInvalidException("value is not the right type expect the dependency");
        }

        final EObject dependency = (EObject) value;
        final EObject constraint = eObj;
        // the constraint must carry the invisible stereotype
        final var invisibleStereotype = StereotypeUtil.hasStereotype(constraint, "UML Standard Profile::MagicDraw Profile::InvisibleStereotype");
        // All checks run before any model change, so a constraint without the invisible
        // stereotype, or a model lacking the FeatureImpact stereotype, fails with nothing
        // modified.
        if (invisibleStereotype == null)
            throw new MPInvalidException(constraint + "is missing the stereotype " +
                    "UML Standard Profile::MagicDraw Profile::InvisibleStereotype");

        // ensure that the stereotype exists in the model otherwise we can't attach some data to it
        final EObject stereotype = ((TwcResource) adapter.getResource()).getStereotype("MBPLE Profile::FeatureImpact");
        if (stereotype == null) {
            throw new MPInvalidException("Model doesn't have the stereotype please import the stereotype");
        }

        // the notifier reports changes of the dependency client back to the constraint
        addNotificationModifier(dependency, notification);

        // now create the dependency object
        final EObject container = constraint.eContainer();
        // The search starts at the constraint's container and climbs owner by owner until it meets
        // a package; the check below rejects any other result.
        final EObject _package = findPackage(container);
        if (!Util.isInstanceOf(_package, M2Element.Package)) {
            throw new MPInvalidException(container + " owner should be the package we are not considering the inner classes");
        }

        // The dependency is owned by the package first and only then gets the constraint as
        // client, so the notifier registered above is in place when the client is added and that
        // change is reported as a feature impact of the constraint.
        doAdd(_package, M2Element.Package$packagedElement, dependency);
        adapter.add(dependency, M2Element.Dependency$client, constraint, -1);

        // Both directions are recorded: the dependency's FeatureImpact stereotype points at the
        // constraint, and the constraint's ExistenceVariationPoint stereotype points at the
        // dependency through the featureImpacts property, which is looked up among all properties
        // of that stereotype under its VariationPoint qualified name.
        createRelationship(dependency, "MBPLE Profile::FeatureImpact",
                "MBPLE Profile::FeatureImpact::impactedVariationPoints", constraint);
        createRelationship(constraint, "MBPLE Profile::ExistenceVariationPoint",
                "MBPLE Profile::VariationPoint::featureImpacts", dependency);
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, final Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Dependency)) {
            throw new MPInvalidException("value is not the right type expect the dependency");
        }
        final EObject dependency = eObj;

        // Only the first client is examined, and the removal is silently skipped when there is
        // none or when that client lacks the invisible stereotype, so dependencies with an
        // ordinary client are left alone.
        final List<EObject> clients = Util.getEList(dependency, M2Element.Dependency$client);
        if (clients.isEmpty()) {
            return;
        }
        // From here on the client is treated as the constraint that add linked, and both
        // stereotype links written by add are taken back.
        final EObject client = clients.get(0);
        if (StereotypeUtil.hasStereotype(client, "UML Standard Profile::MagicDraw Profile::InvisibleStereotype") == null) {
            return;
        }

        // now undo what we did in the add
        final EObject constraint = client;

        // remove impacted variation points from dependency
        deleteRelationship(dependency, "MBPLE Profile::FeatureImpact",
                "MBPLE Profile::FeatureImpact::impactedVariationPoints", constraint);
        // remove feature impacts from constraint
        deleteRelationship(constraint, "MBPLE Profile::ExistenceVariationPoint",
                "MBPLE Profile::VariationPoint::featureImpacts", dependency);
    }

    /**
     * One notifier per modifier instance, shared by every dependency passed to add.
     */
    private DependencyClientNM notification = new DependencyClientNM();

    /**
     * A notifier attached to the dependency which informs its client constraint
     * when the dependency is added or removed
     */
    private static class DependencyClientNM extends MPAbstractNotificationModifier {
        protected DependencyClientNM() {
            super(M2Element.Dependency$client);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            // The dependency is the notifying object and obj is the client added or removed; a
            // missing side ends the notification without sending anything.
            final EObject dependency = (EObject) msg.getNotifier();
            final EObject constraint = (EObject) obj;
            if (constraint == null || dependency == null) {
                return;
            }

            // inform the client of the new feature added
            send(constraint, TwcPackage.eINSTANCE.getTwcClass_FeatureImpact(), dependency, isAdded);
        }
    }

    /**
     * Reverses createRelationship: finds the stereotype property by qualified name and removes
     * value from wherever it is stored on element, doing nothing when no storage for that property
     * exists yet.
     */
    private void deleteRelationship(EObject element, String stName, String qName, EObject value) throws MPException {
        EObject stereotype = ((TwcResource) adapter.getResource()).getStereotype(stName);

        if (stereotype == null) {
            throw new MPInvalidException("unable to find the Stereotype");
        }

        // Properties are matched by full qualified name, so qName must include the stereotype's
        // qualified name as its prefix.
        Optional<EObject> property = ElementUtil.getAllPropertiesFromBlock(stereotype).stream()
                .filter(p -> qName.equals(p.eGet(M2Element.NamedElement$qualifiedName)))
                .findFirst();
        assert property.isPresent();

        // Without slot-based stereotype instances, value is removed from the element's tagged value.
        if (TwcConstants.Element$appliedStereotypeInstance == null) {
            // This branch is taken when the metamodel has no appliedStereotypeInstance feature, so
            // the value sits in a tagged value; a missing tag means nothing was stored.
            final EObject tag = ElementUtil.getTagValue(element, property.get());
            if (tag != null) {
                doRemove(tag, TwcConstants.ElementTaggedValue$value, value);
            }
            return;
        }
        // In the slot form, the value lives in the slot of the element's applied stereotype
        // instance whose defining feature is the property.
        final EObject stereotypeInstance = (EObject) element.eGet(TwcConstants.Element$appliedStereotypeInstance);
        List<EObject> slots = Util
                .getEList(stereotypeInstance, TwcConstants.InstanceSpecification$slot);

        Optional<EObject> existingSlot = slots.stream()
                .filter(s -> property.get().equals(s.eGet(TwcConstants.Slot$definingFeature)))
                .findFirst();

        if (!existingSlot.isPresent()) {
            return;
        }

        EObject slot = existingSlot.get();
        List<EObject> values = Util.getEList(slot, TwcConstants.Slot$value);

        // Iterating a copy lets doRemove shrink the slot's value list without disturbing the loop;
        // every ElementValue pointing at value is unset and removed, so duplicates all go.
        for (EObject elementValue : new BasicEList<>(values)) {
            if (!Util.isInstanceOf(elementValue, TwcConstants.ElementValue)) {
                continue;
            }

            EObject e = (EObject) elementValue.eGet(TwcConstants.ElementValue$element);
            if (!value.equals(e)) {
                continue;
            }
            doUnset(elementValue, TwcConstants.ElementValue$element, value);
            doRemove(slot, TwcConstants.Slot$value, elementValue);
        }
    }

    /**
     * Returns eo itself when it is a package, otherwise recurses up the containment chain; for a
     * constraint inside a class inside a package, the class is passed in first and the package is
     * returned one level up.
     */
    private EObject findPackage(EObject eo) {
        if (Util.isInstanceOf(eo, M2Element.Package)) {
            return eo;
        }
        return findPackage(eo.eContainer());
    }

    /**
     * Resolves the stereotype by name and its property by qualified name, then hands over to the
     * overload that writes the value.
     */
    private void createRelationship(EObject element, String stName, String qName, EObject value) throws MPException {
        EObject stereotype = ((TwcResource) adapter.getResource()).getStereotype(stName);

        if (stereotype == null) {
            throw new MPInvalidException("unable to find the Stereotype");
        }

        Optional<EObject> property = ElementUtil.getAllPropertiesFromBlock(stereotype).stream()
                .filter(p -> qName.equals(p.eGet(M2Element.NamedElement$qualifiedName)))
                .findFirst();
        assert property.isPresent();

        createRelationship(element, stName, property.get(), value);
    }

    private void createRelationship(EObject element, String stereotypeQName, EObject property, EObject value) throws MPException {
        // These flags reflect which features TwcConstants provides for the loaded metamodel; twc19
        // is checked first, so when both are set the slot form wins, and when neither is set
        // nothing is written.
        final boolean twc19 = TwcConstants.Element$appliedStereotypeInstance != null;
        final boolean twc21 = TwcConstants.Element$appliedStereotype != null;

        // slot based stereotype instances, otherwise tagged values
        if (twc19) {
            // An element already carrying the stereotype reuses its applied stereotype instance;
            // otherwise applying the stereotype supplies the instance that will hold the slot.
            EObject stereotypeInstance = (EObject) element.eGet(TwcConstants.Element$appliedStereotypeInstance);

            if (StereotypeUtil.hasStereotype(element, stereotypeQName) == null) {
                stereotypeInstance = ElementUtil.setStereotype(adapter, element, stereotypeQName);
            }

            // The slot is addressed by the property's qualified name, and value is stored in it as
            // an element value.
            EObject slot = ElementUtil.addSlot(adapter, stereotypeInstance, element, (String) property.eGet(M2Element.NamedElement$qualifiedName));
            ElementUtil.addSlotElementValue(adapter, slot, value);
        } else if (twc21) {
            // Tagged-value form: the stereotype is applied and the value is stored in the tag for
            // the property.
            StereotypeUtil.addStereotype(adapter, element, stereotypeQName);
            ElementUtil.addTagValue(adapter, element, property, value);
        }
    }
}
