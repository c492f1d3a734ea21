/*
 * Checks feature impacts, feature names and the mirroring of Satisfy under the metamodel that
 * applies stereotypes through an instance specification, where each tag value is a slot of that
 * instance. open builds the same fixture for each project name and returns an opened adapter. slot
 * and values read those raw slots so tests can compare them with what the adapter reports. The
 * first test links, unlinks and deletes feature impacts and checks the rejected cases; the second
 * checks that a Satisfy client appears in the requirement's SatisfiedBy slot until the dependency
 * is deleted.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.el;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;
import static standin.twc.ModelBuilder.generalize;
import static standin.twc.ModelBuilder.stereotype;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.ModelBuilder;

/**
 * J17 MBPLE feature impact and feature name, and J15's requirement relations, on the metamodel whose
 * stereotypes are applied through an instance specification (tag values are its slots).
 */
class FeatureImpactJobsTest {

    private static final TwcPackage T = TwcPackage.eINSTANCE;
    private static final String IMPACTED = "MBPLE Profile::FeatureImpact::impactedVariationPoints";
    private static final String IMPACTS = "MBPLE Profile::VariationPoint::featureImpacts";
    /**
     * Declared on AbstractRequirement, which Requirement specializes, so requirement R gets a slot
     * for it.
     */
    private static final String SATISFIED_BY = "SysML::Requirements::AbstractRequirement::SatisfiedBy";

    /**
     * P holds block Car owning constraints k «InvisibleStereotype» and k2, block B, requirement R,
     * dependency s «Satisfy» with supplier R; the MBPLE and requirement profiles.
     */
    private static TwcAdapter open(String project) throws Exception {
        // Uses the NS_URI_19 metamodel, in contrast to the 2021 test of the same jobs.
        EObject m = ModelBuilder.model(TwcTestSupport.NS_URI_19, project);
        stereotype(m, "MBPLE Profile::FeatureImpact", "impactedVariationPoints");
        generalize(stereotype(m, "MBPLE Profile::ExistenceVariationPoint"), stereotype(m, "MBPLE Profile::VariationPoint", "featureImpacts"));
        EObject requirement = stereotype(m, "SysML::Requirements::Requirement");
        generalize(requirement, stereotype(m, "SysML::Requirements::AbstractRequirement", "SatisfiedBy"));
        EObject p = create(m, "packagedElement", "Package", "P");
        EObject car = create(p, "packagedElement", "Class", "Car");
        applyStereotype(create(car, "ownedRule", "Constraint", "k"), stereotype(m, "UML Standard Profile::MagicDraw Profile::InvisibleStereotype"));
        create(car, "ownedRule", "Constraint", "k2");
        create(p, "packagedElement", "Class", "B");
        applyStereotype(create(p, "packagedElement", "Class", "R"), requirement);
        EObject s = create(p, "packagedElement", "Dependency", "s");
        applyStereotype(s, stereotype(m, "SysML::Requirements::Satisfy"));
        // s already has R as supplier when the adapter loads the project, so the Satisfy test only
        // has to add a client.
        add(s, "supplier", find(p, "P::R"));
        return TwcTestSupport.open(TwcTestSupport.NS_URI_19, project, List.of(m));
    }

    /** The slot of the element's stereotype instance defined by the property of that name, or null. */
    private static EObject slot(EObject element, String property) {
        // The instance specification that carries the element's stereotypes; its slots hold the
        // tag values.
        EObject instance = (EObject) element.eGet(TwcConstants.Element$appliedStereotypeInstance);
        for (EObject s : Util.getEList(instance, TwcConstants.InstanceSpecification$slot)) {
            // Matches on the qualified name of the slot's defining feature and returns the first
            // match.
            if (property.equals(((EObject) s.eGet(TwcConstants.Slot$definingFeature)).eGet(M2Element.NamedElement$qualifiedName))) {
                return s;
            }
        }
        return null;
    }

    /** The elements of the ElementValues of that slot (empty when there is no slot). */
    private static List<Object> values(EObject element, String property) {
        // Each slot value is an ElementValue, and its element is the linked model element.
        return Util.getEList(slot(element, property), TwcConstants.Slot$value).stream()
                .map(v -> v.eGet(TwcConstants.ElementValue$element)).toList();
    }

    @Test
    void aFeatureImpactLinksConstraintAndDependencyBothWaysAndRemovingOrDeletingUnlinksThem() throws Exception {
        TwcAdapter a = open("Impacts");
        EObject k = el(a, "Car::k"), car = el(a, "Car");
        EObject dep1 = a.instantiate(M2Element.Dependency, Map.of());
        EObject dep2 = a.instantiate(M2Element.Dependency, Map.of());

        a.add(k, T.getTwcClass_FeatureImpact(), dep1, -1);
        a.add(k, T.getTwcClass_FeatureImpact(), dep2, -1);
        // The adapter places the new dependency in Car's container, package P.
        assertSame(car.eContainer(), dep1.eContainer());
        // The constraint becomes the dependency's client.
        assertEquals(List.of(k), dep1.eGet(M2Element.Dependency$client));
        assertEquals("MBPLE Profile::FeatureImpact", StereotypeUtil.getStereotypeNames(dep1));
        // endsWith is used because k's names begin with the InvisibleStereotype it already had.
        assertTrue(StereotypeUtil.getStereotypeNames(k).endsWith(",MBPLE Profile::ExistenceVariationPoint"));
        assertEquals(List.of(k), values(dep1, IMPACTED));
        assertEquals(List.of(dep1, dep2), values(k, IMPACTS));
        assertEquals(List.of(dep1, dep2), a.get(k, T.getTwcClass_FeatureImpact()));

        // feature name: the qualified name of a slot's defining feature, set by name at creation
        assertEquals(IMPACTS, a.get(slot(k, IMPACTS), T.getTwcClass_FeatureName()));
        // An element that is not a slot yields null.
        assertNull(a.get(k, T.getTwcClass_FeatureName()));
        // Creating a slot by feature name resolves it to the same property object that defines
        // dep1's impactedVariationPoints slot.
        EObject made = a.instantiate(TwcConstants.Slot, Map.of(T.getTwcClass_FeatureName(), IMPACTED));
        assertSame(slot(dep1, IMPACTED).eGet(TwcConstants.Slot$definingFeature), made.eGet(TwcConstants.Slot$definingFeature));
        assertThrows(MPInvalidException.class, () -> a.instantiate(TwcConstants.Slot, Map.of(T.getTwcClass_FeatureName(), "No::Such")));

        // Removing clears both slots, but dep1 keeps k as its client; only the tag links go.
        a.remove(dep1, T.getTwcClass_FeatureImpact(), k);
        assertEquals(List.of(), values(dep1, IMPACTED));
        assertEquals(List.of(dep2), values(k, IMPACTS));
        assertEquals(List.of(k), dep1.eGet(M2Element.Dependency$client));
        // deleting a feature impact (with its feature as supplier) unlinks it from the constraint
        a.add(dep2, M2Element.Dependency$supplier, car, -1);
        a.delete(dep2);
        // After the delete k's slot is empty, yet the get below still returns dep1, whose client
        // is still k, even though k's slot no longer lists it.
        assertEquals(List.of(), values(k, IMPACTS));
        assertEquals(List.of(dep1), a.get(k, T.getTwcClass_FeatureImpact()));

        EObject dep3 = a.instantiate(M2Element.Dependency, Map.of());
        // k2 differs from k only in lacking InvisibleStereotype, and the add is rejected with a
        // message naming a missing stereotype.
        MPInvalidException e = assertThrows(MPInvalidException.class, () -> a.add(el(a, "Car::k2"), T.getTwcClass_FeatureImpact(), dep3, -1));
        assertTrue(e.getMessage().contains("is missing the stereotype"));
        // Car is a class, not a dependency, so it is refused as the value.
        e = assertThrows(MPInvalidException.class, () -> a.add(k, T.getTwcClass_FeatureImpact(), car, -1));
        assertEquals("value is not the right type expect the dependency", e.getMessage());
        // The failed add did not place dep3 in any package.
        assertNull(dep3.eContainer());
        // Reading feature impacts of Car, which is not a constraint, surfaces as
        // MPDisconnectionException.
        assertThrows(MPDisconnectionException.class, () -> a.get(car, T.getTwcClass_FeatureImpact()));
    }

    @Test
    void aSatisfyIsMirroredAsAnElementValueSlotThatDeletingTheDependencyRemoves() throws Exception {
        TwcAdapter a = open("Slots");
        EObject b = el(a, "B"), r = el(a, "R"), s = el(a, "s");
        // Adding B as client of the Satisfy s, whose supplier is R, puts B into R's SatisfiedBy
        // slot.
        a.add(s, M2Element.Dependency$client, b, -1);
        assertEquals(List.of(b), values(r, SATISFIED_BY));
        assertEquals(List.of(b), s.eGet(M2Element.Dependency$client));

        a.delete(s);
        // Deleting the Satisfy removes the slot itself, not just its values.
        assertNull(slot(r, SATISFIED_BY));
        assertNull(s.eContainer());
    }
}
