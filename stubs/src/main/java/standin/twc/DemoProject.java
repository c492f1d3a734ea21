/*
 * Stand-in for a TWC server project: the example's small demo project "Demo" in category "Systems",
 * with the profiles and stereotypes the adapter's jobs name and a few elements.
 */
package standin.twc;

import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.generalize;
import static standin.twc.ModelBuilder.stereotype;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public final class DemoProject {

    public static final String NAME = "Demo";
    public static final String CATEGORY = "Systems";

    private DemoProject() {
    }

    /**
     * The demo model for the metamodel of nsURI: a root Model holding the profiles (SysML, MD
     * Customization for SysML, UML Standard Profile, MBPLE Profile) and a package "Design" with two
     * blocks, a part property, a requirement and a comment for an attached file; then a Diagram
     * (a second root: no UML element owns diagrams in this metamodel).
     */
    public static List<EObject> build(String nsURI) {
        final EObject model = ModelBuilder.model(nsURI, NAME);
        final EObject block = stereotype(model, "SysML::Blocks::Block");
        stereotype(model, "SysML::Blocks::BindingConnector");
        generalize(stereotype(model, "SysML::Blocks::NestedConnectorEnd"), stereotype(model, "SysML::Blocks::ElementPropertyPath", "propertyPath"));
        stereotype(model, "SysML::ConstraintBlocks::ConstraintBlock");
        final String req = "SysML::Requirements::";
        final EObject abstractRequirement = stereotype(model, req + "AbstractRequirement",
                "Id", "Text", "SatisfiedBy", "VerifiedBy", "RefinedBy", "Derived", "DerivedFrom", "TracedTo");
        final EObject requirement = stereotype(model, req + "Requirement");
        generalize(requirement, abstractRequirement);
        for (String s : new String[] {"DeriveReqt", "Satisfy", "Verify", "Refine", "Trace"}) {
            stereotype(model, req + s);
        }
        final String md = "MD Customization for SysML::additional_stereotypes::";
        final EObject partProperty = stereotype(model, md + "PartProperty");
        for (String s : new String[] {"ValueProperty", "ReferenceProperty", "ConstraintParameter", "deprecated elements::ConstraintProperty"}) {
            stereotype(model, md + s);
        }
        final EObject attachedFile = stereotype(model, "UML Standard Profile::MagicDraw Profile::AttachedFile");
        stereotype(model, "UML Standard Profile::MagicDraw Profile::InvisibleStereotype");
        ModelBuilder.path(model, "UML Standard Profile::UML2 Metamodel::Element", "Class");
        stereotype(model, "MBPLE Profile::Feature");
        stereotype(model, "MBPLE Profile::FeatureImpact", "impactedVariationPoints");
        generalize(stereotype(model, "MBPLE Profile::ExistenceVariationPoint"), stereotype(model, "MBPLE Profile::VariationPoint", "featureImpacts"));

        final EObject design = create(model, "packagedElement", "Package", "Design");
        final EObject vehicle = create(design, "packagedElement", "Class", "Vehicle");
        final EObject engine = create(design, "packagedElement", "Class", "Engine");
        applyStereotype(vehicle, block);
        applyStereotype(engine, block);
        final EObject part = create(vehicle, "ownedAttribute", "Property", "engine");
        ModelBuilder.add(part, "type", engine);
        ModelBuilder.add(part, "aggregation", "composite");
        applyStereotype(part, partProperty);
        final EObject r1 = create(design, "packagedElement", "Class", "Vehicle Speed");
        applyStereotype(r1, requirement);
        applyStereotype(create(vehicle, "ownedComment", "Comment"), attachedFile);
        return List.of(model, EcoreUtil.create((EClass) model.eClass().getEPackage().getEClassifier("Diagram")));
    }

    /** Adds the demo project to the server (revision 1 by author) with a file attached to its comment. */
    public static UUID install(TwcServer server, String nsURI, String author) {
        final List<EObject> roots = build(nsURI);
        final UUID id = server.addProject(NAME, CATEGORY, author, roots);
        final EObject model = roots.get(0);
        EObject notes = model;
        for (Iterator<EObject> it = model.eAllContents(); !"Comment".equals(notes.eClass().getName());) {
            notes = it.next();
        }
        server.attachFile(NAME, notes, "vehicle-notes.txt", "Vehicle notes\n".getBytes(StandardCharsets.UTF_8));
        return id;
    }
}
