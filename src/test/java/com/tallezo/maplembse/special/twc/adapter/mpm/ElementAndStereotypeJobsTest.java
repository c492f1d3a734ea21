/*
 * Checks how the adapter reads and writes element identity, stereotype names and tag feature names
 * under the 2021 metamodel, where stereotypes sit in appliedStereotype and tags are tagged values.
 * Each test first calls load: it builds the demo project roots, lets a lambda add elements to the
 * model root, opens the adapter on them and keeps the loaded model. After that, find resolves
 * qualified names in that model. The tests compare adapter.get, set and instantiate results with
 * the raw eGet values of the same objects.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.twc.ModelBuilder.create;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.DemoProject;
import standin.twc.ModelBuilder;

/** J1 and J2 under the …/UML/2.5.1.1 metamodel: stereotypes in appliedStereotype, tags as tagged values. */
class ElementAndStereotypeJobsTest {

    /**
     * Shorthand for the package whose getTwcClass_ accessors return the derived features that the
     * adapter computes.
     */
    private static final TwcPackage T = TwcPackage.eINSTANCE;
    private static final String BLOCK = "SysML::Blocks::Block";
    private static final String CONSTRAINT_BLOCK = "SysML::ConstraintBlocks::ConstraintBlock";
    /**
     * A tag made for "Text" on the Requirement stereotype reads back with this name, which is
     * qualified by AbstractRequirement rather than Requirement.
     */
    private static final String TEXT = "SysML::Requirements::AbstractRequirement::Text";

    /**
     * Set by load, so every test calls load before it uses either field.
     */
    private TwcAdapter adapter;
    private EObject model;

    /** Puts the demo model with the profiles, plus what build adds to it, on the server and loads it. */
    private void load(String project, Consumer<EObject> build) throws Exception {
        // The demo project already holds the profiles whose stereotypes and properties the tests
        // look up by qualified name.
        List<EObject> roots = DemoProject.build(TwcTestSupport.NS_URI_2021);
        // The lambda runs before open, so the elements it adds are part of the project the adapter
        // loads.
        build.accept(roots.get(0));
        adapter = TwcTestSupport.open(TwcTestSupport.NS_URI_2021, project, roots);
        // find searches this loaded model, so the objects it returns are the ones the adapter
        // operates on.
        model = ((TwcResource) adapter.getResource()).getModel();
    }

    private EObject find(String qualifiedName) {
        return ModelBuilder.find(model, qualifiedName);
    }

    @Test
    void elementTypeIdNameAndQualifiedName() throws Exception {
        // Builds P holding Car, which owns one unnamed Comment, and Wheel, a second element used
        // to check that IDs differ.
        load("Names", m -> {
            EObject p = create(m, "packagedElement", "Package", "P");
            create(create(p, "packagedElement", "Class", "Car"), "ownedComment", "Comment");
            create(p, "packagedElement", "Class", "Wheel");
        });
        EObject car = find("P::Car");
        // The comment is Car's only content, so it is the first entry of eContents.
        EObject comment = car.eContents().get(0);

        assertEquals("Class", adapter.get(car, T.getTwcClass_ElementType()));
        assertEquals("Comment", adapter.get(comment, T.getTwcClass_ElementType()));
        assertEquals("Car", adapter.get(car, MSEPackage.eINSTANCE.getInternalClass_ElementName()));
        assertEquals("P::Car", adapter.get(car, MSEPackage.eINSTANCE.getInternalClass_ElementQualifiedName()));
        // An element without a name reads back as an empty string, not null.
        assertEquals("", adapter.get(comment, MSEPackage.eINSTANCE.getInternalClass_ElementName()));

        // The ID read through the adapter is the raw ModelObject ID, and it differs between Car
        // and Wheel.
        Object id = adapter.get(car, TwcConstants.ModelObject$ID);
        assertEquals(car.eGet(TwcConstants.ModelObject$ID), id);
        assertNotEquals(id, adapter.get(find("P::Wheel"), TwcConstants.ModelObject$ID));
        // Writing the ID is refused with MPAccessException, and the next assertion checks that the
        // failed set left the stored ID unchanged.
        assertThrows(MPAccessException.class, () -> adapter.set(car, TwcConstants.ModelObject$ID, "x"));
        assertEquals(id, car.eGet(TwcConstants.ModelObject$ID));
    }

    @Test
    void stereotypeNamesAreAddedThroughAppliedStereotype() throws Exception {
        load("Stereotypes", m -> create(create(m, "packagedElement", "Package", "P"), "packagedElement", "Class", "B"));
        EObject b = find("P::B");
        // With no stereotype applied, the names read as an empty string and the metaclass name
        // reads as the literal VoidMetaClass.
        assertEquals("", adapter.get(b, T.getTwcClass_StereotypeNames()));
        assertEquals("VoidMetaClass", adapter.get(b, T.getTwcClass_MetaclassName()));

        // The value is one comma-separated string with no spaces, and each name is resolved to the
        // resource's stereotype of that name.
        adapter.set(b, T.getTwcClass_StereotypeNames(), BLOCK + "," + CONSTRAINT_BLOCK);

        TwcResource r = (TwcResource) adapter.getResource();
        // The applied stereotypes keep the order of the names, so the string round-trips
        // unchanged.
        assertEquals(List.of(r.getStereotype(BLOCK), r.getStereotype(CONSTRAINT_BLOCK)), b.eGet(TwcConstants.Element$appliedStereotype));
        assertEquals(BLOCK + "," + CONSTRAINT_BLOCK, adapter.get(b, T.getTwcClass_StereotypeNames()));
        assertEquals(BLOCK + "," + CONSTRAINT_BLOCK, adapter.get(b, T.getTwcClass_Unofficial_metaclassNames()));
        // With Block and ConstraintBlock applied, the metaclass name is Block, the first of the
        // two.
        assertEquals(BLOCK, adapter.get(b, T.getTwcClass_MetaclassName()));

        // names are only added; unknown names and names with a blank are skipped; the metaclass name is read-only
        for (String names : new String[] {"", "Foo::Bar", " " + BLOCK}) {
            // Per the assertion below, none of these three values changes the list: empty, unknown
            // and blank-prefixed names all leave it as it was.
            adapter.set(b, T.getTwcClass_StereotypeNames(), names);
        }
        adapter.set(b, T.getTwcClass_MetaclassName(), CONSTRAINT_BLOCK);
        assertEquals(BLOCK + "," + CONSTRAINT_BLOCK, adapter.get(b, T.getTwcClass_StereotypeNames()));

        // The metaclass name is refused by set but is honoured in the instantiate map, which
        // applies that stereotype to the new class.
        EObject c = adapter.instantiate(M2Element.Class, Map.of(T.getTwcClass_MetaclassName(), CONSTRAINT_BLOCK));
        assertEquals(List.of(r.getStereotype(CONSTRAINT_BLOCK)), c.eGet(TwcConstants.Element$appliedStereotype));
    }

    @Test
    void featureNameOfATaggedValue() throws Exception {
        load("Tags", m -> {
            EObject req = ModelBuilder.find(m, "SysML::Requirements::Requirement");
            // Creates class R with a tagged value for the Text property of the Requirement
            // stereotype.
            ModelBuilder.tag(create(m, "packagedElement", "Class", "R"), req, "Text");
        });
        EObject r = find("R");
        // R's first tagged value is the one made by tag above.
        EObject tv = (EObject) ((List<?>) r.eGet(TwcConstants.Element$taggedValue)).get(0);

        assertEquals(TEXT, adapter.get(tv, T.getTwcClass_FeatureName()));
        // An element that is not a tagged value yields null, unlike the empty string returned for
        // a missing element name.
        assertNull(adapter.get(r, T.getTwcClass_FeatureName()));

        EObject id = ((TwcResource) adapter.getResource()).getProperty("SysML::Requirements::AbstractRequirement::Id");
        // At creation the feature name is resolved to the same property object: it becomes the
        // tagDefinition of a tagged value and the definingFeature of a slot.
        EObject tv2 = adapter.instantiate(TwcConstants.ElementTaggedValue, Map.of(T.getTwcClass_FeatureName(), "SysML::Requirements::AbstractRequirement::Id"));
        assertSame(id, tv2.eGet(TwcConstants.TaggedValue$tagDefinition));
        EObject slot = adapter.instantiate(TwcConstants.Slot, Map.of(T.getTwcClass_FeatureName(), "SysML::Requirements::AbstractRequirement::Id"));
        assertSame(id, slot.eGet(TwcConstants.Slot$definingFeature));
        // Setting the feature name on an existing tagged value leaves its definition as it was, so
        // the name only takes effect at instantiate.
        adapter.set(tv, T.getTwcClass_FeatureName(), "SysML::Requirements::AbstractRequirement::Id");
        assertEquals(TEXT, adapter.get(tv, T.getTwcClass_FeatureName()));
        // A name that matches no property makes instantiate fail with MPInvalidException.
        assertThrows(MPInvalidException.class,
                () -> adapter.instantiate(TwcConstants.ElementTaggedValue, Map.of(T.getTwcClass_FeatureName(), "No::Such")));
    }
}
