/*
 * Tests that, under the NS_URI_19 metamodel, TwcAdapter keeps stereotypes as the classifiers of an
 * element's applied stereotype instance and tags as that instance's slots. It covers reading and
 * writing stereotype names and metaclass names, and relaying later classifier changes as
 * stereotype-name notifications. It also covers feature names for slots and creating slots from a
 * feature name.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.twc.ModelBuilder.create;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.DemoProject;
import standin.twc.ModelBuilder;

/** J2 under the …/UML/2.5.1 metamodel: stereotypes as classifiers of appliedStereotypeInstance, tags as its slots. */
class ElementAndStereotypeJobs19Test {

    private static final TwcPackage T = TwcPackage.eINSTANCE;
    private static final String BLOCK = "SysML::Blocks::Block";
    private static final String CONSTRAINT_BLOCK = "SysML::ConstraintBlocks::ConstraintBlock";
    private static final String REQ = "SysML::Requirements::";

    @Test
    void stereotypesTagsAndFeatureNamesThroughTheStereotypeInstance() throws Exception {
        List<EObject> roots = DemoProject.build(TwcTestSupport.NS_URI_19);
        EObject p = create(roots.get(0), "packagedElement", "Package", "P");
        create(p, "packagedElement", "Class", "B");
        create(p, "packagedElement", "Class", "C");
        create(p, "packagedElement", "InstanceSpecification", "i");
        // R is a requirement whose Text tag holds "fast", which gives it a slot to read later.
        ModelBuilder.tag(create(p, "packagedElement", "Class", "R"), ModelBuilder.find(roots.get(0), REQ + "Requirement"), "Text", "fast");
        TwcAdapter adapter = TwcTestSupport.open(TwcTestSupport.NS_URI_19, "Stereotypes19", roots);
        TwcResource r = (TwcResource) adapter.getResource();
        EObject b = ModelBuilder.find(r.getModel(), "P::B");
        EObject c = ModelBuilder.find(r.getModel(), "P::C");
        EObject i = ModelBuilder.find(r.getModel(), "P::i");
        EObject req = ModelBuilder.find(r.getModel(), "P::R");

        // This metamodel has no appliedStereotype feature, so the constant is null.
        assertNull(TwcConstants.Element$appliedStereotype);
        // With no stereotype, the names read as empty and the metaclass as "VoidMetaClass".
        assertEquals("", adapter.get(b, T.getTwcClass_StereotypeNames()));
        assertEquals("VoidMetaClass", adapter.get(b, T.getTwcClass_MetaclassName()));

        // The comma-separated names become the instance's classifiers in the order given; after
        // that, the metaclass name reads as Block.
        adapter.set(b, T.getTwcClass_StereotypeNames(), BLOCK + "," + CONSTRAINT_BLOCK);
        EObject instance = (EObject) b.eGet(TwcConstants.Element$appliedStereotypeInstance);
        assertEquals(List.of(r.getStereotype(BLOCK), r.getStereotype(CONSTRAINT_BLOCK)), instance.eGet(TwcConstants.InstanceSpecification$classifier));
        assertEquals(BLOCK + "," + CONSTRAINT_BLOCK, adapter.get(b, T.getTwcClass_StereotypeNames()));
        assertEquals(BLOCK, adapter.get(b, T.getTwcClass_MetaclassName()));

        // later classifier changes of the instance are relayed as the owner's stereotype names
        List<Notification> sent = TwcTestSupport.record(b, T.getTwcClass_StereotypeNames());
        // Adding a classifier directly to the instance sends exactly one notification, carrying
        // the owner's full comma-separated list.
        adapter.doAdd(instance, TwcConstants.InstanceSpecification$classifier, r.getStereotype(REQ + "Requirement"));
        assertEquals(1, sent.size());
        assertEquals(BLOCK + "," + CONSTRAINT_BLOCK + "," + REQ + "Requirement", sent.get(0).getNewValue());

        // an instance specification of the model gets a stereotype instance of its own
        adapter.set(i, T.getTwcClass_StereotypeNames(), BLOCK);
        assertEquals(BLOCK, adapter.get(i, T.getTwcClass_StereotypeNames()));
        // The stereotype goes to a separate instance, so the model's own instance specification
        // keeps no classifiers.
        assertEquals(List.of(), i.eGet(TwcConstants.InstanceSpecification$classifier));

        // an unknown name applies nothing, but the instance is made all the same
        adapter.set(c, T.getTwcClass_StereotypeNames(), "Foo::Bar");
        // An unknown name applies nothing, but the stereotype instance is still created.
        assertNotNull(c.eGet(TwcConstants.Element$appliedStereotypeInstance));
        assertEquals("", adapter.get(c, T.getTwcClass_StereotypeNames()));

        EObject slot = (EObject) ((List<?>) ((EObject) req.eGet(TwcConstants.Element$appliedStereotypeInstance))
                .eGet(TwcConstants.InstanceSpecification$slot)).get(0);
        // A slot's feature name is its tag property's qualified name; the element that owns the
        // instance has none.
        assertEquals(REQ + "AbstractRequirement::Text", adapter.get(slot, T.getTwcClass_FeatureName()));
        assertNull(adapter.get(req, T.getTwcClass_FeatureName()));
        // Creating a slot from a feature name resolves its defining feature; an unknown name is
        // refused.
        EObject s2 = adapter.instantiate(TwcConstants.Slot, Map.of(T.getTwcClass_FeatureName(), REQ + "AbstractRequirement::Id"));
        assertSame(r.getProperty(REQ + "AbstractRequirement::Id"), s2.eGet(TwcConstants.Slot$definingFeature));
        assertThrows(MPInvalidException.class, () -> adapter.instantiate(TwcConstants.Slot, Map.of(T.getTwcClass_FeatureName(), "No::Such")));
    }
}
