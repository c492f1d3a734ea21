/*
 * Tests how TwcAdapter handles dependencies: it mirrors SysML requirement relations into
 * AbstractRequirement tagged values on the related elements. It also checks single-valued client
 * and supplier access, and grouping parallel dependencies into MultipleDependencies elements by
 * client, supplier and configured stereotypes. Each test builds its own model with open() from
 * compact dependency specs and opens it as a separate project. The tests then read the mirrored
 * values back with tag().
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.el;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;
import static standin.twc.ModelBuilder.generalize;
import static standin.twc.ModelBuilder.stereotype;

import com.tallezo.maplembse.common.models.twc.MultipleDependencies;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.ModelBuilder;

/** J15 dependencies and SysML requirement relations, J16 multiple dependencies (tagged-value metamodel). */
class DependencyJobsTest {

    private static final String REQ = "SysML::Requirements::";
    /**
     * Qualified names of the relation stereotypes that can be configured for grouping parallel
     * dependencies.
     */
    private static final String SATISFY = REQ + "Satisfy", VERIFY = REQ + "Verify", REFINE = REQ + "Refine";
    private static final TwcPackage T = TwcPackage.eINSTANCE;

    /**
     * Package P with blocks B, C and requirements R, R2, and the dependencies given as "name stereotype
     * client supplier" ("-" for none); the requirement properties only when asked for.
     */
    private static TwcAdapter open(String project, boolean properties, String... dependencies) throws Exception {
        EObject m = ModelBuilder.model(TwcTestSupport.NS_URI_2021, project);
        EObject requirement = stereotype(m, REQ + "Requirement");
        // Requirement specializes AbstractRequirement; only with properties true does
        // AbstractRequirement own the six tag properties that mirroring writes into.
        generalize(requirement, properties ? stereotype(m, REQ + "AbstractRequirement", "SatisfiedBy", "VerifiedBy",
                "RefinedBy", "Derived", "DerivedFrom", "TracedTo") : stereotype(m, REQ + "AbstractRequirement"));
        // These stereotypes are created up front so that the dependency loop can look them up by
        // name.
        for (String s : new String[] {"Satisfy", "Verify", "Refine", "DeriveReqt", "Trace"}) {
            stereotype(m, REQ + s);
        }
        EObject p = create(m, "packagedElement", "Package", "P");
        // Names starting with "R" become requirements, the others blocks.
        for (String n : new String[] {"B", "C", "R", "R2"}) {
            applyStereotype(create(p, "packagedElement", "Class", n),
                    n.startsWith("R") ? requirement : stereotype(m, "SysML::Blocks::Block"));
        }
        for (String d : dependencies) {
            // For "s1 Satisfy - R", w[0] = "s1" is the name, w[1] = "Satisfy" the stereotype, w[2]
            // = "-" means no client, and w[3] = "R" is the supplier.
            String[] w = d.split(" ");
            EObject dep = create(p, "packagedElement", "Dependency", w[0]);
            if (!"-".equals(w[1])) {
                applyStereotype(dep, find(m, REQ + w[1]));
            }
            // With i = 2 the element is added as client, with i = 3 as supplier.
            for (int i = 2; i < 4; i++) {
                if (!"-".equals(w[i])) {
                    add(dep, i == 2 ? "client" : "supplier", find(p, "P::" + w[i]));
                }
            }
        }
        return TwcTestSupport.open(TwcTestSupport.NS_URI_2021, project, List.of(m));
    }

    /** The values of the element's tagged value of that AbstractRequirement property (empty when none). */
    private static List<EObject> tag(EObject element, String property) {
        // Finds the tagged value by the qualified name of its tag definition and returns the
        // values of the first match.
        for (EObject t : Util.getEList(element, TwcConstants.Element$taggedValue)) {
            EObject definition = (EObject) t.eGet(TwcConstants.TaggedValue$tagDefinition);
            if ((REQ + "AbstractRequirement::" + property).equals(definition.eGet(M2Element.NamedElement$qualifiedName))) {
                return Util.getEList(t, TwcConstants.ElementTaggedValue$value);
            }
        }
        return List.of();
    }

    @Test
    void requirementRelationsAreMirroredIntoTaggedValuesAndDeletingTheDependencyCleansThem() throws Exception {
        TwcAdapter a = open("Relations", true, "s1 Satisfy - R", "s2 Satisfy - R", "d DeriveReqt R2 -", "t Trace - R");
        EObject b = el(a, "B"), c = el(a, "C"), r = el(a, "R"), r2 = el(a, "R2"), s1 = el(a, "s1"), s2 = el(a, "s2");

        // s1 and s2 are both Satisfy with supplier R, so adding their clients builds up R's
        // SatisfiedBy as b then c.
        a.add(s1, M2Element.Dependency$client, b, -1);
        a.add(s2, M2Element.Dependency$client, c, -1);
        assertEquals(List.of(b, c), tag(r, "SatisfiedBy"));
        assertEquals(List.of(b), s1.eGet(M2Element.Dependency$client));
        // The single-valued client and supplier features give the one element in each list.
        assertSame(b, a.get(s1, T.getTwcClass_Client()));
        assertSame(r, a.get(s1, T.getTwcClass_Supplier()));
        // R's first tagged value is SatisfiedBy; its FeatureName is the tag property's qualified
        // name.
        EObject satisfiedBy = Util.getEList(r, TwcConstants.Element$taggedValue).get(0);
        assertEquals(REQ + "AbstractRequirement::SatisfiedBy", a.get(satisfiedBy, T.getTwcClass_FeatureName()));

        // DeriveReqt mirrors on both ends; Trace needs a requirement as client, so a block gets nothing
        a.add(el(a, "d"), M2Element.Dependency$supplier, r, -1);
        assertEquals(List.of(r2), tag(r, "Derived"));
        assertEquals(List.of(r), tag(r2, "DerivedFrom"));
        // The client is still added; only the mirroring is skipped.
        a.add(el(a, "t"), M2Element.Dependency$client, b, -1);
        assertEquals(List.of(b), el(a, "t").eGet(M2Element.Dependency$client));
        assertEquals(List.of(), tag(b, "TracedTo"));

        // Deleting a dependency removes its client from the mirrored values; once all are gone, no
        // tagged values are left.
        a.delete(s1);
        assertEquals(List.of(c), tag(r, "SatisfiedBy"));
        a.delete(s2);
        a.delete(el(a, "d"));
        assertEquals(List.of(), Util.getEList(r, TwcConstants.Element$taggedValue));
        assertEquals(List.of(), Util.getEList(r2, TwcConstants.Element$taggedValue));
        // Of the deleted dependencies s1, s2 and d, none is left in P; the unmirrored t is kept.
        assertEquals(List.of("B", "C", "R", "R2", "t"), Util.getEList(el(a, "B").eContainer(), M2Element.Package$packagedElement)
                .stream().map(e -> e.eGet(M2Element.NamedElement$name)).toList());
    }

    @Test
    void singleValuedEndsAreNotMirroredAndMissingRequirementPropertiesStopTheAdd() throws Exception {
        TwcAdapter a = open("Ends", true, "s Satisfy B R");
        EObject s = el(a, "s"), c = el(a, "C"), r2 = el(a, "R2");
        // Single-valued writes replace the client and supplier lists but do not mirror, so R2 gets
        // no SatisfiedBy.
        a.set(s, T.getTwcClass_Client(), c);
        a.set(s, T.getTwcClass_Supplier(), r2);
        assertEquals(List.of(c), s.eGet(M2Element.Dependency$client));
        assertEquals(List.of(r2), s.eGet(M2Element.Dependency$supplier));
        assertEquals(List.of(), tag(r2, "SatisfiedBy"));
        // A dependency cannot have its client cleared to null.
        assertThrows(MPInvalidException.class, () -> a.set(s, T.getTwcClass_Client(), null));
        // the modifier's MPInvalidException, retried by the adapter's get
        MPDisconnectionException e = assertThrows(MPDisconnectionException.class, () -> a.get(c, T.getTwcClass_Client()));
        assertTrue(e.getMessage().startsWith("Invalid for"));

        TwcAdapter bare = open("EndsWithoutProperties", false, "s Satisfy - R", "plain - - R");
        // Without the tag properties, a stereotyped dependency refuses the add and keeps no
        // client, while the unstereotyped "plain" still accepts one.
        assertThrows(MPIllegalStateException.class, () -> bare.add(el(bare, "s"), M2Element.Dependency$client, el(bare, "B"), -1));
        assertEquals(List.of(), el(bare, "s").eGet(M2Element.Dependency$client));
        bare.add(el(bare, "plain"), M2Element.Dependency$client, el(bare, "B"), -1);
        assertEquals(List.of(el(bare, "B")), el(bare, "plain").eGet(M2Element.Dependency$client));
    }

    @Test
    void parallelDependenciesAreGroupedByClientSupplierAndConfiguredStereotypes() throws Exception {
        // With Satisfy and Verify configured, (B, R) groups d1 and d2 and (B, R2) groups d3; d4
        // has no configured stereotype, so there are two groups.
        TwcAdapter a = open("Groups", true, "d1 Satisfy B R", "d2 Verify B R", "d3 Satisfy B R2", "d4 - B R2");
        // The grouping parameter is set before the first read of the groups.
        a.setParameter(T.getTwcClass_MultipleDependencies(), List.of(SATISFY, VERIFY));
        EObject p = el(a, "B").eContainer(), b = el(a, "B"), r = el(a, "R"), d1 = el(a, "d1"), d2 = el(a, "d2");

        List<?> groups = (List<?>) a.get(p, T.getTwcClass_MultipleDependencies());
        assertEquals(2, groups.size());
        MultipleDependencies md = (MultipleDependencies) groups.stream()
                .filter(g -> ((MultipleDependencies) g).getSupplier() == r).findFirst().get();
        assertSame(b, md.getClient());
        assertSame(p, md.eContainer());
        assertEquals(List.of(d1, d2), md.getDependencies());
        // The order of groups is not asserted, so the other group is found as the index 1 -
        // indexOf(md).
        assertEquals(List.of(el(a, "d3")), ((MultipleDependencies) groups.get(1 - groups.indexOf(md))).getDependencies());
        assertEquals(List.of(SATISFY, VERIFY), a.get(md, T.getMultipleDependencies_MultipleDepStereotype()));
        // a package without dependencies has no groups, whatever was read before
        EObject q = a.instantiate(M2Element.Package, Map.of());
        a.add(p.eContainer(), M2Element.Package$packagedElement, q, -1);
        assertEquals(List.of(), a.get(q, T.getTwcClass_MultipleDependencies()));

        // Narrowing the group's stereotypes to Satisfy deletes the Verify dependency d2 from P.
        a.set(md, T.getMultipleDependencies_MultipleDepStereotype(), List.of(SATISFY));
        assertFalse(Util.getEList(p, M2Element.Package$packagedElement).contains(d2));
        assertEquals(List.of(SATISFY), a.get(md, T.getMultipleDependencies_MultipleDepStereotype()));
        // Adding Verify back makes a new Verify dependency in P, and this one is mirrored into R's
        // VerifiedBy.
        a.set(md, T.getMultipleDependencies_MultipleDepStereotype(), List.of(SATISFY, VERIFY));
        EObject verify = md.getDependencies().get(1);
        assertSame(p, verify.eContainer());
        assertEquals(VERIFY, StereotypeUtil.getStereotypeNames(verify));
        assertEquals(List.of(b), tag(r, "VerifiedBy"));

        // an unconfigured stereotype: the message box is answered, nothing changes
        AtomicBoolean answered = TwcTestSupport.onDialog(TwcTestSupport::closeShells);
        MPInvalidException refused = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(MPInvalidException.class,
                () -> a.set(md, T.getMultipleDependencies_MultipleDepStereotype(), List.of(SATISFY, REFINE))));
        assertTrue(answered.get());
        assertEquals("cannot find the Stereotype " + REFINE, refused.getMessage());
        assertEquals(List.of(d1, verify), md.getDependencies());
        assertThrows(MPDisconnectionException.class, () -> a.get(b, T.getTwcClass_MultipleDependencies()));

        // one dependency edited as the ';'-joined stereotypes of it and its sisters: raw writes, no mirroring
        assertEquals(SATISFY + ";" + VERIFY, a.get(d1, T.getTwcClass_MultipleObjects()));
        // Adding Refine through this string makes a dependency from B to R in P, but RefinedBy
        // stays empty.
        a.set(d1, T.getTwcClass_MultipleObjects(), SATISFY + ";" + VERIFY + ";" + REFINE);
        EObject refine = Util.getEList(b, M2Element.NamedElement$clientDependency).stream()
                .filter(d -> REFINE.equals(StereotypeUtil.getStereotypeNames(d))).findFirst().get();
        assertSame(p, refine.eContainer());
        assertEquals(List.of(r), refine.eGet(M2Element.Dependency$supplier));
        assertEquals(List.of(), tag(r, "RefinedBy"));
        // Dropping Satisfy from the string deletes d1 itself.
        a.set(d1, T.getTwcClass_MultipleObjects(), VERIFY + ";" + REFINE);
        assertFalse(Util.getEList(p, M2Element.Package$packagedElement).contains(d1));
        // a sister whose stereotypes were applied out of sorted order is removed too
        EObject d4 = el(a, "d4");
        // d4 shares client B and supplier R2 with d3 and is given Verify and Satisfy in reverse
        // order before d3 is narrowed to Satisfy.
        a.set(d4, T.getTwcClass_StereotypeNames(), VERIFY + "," + SATISFY);
        a.set(el(a, "d3"), T.getTwcClass_MultipleObjects(), SATISFY);
        assertFalse(Util.getEList(p, M2Element.Package$packagedElement).contains(d4));
    }
}
