/*
 * Stand-in for the TWC server's EMF UML metamodel. It is built in code with EcoreFactory, once per
 * nsURI: .../UML/2.5.1 (version A: a stereotype is applied through an InstanceSpecification held in
 * Element.appliedStereotypeInstance) or .../UML/2.5.1.1 (version B: Element.appliedStereotype plus
 * tagged values). Model objects are UmlObjects, made by the package's own factory (so XMI loading
 * makes them too); they compute the derived features qualifiedName, Classifier.general, lower,
 * upper, Class._classOfSuperClass and Element._relationshipOfRelatedElement.
 */
package standin.twc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.util.BasicSettingDelegate;
import org.eclipse.emf.ecore.util.EcoreEList;

public final class UmlMetamodel {
    public static final String VERSION_A = "http://www.nomagic.com/magicdraw/UML/2.5.1";
    public static final String VERSION_B = "http://www.nomagic.com/magicdraw/UML/2.5.1.1";

    /** The six other packages TwcConstants names; empty, each with its own nsURI. */
    private static final List<String> EXTRA_NAMES = List.of("esiProjectEPackage", "mdFoundationPackage",
            "diagramPackage", "coreDiagramPackage", "BinaryPackage", "BinaryPackage1");

    /** Classes: "[A:|B:] [*]Name Supertype..." where '*' marks an abstract class. */
    private static final String[] CLASSES = {
        "*ModelObject", "*Element ModelObject", "*NamedElement Element", "*Namespace NamedElement",
        "*PackageableElement NamedElement", "Package Namespace PackageableElement", "Model Package",
        "Comment Element", "Diagram Element",
        "*Type PackageableElement", "*TypedElement NamedElement", "*RedefinableElement NamedElement",
        "*MultiplicityElement Element", "*Classifier Namespace Type RedefinableElement",
        "*StructuredClassifier Classifier", "Class StructuredClassifier", "Stereotype Class",
        "DataType Classifier", "PrimitiveType DataType", "Enumeration DataType",
        "EnumerationLiteral InstanceSpecification", "*Relationship Element", "Generalization Relationship",
        "Dependency PackageableElement Relationship", "Association Classifier Relationship",
        "*StructuralFeature TypedElement MultiplicityElement RedefinableElement",
        "*ConnectableElement TypedElement", "Property StructuralFeature ConnectableElement", "Port Property",
        "Connector RedefinableElement", "ConnectorEnd MultiplicityElement",
        "Constraint PackageableElement", "DurationConstraint Constraint",
        "*ValueSpecification TypedElement PackageableElement", "*LiteralSpecification ValueSpecification",
        "LiteralBoolean LiteralSpecification", "LiteralInteger LiteralSpecification",
        "LiteralReal LiteralSpecification", "LiteralString LiteralSpecification",
        "LiteralUnlimitedNatural LiteralSpecification", "LiteralNull LiteralSpecification",
        "InstanceValue ValueSpecification", "ElementValue ValueSpecification",
        "OpaqueExpression ValueSpecification", "Interval ValueSpecification", "Duration ValueSpecification",
        "*Observation PackageableElement", "DurationObservation Observation",
        "TimeExpression ValueSpecification", "TimeEvent PackageableElement",
        "InstanceSpecification PackageableElement", "Slot Element",
        "*Behavior Class", "Activity Behavior", "Parameter ConnectableElement MultiplicityElement",
        "*ActivityNode RedefinableElement", "*ActivityEdge RedefinableElement", "ControlFlow ActivityEdge",
        "ObjectFlow ActivityEdge", "ActivityParameterNode ActivityNode TypedElement",
        "*InvocationAction ActivityNode", "*CallAction InvocationAction", "CallBehaviorAction CallAction",
        "*Pin ActivityNode TypedElement MultiplicityElement", "InputPin Pin", "OutputPin Pin",
        "*Vertex NamedElement", "State Vertex", "Transition RedefinableElement",
        "B: *TaggedValue Element", "B: ElementTaggedValue TaggedValue",
    };

    /**
     * Features: "[A:|B:] Owner.name Type flags [Opposite.name]". Flags: '*' many, 'C' containment,
     * 'c' container end, 'd' reverse end kept transient, 'v' computed, 'i' ID, 'n' non-unique,
     * '-' none. The opposite is named on one end only.
     */
    private static final String[] FEATURES = {
        "ModelObject.ID EString i",
        "Element.ownedComment Comment *C",
        "Element.syncElement Element - Element._elementOfSyncElement",
        "Element._elementOfSyncElement Element *d",
        "Element._relationshipOfRelatedElement Relationship *v",
        "Element._constraintOfConstrainedElement Constraint *d",
        "A: Element.appliedStereotypeInstance InstanceSpecification C",
        "B: Element.appliedStereotype Stereotype *",
        "B: Element.taggedValue TaggedValue *C TaggedValue.taggedValueOwner",
        "B: TaggedValue.taggedValueOwner Element c",
        "B: TaggedValue.tagDefinition Property -",
        "B: ElementTaggedValue.value Element *",
        "NamedElement.name EString -",
        "NamedElement.qualifiedName EString v",
        "NamedElement.clientDependency Dependency *d",
        "NamedElement.supplierDependency Dependency *d",
        "Namespace.ownedRule Constraint *C",
        "PackageableElement.owningPackage Package c",
        "Package.packagedElement PackageableElement *C PackageableElement.owningPackage",
        "Comment.annotatedElement Element *",
        "Diagram.name EString -",
        "Diagram.diagramType EString -",
        "Type._typedElementOfType TypedElement *d",
        "TypedElement.type Type - Type._typedElementOfType",
        "RedefinableElement.redefinedElement RedefinableElement *",
        "MultiplicityElement.lowerValue ValueSpecification C ValueSpecification.owningLower",
        "MultiplicityElement.upperValue ValueSpecification C ValueSpecification.owningUpper",
        "MultiplicityElement.lower EInt v",
        "MultiplicityElement.upper EInt v",
        "Classifier.generalization Generalization *C Generalization.specific",
        "Classifier.general Classifier *v",
        "Classifier._instanceSpecificationOfClassifier InstanceSpecification *d",
        "Classifier._generalizationOfGeneral Generalization *d",
        "Classifier.nestingClass Class c",
        "StructuredClassifier.ownedAttribute Property *C Property.UMLClass",
        "StructuredClassifier.ownedConnector Connector *C Connector.structuredClassifier",
        "Class.nestedClassifier Classifier *C Classifier.nestingClass",
        "Class._classOfSuperClass Class *v",
        "Enumeration.ownedLiteral EnumerationLiteral *C EnumerationLiteral.enumeration",
        "EnumerationLiteral.enumeration Enumeration c",
        "Generalization.general Classifier - Classifier._generalizationOfGeneral",
        "Generalization.specific Classifier c",
        "Dependency.client NamedElement * NamedElement.clientDependency",
        "Dependency.supplier NamedElement * NamedElement.supplierDependency",
        "Association.memberEnd Property * Property.association",
        "Association.ownedEnd Property *C Property.owningAssociation",
        "StructuralFeature._slotOfDefiningFeature Slot *d",
        "ConnectableElement.end ConnectorEnd *d",
        "Property.UMLClass StructuredClassifier c",
        "Property.association Association -",
        "Property.owningAssociation Association c",
        "Property.aggregation AggregationKind -",
        "Property.defaultValue ValueSpecification C ValueSpecification.owningProperty",
        "Connector.end ConnectorEnd *C",
        "Connector.structuredClassifier StructuredClassifier c",
        "ConnectorEnd.role ConnectableElement - ConnectableElement.end",
        "ConnectorEnd.partWithPort Property -",
        "Constraint.specification ValueSpecification C",
        "Constraint.constrainedElement Element * Element._constraintOfConstrainedElement",
        "ValueSpecification.owningSlot Slot c",
        "ValueSpecification.owningProperty Property c",
        "ValueSpecification.owningLower MultiplicityElement c",
        "ValueSpecification.owningUpper MultiplicityElement c",
        "LiteralBoolean.value EBoolean -",
        "LiteralInteger.value EInt -",
        "LiteralReal.value EDouble -",
        "LiteralString.value EString -",
        "LiteralUnlimitedNatural.value EInt -",
        "InstanceValue.instance InstanceSpecification - InstanceSpecification._instanceValueOfInstance",
        "ElementValue.element Element -",
        "OpaqueExpression.body EString *n",
        "Interval.min ValueSpecification -",
        "Interval.max ValueSpecification -",
        "Duration.observation Observation *",
        "TimeExpression.expr ValueSpecification C",
        "TimeEvent.when TimeExpression C",
        "InstanceSpecification.classifier Classifier * Classifier._instanceSpecificationOfClassifier",
        "InstanceSpecification.slot Slot *C Slot.owningInstance",
        "InstanceSpecification._instanceValueOfInstance InstanceValue *d",
        "Slot.owningInstance InstanceSpecification c",
        "Slot.definingFeature StructuralFeature - StructuralFeature._slotOfDefiningFeature",
        "Slot.value ValueSpecification *C ValueSpecification.owningSlot",
        "Behavior.ownedParameter Parameter *C Parameter.behavior",
        "Behavior._callBehaviorActionOfBehavior CallBehaviorAction *d",
        "Activity.node ActivityNode *C ActivityNode.activity",
        "Activity.edge ActivityEdge *C ActivityEdge.activity",
        "Parameter.direction ParameterDirectionKind -",
        "Parameter._activityParameterNodeOfParameter ActivityParameterNode *d",
        "Parameter.behavior Behavior c",
        "ActivityNode.activity Activity c",
        "ActivityNode.incoming ActivityEdge * ActivityEdge.target",
        "ActivityNode.outgoing ActivityEdge * ActivityEdge.source",
        "ActivityEdge.source ActivityNode -",
        "ActivityEdge.target ActivityNode -",
        "ActivityEdge.activity Activity c",
        "ActivityParameterNode.parameter Parameter - Parameter._activityParameterNodeOfParameter",
        "InvocationAction.argument InputPin *C InputPin.invocationAction",
        "CallAction.result OutputPin *C OutputPin.callAction",
        "CallBehaviorAction.behavior Behavior - Behavior._callBehaviorActionOfBehavior",
        "InputPin.invocationAction InvocationAction c",
        "OutputPin.callAction CallAction c",
        "Vertex.incoming Transition *d",
        "Vertex.outgoing Transition *d",
        "Transition.source Vertex - Vertex.outgoing",
        "Transition.target Vertex - Vertex.incoming",
    };

    /** Enumerations: the first literal is the default. */
    private static final String[] ENUMS = {
        "AggregationKind none shared composite", "ParameterDirectionKind in inout out return",
    };

    private static final Map<String, EPackage> PACKAGES = new HashMap<>();
    private static final Map<String, EPackage> EXTRAS = new HashMap<>();
    /** The computed features of every version built so far, with what computes them. */
    private static final Map<EStructuralFeature, Computed> COMPUTED = new ConcurrentHashMap<>();

    private UmlMetamodel() {
    }

    /** The UML package of nsURI (version A or B), built on first use. */
    public static synchronized EPackage get(String nsURI) {
        EPackage p = PACKAGES.get(nsURI);
        if (p == null) {
            if (!VERSION_A.equals(nsURI) && !VERSION_B.equals(nsURI)) {
                throw new IllegalArgumentException("No UML metamodel for " + nsURI);
            }
            p = build(nsURI, VERSION_A.equals(nsURI) ? "A:" : "B:");
            PACKAGES.put(nsURI, p);
        }
        return p;
    }

    /** One of the six extra packages of TwcConstants by field name, or null for another name. */
    public static synchronized EPackage extraPackage(String fieldName) {
        if (!EXTRA_NAMES.contains(fieldName)) {
            return null;
        }
        return EXTRAS.computeIfAbsent(fieldName, n -> {
            EPackage p = EcoreFactory.eINSTANCE.createEPackage();
            p.setName(n);
            p.setNsPrefix(n);
            p.setNsURI("urn:standin:twc:" + n);
            return p;
        });
    }

    private static EPackage build(String nsURI, String version) {
        EcoreFactory f = EcoreFactory.eINSTANCE;
        EPackage p = f.createEPackage();
        p.setName("uml");
        p.setNsPrefix("uml");
        p.setNsURI(nsURI);
        p.setEFactoryInstance(new UmlFactory());
        for (String line : ENUMS) {
            String[] t = line.split(" ");
            EEnum e = f.createEEnum();
            e.setName(t[0]);
            for (int i = 1; i < t.length; i++) {
                EEnumLiteral l = f.createEEnumLiteral();
                l.setName(t[i]);
                l.setLiteral(t[i]);
                l.setValue(i - 1);
                e.getELiterals().add(l);
            }
            p.getEClassifiers().add(e);
        }
        List<String[]> classes = lines(CLASSES, version);
        for (String[] t : classes) {
            EClass c = f.createEClass();
            c.setAbstract(t[0].startsWith("*"));
            c.setName(t[0].replace("*", ""));
            p.getEClassifiers().add(c);
        }
        for (String[] t : classes) {
            for (int i = 1; i < t.length; i++) {
                eClass(p, t[0].replace("*", "")).getESuperTypes().add(eClass(p, t[i]));
            }
        }
        List<String[]> opposites = new ArrayList<>();
        for (String[] t : lines(FEATURES, version)) {
            String[] owner = t[0].split("\\.");
            EClassifier type = p.getEClassifier(t[1]);
            if (type == null) {
                type = (EDataType) EcorePackage.eINSTANCE.getEClassifier(t[1]);
            }
            String flags = t[2];
            EStructuralFeature sf;
            if (type instanceof EClass) {
                EReference r = f.createEReference();
                r.setContainment(flags.contains("C"));
                r.setResolveProxies(false);
                sf = r;
            } else {
                EAttribute a = f.createEAttribute();
                a.setID(flags.contains("i"));
                sf = a;
            }
            sf.setName(owner[1]);
            sf.setEType(type);
            sf.setUpperBound(flags.contains("*") ? -1 : 1);
            sf.setUnique(!flags.contains("n"));
            boolean derived = flags.contains("v");
            sf.setDerived(derived);
            sf.setChangeable(!derived);
            sf.setTransient(derived || flags.contains("d") || flags.contains("c"));
            sf.setVolatile(flags.contains("v"));
            eClass(p, owner[0]).getEStructuralFeatures().add(sf);
            if (flags.contains("v")) {
                COMPUTED.put(sf, new Computed(sf, CALCULATIONS.get(t[0])));
            }
            if (t.length > 3) {
                opposites.add(new String[] {t[0], t[3]});
            }
        }
        for (String[] o : opposites) {
            EReference a = (EReference) feature(p, o[0]);
            EReference b = (EReference) feature(p, o[1]);
            a.setEOpposite(b);
            b.setEOpposite(a);
        }
        return p;
    }

    /** The lines of a table for the version, split into words, without the version mark. */
    private static List<String[]> lines(String[] table, String version) {
        List<String[]> result = new ArrayList<>();
        for (String line : table) {
            if (line.startsWith("A:") || line.startsWith("B:")) {
                if (!line.startsWith(version)) {
                    continue;
                }
                line = line.substring(3);
            }
            result.add(line.split(" "));
        }
        return result;
    }

    private static EClass eClass(EPackage p, String name) {
        return (EClass) p.getEClassifier(name);
    }

    private static EStructuralFeature feature(EPackage p, String qualified) {
        String[] s = qualified.split("\\.");
        return eClass(p, s[0]).getEStructuralFeature(s[1]);
    }

    /** The model objects of the metamodel: dynamic objects that compute the derived features. */
    public static class UmlObject extends DynamicEObjectImpl {
        public UmlObject(EClass eClass) {
            super(eClass);
        }

        @Override
        protected EStructuralFeature.Internal.SettingDelegate eSettingDelegate(EStructuralFeature feature) {
            Computed c = COMPUTED.get(feature);
            return c != null ? c : super.eSettingDelegate(feature);
        }

        /**
         * Leaves the container through the opposite's ID in the container's own class: with several
         * supertypes it differs from the ID in the class that declares it, which EMF would use.
         */
        @Override
        public NotificationChain eDynamicBasicRemoveFromContainer(NotificationChain msgs) {
            final EReference inverse = ((EReference) eClass().getEStructuralFeature(eContainerFeatureID())).getEOpposite();
            final InternalEObject container = eInternalContainer();
            return container.eInverseRemove(this, container.eClass().getFeatureID(inverse), null, msgs);
        }
    }

    private static class UmlFactory extends EFactoryImpl {
        @Override
        protected EObject basicCreate(EClass eClass) {
            // Each element made here, including those made while XMI is loading, is a dynamic
            // object with no typed getters, so its features can be read and set only reflectively
            // through eGet and eSet. The real UML metamodel instead creates generated element
            // classes whose interfaces offer typed accessors such as getName. Code that casts
            // elements to those interfaces therefore fails on these objects.
            return new UmlObject(eClass);
        }
    }

    /** A read-only derived feature; a many-valued one gives an unmodifiable list. */
    private static class Computed extends BasicSettingDelegate.Stateless {
        private final Function<EObject, Object> calculation;

        Computed(EStructuralFeature feature, Function<EObject, Object> calculation) {
            super(feature);
            this.calculation = calculation;
        }

        @Override
        protected Object get(InternalEObject owner, boolean resolve, boolean coreType) {
            Object value = calculation.apply(owner);
            if (value instanceof Set) {
                Set<?> set = (Set<?>) value;
                return new EcoreEList.UnmodifiableEList<>(owner, eStructuralFeature, set.size(), set.toArray());
            }
            return value;
        }

        @Override
        protected boolean isSet(InternalEObject owner) {
            Object value = calculation.apply(owner);
            return value instanceof Set ? !((Set<?>) value).isEmpty() : value != null;
        }
    }

    private static final Map<String, Function<EObject, Object>> CALCULATIONS = Map.of(
            "NamedElement.qualifiedName", UmlMetamodel::qualifiedName,
            "MultiplicityElement.lower", o -> bound(o, "lowerValue"),
            "MultiplicityElement.upper", o -> bound(o, "upperValue"),
            "Classifier.general", UmlMetamodel::generals,
            "Class._classOfSuperClass", UmlMetamodel::specificClasses,
            "Element._relationshipOfRelatedElement", UmlMetamodel::relationships);

    /**
     * The names of the owning namespaces and the element's own, joined by "::"; the root Model adds
     * no segment, and a missing name counts as "". Never null.
     */
    private static String qualifiedName(EObject o) {
        StringBuilder qName = new StringBuilder(name(o));
        for (EObject c = o.eContainer(); isA(c, "Namespace"); c = c.eContainer()) {
            if (c.eContainer() == null && isA(c, "Model")) {
                break;
            }
            qName.insert(0, name(c) + "::");
        }
        return qName.toString();
    }

    /** lower or upper: the value of a LiteralInteger or LiteralUnlimitedNatural bound, else 1. */
    private static Object bound(EObject o, String valueFeature) {
        Object v = value(o, valueFeature);
        if (v instanceof EObject && (isA((EObject) v, "LiteralInteger") || isA((EObject) v, "LiteralUnlimitedNatural"))) {
            return value((EObject) v, "value");
        }
        return 1;
    }

    private static Set<EObject> generals(EObject o) {
        Set<EObject> result = new LinkedHashSet<>();
        for (EObject g : list(o, "generalization")) {
            Object general = value(g, "general");
            if (general instanceof EObject) {
                result.add((EObject) general);
            }
        }
        return result;
    }

    private static Set<EObject> specificClasses(EObject o) {
        Set<EObject> result = new LinkedHashSet<>();
        for (EObject g : list(o, "_generalizationOfGeneral")) {
            EObject specific = g.eContainer();
            if (isA(specific, "Class")) {
                result.add(specific);
            }
        }
        return result;
    }

    /**
     * The dependencies the element is client or supplier of, the generalizations it is specific or
     * general of, and the associations having a member end typed by it.
     */
    private static Set<EObject> relationships(EObject o) {
        Set<EObject> result = new LinkedHashSet<>();
        for (String f : new String[] {"clientDependency", "supplierDependency", "generalization", "_generalizationOfGeneral"}) {
            result.addAll(list(o, f));
        }
        for (EObject typed : list(o, "_typedElementOfType")) {
            Object association = value(typed, "association");
            if (association instanceof EObject) {
                result.add((EObject) association);
            }
        }
        return result;
    }

    private static boolean isA(EObject o, String className) {
        if (o == null) {
            return false;
        }
        EClassifier c = o.eClass().getEPackage().getEClassifier(className);
        return c instanceof EClass && ((EClass) c).isSuperTypeOf(o.eClass());
    }

    private static String name(EObject o) {
        Object name = value(o, "name");
        return name == null ? "" : (String) name;
    }

    private static Object value(EObject o, String featureName) {
        EStructuralFeature f = o.eClass().getEStructuralFeature(featureName);
        return f == null ? null : o.eGet(f);
    }

    @SuppressWarnings("unchecked")
    private static List<EObject> list(EObject o, String featureName) {
        Object v = value(o, featureName);
        return v instanceof List ? (List<EObject>) v : Collections.emptyList();
    }
}
