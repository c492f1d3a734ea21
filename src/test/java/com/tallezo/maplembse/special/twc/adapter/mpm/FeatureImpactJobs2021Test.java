/*
 * Checks MBPLE feature impacts under the 2021 metamodel, where stereotypes are applied to the
 * element directly and tag values are tagged values. The test builds a model with the
 * FeatureImpact and VariationPoint stereotypes, a constraint k that already carries
 * InvisibleStereotype, and then opens the adapter. Adding dependencies as feature impacts of k
 * applies the stereotypes and fills both tags. Removing or deleting a dependency takes it out of
 * those tags again.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.el;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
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

import standin.twc.ModelBuilder;

/** J17 under the …/UML/2.5.1.1 metamodel: stereotypes applied to the element, tag values as tagged values. */
class FeatureImpactJobs2021Test {

    private static final TwcPackage T = TwcPackage.eINSTANCE;
    /**
     * The tag on the dependency side, which lists the constraints it impacts.
     */
    private static final String IMPACTED = "MBPLE Profile::FeatureImpact::impactedVariationPoints";
    /**
     * Declared on VariationPoint; the ExistenceVariationPoint applied to k inherits it through the
     * generalization built below.
     */
    private static final String IMPACTS = "MBPLE Profile::VariationPoint::featureImpacts";

    /** The values of the element's tagged value for the property of that name (empty when there is none). */
    private static List<EObject> values(EObject element, String property) {
        // getTagValue yields null when the element has no tagged value for the property, which is
        // mapped to an empty list so assertions can compare with List.of().
        EObject tag = ElementUtil.getTagValue(element, property);
        return tag == null ? List.of() : Util.getEList(tag, TwcConstants.ElementTaggedValue$value);
    }

    @Test
    void addingAppliesBothStereotypesAndRemovingOrDeletingEmptiesTheTags() throws Exception {
        EObject m = ModelBuilder.model(TwcTestSupport.NS_URI_2021, "Impacts2021");
        stereotype(m, "MBPLE Profile::FeatureImpact", "impactedVariationPoints");
        // generalize makes ExistenceVariationPoint a specialization of VariationPoint, so it gets
        // the featureImpacts property.
        generalize(stereotype(m, "MBPLE Profile::ExistenceVariationPoint"), stereotype(m, "MBPLE Profile::VariationPoint", "featureImpacts"));
        EObject car = create(create(m, "packagedElement", "Package", "P"), "packagedElement", "Class", "Car");
        // k starts with InvisibleStereotype, so the later names check shows that the new
        // stereotype is appended after it.
        applyStereotype(create(car, "ownedRule", "Constraint", "k"), stereotype(m, "UML Standard Profile::MagicDraw Profile::InvisibleStereotype"));
        TwcAdapter a = TwcTestSupport.open(TwcTestSupport.NS_URI_2021, "Impacts2021", List.of(m));
        EObject k = el(a, "Car::k");
        EObject dep1 = a.instantiate(M2Element.Dependency, Map.of());
        EObject dep2 = a.instantiate(M2Element.Dependency, Map.of());

        // Two adds on the same constraint: the names check below shows ExistenceVariationPoint
        // applied to k once, not once per add.
        a.add(k, T.getTwcClass_FeatureImpact(), dep1, -1);
        a.add(k, T.getTwcClass_FeatureImpact(), dep2, -1);
        assertEquals("MBPLE Profile::FeatureImpact", StereotypeUtil.getStereotypeNames(dep1));
        assertEquals("UML Standard Profile::MagicDraw Profile::InvisibleStereotype,MBPLE Profile::ExistenceVariationPoint",
                StereotypeUtil.getStereotypeNames(k));
        // The link is written both ways: dep1's tag holds k, and k's tag holds both dependencies
        // in the order they were added.
        assertEquals(List.of(k), values(dep1, IMPACTED));
        assertEquals(List.of(dep1, dep2), values(k, IMPACTS));

        // remove is called on the dependency with k as the value, the reverse of add, and clears
        // the link on both sides.
        a.remove(dep1, T.getTwcClass_FeatureImpact(), k);
        assertEquals(List.of(), values(dep1, IMPACTED));
        assertEquals(List.of(dep2), values(k, IMPACTS));
        // dep2 gets Car as supplier before the delete; deleting it empties k's tag and leaves dep2
        // without a container.
        a.add(dep2, M2Element.Dependency$supplier, car, -1);
        a.delete(dep2);
        assertEquals(List.of(), values(k, IMPACTS));
        assertNull(dep2.eContainer());
    }
}
