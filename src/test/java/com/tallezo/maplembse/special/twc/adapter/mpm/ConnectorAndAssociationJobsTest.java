/*
 * Tests how TwcAdapter turns the derived TwcClass features for connections, other connector ends,
 * associated and directed associated properties, nested directed compositions and target block
 * names into UML connectors, connector ends, associations and nested blocks. Before each test,
 * load() builds a fresh demo model and opens it as a new project through TwcTestSupport. Each test
 * writes only through adapter.add, set, remove or unset. It then checks the raw model with eGet
 * and checks that the adapter reads the same value back. Elements are always looked up in the
 * opened resource's model, not in the roots that were built.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.create;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.DemoProject;
import standin.twc.ModelBuilder;

/** J13 connectors, ports and parts; J14 associations and directed compositions. */
class ConnectorAndAssociationJobsTest {

    /**
     * Shortcut to the TwcPackage singleton, from which the derived features below are fetched once
     * for all tests.
     */
    private static final TwcPackage T = TwcPackage.eINSTANCE;
    /**
     * These derived features are keys for adapter calls; the tests check their effect through the
     * UML features they are mapped onto.
     */
    private static final EStructuralFeature CONNECTED = T.getTwcClass_ConnectedPropertyOrPort();
    private static final EStructuralFeature OTHER_END = T.getTwcClass_OtherConnectorEnd();
    private static final EStructuralFeature ASSOCIATED = T.getTwcClass_AssociatedProperty();
    private static final EStructuralFeature DIRECTED = T.getTwcClass_DirectedAssociatedProperty();
    private static final EStructuralFeature NESTED = T.getTwcClass_NestedDirectedComposition();
    private static final EStructuralFeature TARGET = T.getTwcClass_TargetBlockName();
    /**
     * Prefix of the stereotypes the adapter is expected to apply, as in MD + "PartProperty" or MD
     * + "ReferenceProperty".
     */
    private static final String MD = "MD Customization for SysML::additional_stereotypes::";
    /**
     * Expected values of stereotypes() for a connector end that reaches its role through a part,
     * and for a connector that binds a constraint parameter.
     */
    private static final String NESTED_END = "SysML::Blocks::NestedConnectorEnd";
    private static final String BINDING = "SysML::Blocks::BindingConnector";
    /**
     * Static because JUnit makes a new instance for each test method; an instance field would
     * restart at zero and every project would get the same name.
     */
    private static int projects;

    private TwcAdapter adapter;
    private TwcResource resource;

    /**
     * P: block Sys with parts a:A and b:B (each in an association with an owned end typed Sys); A
     * owns port pa and property x, B port pb; Other owns y; constraint block CB owns k
     * «ConstraintParameter». Q: X owns untyped y1 and y2; Y; block Car.
     */
    @BeforeEach
    void load() throws Exception {
        // The first root is the model into which both test packages P and Q are built.
        List<EObject> roots = DemoProject.build(TwcTestSupport.NS_URI_2021);
        EObject m = roots.get(0);
        EObject p = create(m, "packagedElement", "Package", "P");
        EObject sys = create(p, "packagedElement", "Class", "Sys");
        // For "A" this makes class A with port pa, and part a of Sys typed A and stereotyped
        // PartProperty; "B" gives B, pb and b the same way.
        for (String name : new String[] {"A", "B"}) {
            EObject type = create(p, "packagedElement", "Class", name);
            create(type, "ownedAttribute", "Port", "p" + name.toLowerCase());
            EObject part = create(sys, "ownedAttribute", "Property", name.toLowerCase());
            ModelBuilder.add(part, "type", type);
            ModelBuilder.applyStereotype(part, ModelBuilder.find(m, MD + "PartProperty"));
            // Each part gets an association whose member ends are the part first and then an
            // association-owned end typed Sys.
            EObject association = create(p, "packagedElement", "Association");
            ModelBuilder.add(association, "memberEnd", part);
            EObject end = create(association, "ownedEnd", "Property");
            ModelBuilder.add(end, "type", sys);
            ModelBuilder.add(association, "memberEnd", end);
        }
        // Property x is added to A by qualified name, because A only exists once the loop has run.
        create(ModelBuilder.find(m, "P::A"), "ownedAttribute", "Property", "x");
        // Class Other is unrelated to Sys, A and B, so its property y gives a connection with no
        // shared context.
        create(create(p, "packagedElement", "Class", "Other"), "ownedAttribute", "Property", "y");
        EObject cb = create(p, "packagedElement", "Class", "CB");
        ModelBuilder.applyStereotype(cb, ModelBuilder.find(m, "SysML::ConstraintBlocks::ConstraintBlock"));
        // k is the constraint parameter whose connections become binding connectors owned by CB.
        ModelBuilder.applyStereotype(create(cb, "ownedAttribute", "Property", "k"), ModelBuilder.find(m, MD + "ConstraintParameter"));
        EObject q = create(m, "packagedElement", "Package", "Q");
        EObject x = create(q, "packagedElement", "Class", "X");
        // y1 and y2 are left untyped, so the associated-property tests start with no association.
        create(x, "ownedAttribute", "Property", "y1");
        create(x, "ownedAttribute", "Property", "y2");
        create(q, "packagedElement", "Class", "Y");
        ModelBuilder.applyStereotype(create(q, "packagedElement", "Class", "Car"), ModelBuilder.find(m, "SysML::Blocks::Block"));

        // The pre-increment makes the first project "Connectors1", and each later load uses the
        // next number.
        String project = "Connectors" + ++projects;
        adapter = TwcTestSupport.open(TwcTestSupport.NS_URI_2021, project, roots);
        // The resource is kept so that find() searches the model the adapter actually works on.
        resource = (TwcResource) adapter.getResource();
    }

    private EObject find(String qualifiedName) {
        return ModelBuilder.find(resource.getModel(), qualifiedName);
    }

    /**
     * Unchecked cast, for many-valued features only.
     */
    private static List<?> list(EObject owner, EStructuralFeature feature) {
        return (List<?>) owner.eGet(feature);
    }

    /**
     * Index 0 is the end for the element the connection was made from, index 1 the end for its
     * target, as the tests below show.
     */
    private static EObject end(EObject connector, int i) {
        return (EObject) list(connector, M2Element.Connector$end).get(i);
    }

    /**
     * Returns the adapter's StereotypeNames value; for a single stereotype, this equals its
     * qualified name.
     */
    private Object stereotypes(EObject e) throws Exception {
        return adapter.get(e, T.getTwcClass_StereotypeNames());
    }

    /** The elements of the propertyPath tagged values of a nested connector end. */
    private List<?> propertyPath(EObject end) throws Exception {
        // Fails here first, so a missing NestedConnectorEnd stereotype does not show up as an
        // empty path.
        assertEquals(NESTED_END, stereotypes(end));
        // Flattens the values of all tagged values of the end into one list, keeping their order.
        return list(end, TwcConstants.Element$taggedValue).stream()
                .flatMap(tv -> list((EObject) tv, TwcConstants.ElementTaggedValue$value).stream()).toList();
    }

    @Test
    void connectPortsOfTwoParts() throws Exception {
        EObject sys = find("P::Sys");
        EObject a = find("P::Sys::a");
        EObject b = find("P::Sys::b");
        EObject pa = find("P::A::pa");
        EObject pb = find("P::B::pb");

        adapter.add(pa, CONNECTED, pb, -1);
        // The connector goes into Sys, the classifier that owns both parts, not into A or B, which
        // own the ports.
        EObject c = (EObject) list(sys, M2Element.StructuredClassifier$ownedConnector).get(0);
        EObject e1 = end(c, 0);
        EObject e2 = end(c, 1);
        assertSame(pa, e1.eGet(M2Element.ConnectorEnd$role));
        assertSame(pb, e2.eGet(M2Element.ConnectorEnd$role));
        assertSame(a, e1.eGet(M2Element.ConnectorEnd$partWithPort));
        assertSame(b, e2.eGet(M2Element.ConnectorEnd$partWithPort));
        // Each end's path holds only the part through which its port is reached.
        assertEquals(List.of(a), propertyPath(e1));
        assertEquals(List.of(b), propertyPath(e2));
        // Reading back from pa gives the opposite role for CONNECTED and the opposite end e2 for
        // OTHER_END.
        assertEquals(List.of(pb), adapter.get(pa, CONNECTED));
        assertEquals(List.of(e2), adapter.get(pa, OTHER_END));
        assertEquals(List.of(c), adapter.get(sys, M2Element.StructuredClassifier$ownedConnector));

        // Removing the connection deletes the whole connector, so it is detached and Sys owns
        // none.
        adapter.remove(pa, CONNECTED, pb);
        assertNull(c.eContainer());
        assertEquals(List.of(), adapter.get(sys, M2Element.StructuredClassifier$ownedConnector));

        // a property to the port of a part: only the port's end goes through the part
        adapter.add(a, CONNECTED, pb, -1);
        c = (EObject) list(sys, M2Element.StructuredClassifier$ownedConnector).get(0);
        // Part a is owned by Sys itself, so its end needs no partWithPort.
        assertNull(end(c, 0).eGet(M2Element.ConnectorEnd$partWithPort));
        assertSame(b, end(c, 1).eGet(M2Element.ConnectorEnd$partWithPort));
        // Sys is not connected to a, so this removal is refused with MPAccessException.
        assertThrows(MPAccessException.class, () -> adapter.remove(a, CONNECTED, sys));
    }

    @Test
    void onlyRelatedPropertiesOrConstraintParametersConnect() throws Exception {
        EObject y = find("P::Other::y");
        // Neither x nor y is a constraint parameter, and their classes share no context, so the
        // add is refused and A gets no connector.
        assertThrows(MPInvalidException.class, () -> adapter.add(find("P::A::x"), CONNECTED, y, -1));
        assertTrue(list(find("P::A"), M2Element.StructuredClassifier$ownedConnector).isEmpty());

        // a constraint parameter connects to anything, through a binding connector in its own class
        adapter.add(find("P::CB::k"), CONNECTED, y, -1);
        EObject c = (EObject) list(find("P::CB"), M2Element.StructuredClassifier$ownedConnector).get(0);
        assertEquals(BINDING, stereotypes(c));
    }

    @Test
    void ownedConnectorsOtherEndsAndPartWithPort() throws Exception {
        EObject sys = find("P::Sys");
        EObject a = find("P::Sys::a");
        EObject b = find("P::Sys::b");
        // Class A owns only a port and a property, and the adapter reports no connectors for it.
        assertEquals(List.of(), adapter.get(find("P::A"), M2Element.StructuredClassifier$ownedConnector));

        // A free-standing end with role b; adding it as a's OTHER_END wraps it in a new connector
        // in Sys, whose end 0 has role a.
        EObject other = adapter.instantiate(M2Element.ConnectorEnd, Map.of(M2Element.ConnectorEnd$role, b));
        adapter.add(a, OTHER_END, other, -1);
        EObject c = other.eContainer();
        assertSame(sys, c.eContainer());
        assertSame(a, end(c, 0).eGet(M2Element.ConnectorEnd$role));
        assertEquals(List.of(other), adapter.get(a, OTHER_END));
        // The connection reads back from the other side too: b is connected to a.
        assertEquals(List.of(a), adapter.get(b, CONNECTED));
        adapter.remove(a, OTHER_END, other);
        assertNull(c.eContainer());
        // A property is not a connector end, so it cannot be added as an OTHER_END.
        assertThrows(MPInvalidException.class, () -> adapter.add(a, OTHER_END, b, -1));

        EObject connector = adapter.instantiate(M2Element.Connector, Map.of());
        adapter.add(sys, M2Element.StructuredClassifier$ownedConnector, connector, -1);
        // A non-connector added to ownedConnector is left out without an exception; only the empty
        // connector is listed.
        adapter.add(sys, M2Element.StructuredClassifier$ownedConnector, b, -1);
        assertEquals(List.of(connector), adapter.get(sys, M2Element.StructuredClassifier$ownedConnector));

        // a constraint parameter as part with port makes a binding connector; the end's path follows the part
        EObject end = adapter.instantiate(M2Element.ConnectorEnd, Map.of());
        adapter.add(connector, M2Element.Connector$end, end, -1);
        // Using constraint parameter k as partWithPort restyles the connector as a binding
        // connector and writes k as the end's path.
        adapter.set(end, M2Element.ConnectorEnd$partWithPort, find("P::CB::k"));
        assertEquals(BINDING, stereotypes(connector));
        assertEquals(List.of(find("P::CB::k")), propertyPath(end));
        adapter.set(end, M2Element.ConnectorEnd$partWithPort, a);
        assertSame(a, adapter.get(end, M2Element.ConnectorEnd$partWithPort));
        // After switching to part a, the test checks only that a is in the path.
        assertTrue(propertyPath(end).contains(a));
        // An end that is already nested cannot have its partWithPort cleared to null.
        assertThrows(MPInvalidException.class, () -> adapter.set(end, M2Element.ConnectorEnd$partWithPort, null));

        // Removing the connector also detaches the end it owns.
        adapter.remove(sys, M2Element.StructuredClassifier$ownedConnector, connector);
        assertNull(connector.eContainer());
        assertNull(end.eContainer());
    }

    @Test
    void associatedAndDirectedAssociatedProperties() throws Exception {
        EObject x = find("Q::X");
        EObject yClass = find("Q::Y");
        EObject y1 = find("Q::X::y1");
        EObject y2 = find("Q::X::y2");

        // Setting the associated property types y1 by Y. It also makes an association in Q, the
        // package of y1, whose second member end x1 is typed X, owned by Y and stereotyped
        // ReferenceProperty.
        adapter.set(y1, ASSOCIATED, yClass);
        assertSame(yClass, y1.eGet(M2Element.TypedElement$type));
        EObject as1 = (EObject) y1.eGet(M2Element.Property$association);
        assertSame(find("Q"), as1.eContainer());
        EObject x1 = (EObject) list(as1, M2Element.Association$memberEnd).get(1);
        assertSame(x, x1.eGet(M2Element.TypedElement$type));
        assertSame(yClass, x1.eContainer());
        assertEquals(MD + "ReferenceProperty", stereotypes(x1));
        // Read from either end, ASSOCIATED gives the class that owns the opposite end: Y for y1
        // and X for x1.
        assertSame(yClass, adapter.get(y1, ASSOCIATED));
        assertSame(x, adapter.get(x1, ASSOCIATED));
        // retargeted, the opposite end moves to the new target class
        EObject car = find("Q::Car");
        adapter.set(y1, ASSOCIATED, car);
        assertSame(car, x1.eContainer());
        assertSame(car, adapter.get(y1, ASSOCIATED));

        // A directed association keeps the opposite end x2 as an owned end of the association,
        // after y2 in memberEnd.
        adapter.set(y2, DIRECTED, yClass);
        EObject as2 = (EObject) y2.eGet(M2Element.Property$association);
        EObject x2 = (EObject) list(as2, M2Element.Association$ownedEnd).get(0);
        assertEquals(List.of(y2, x2), as2.eGet(M2Element.Association$memberEnd));
        assertSame(yClass, adapter.get(y2, DIRECTED));
        // Because x2 belongs to no class, the directed association gives no ASSOCIATED value.
        assertNull(adapter.get(y2, ASSOCIATED));
        // an end owned by the association is no class's property
        assertNull(adapter.get(x2, ASSOCIATED));
        // An end owned by an association cannot be given an associated property.
        assertThrows(MPInvalidException.class, () -> adapter.set(x2, ASSOCIATED, x));

        // made bidirectional, the opposite end moves to the target class
        adapter.set(y2, ASSOCIATED, yClass);
        assertSame(yClass, x2.eContainer());
        assertSame(yClass, adapter.get(y2, ASSOCIATED));

        // Clearing with null and unsetting the directed value both remove the property, its
        // opposite end and the association, as the loop checks for all six elements.
        adapter.set(y1, ASSOCIATED, null);
        adapter.unset(y2, DIRECTED, null);
        for (EObject gone : new EObject[] {y1, x1, as1, y2, x2, as2}) {
            assertNull(gone.eContainer());
        }
    }

    @Test
    void nestedDirectedCompositionAndTargetBlockName() throws Exception {
        EObject car = find("Q::Car");
        EObject as1 = adapter.instantiate(M2Element.Association, Map.of());
        // Adding a fresh association as Car's nested composition makes a composite PartProperty p1
        // in Car. The association's owned end is typed Car, and the association itself is placed
        // in Q, Car's package.
        adapter.add(car, NESTED, as1, -1);
        EObject p1 = (EObject) list(car, M2Element.StructuredClassifier$ownedAttribute).get(0);
        assertSame(as1, p1.eGet(M2Element.Property$association));
        assertEquals("composite", p1.eGet(M2Element.Property$aggregation).toString());
        assertEquals(MD + "PartProperty", stereotypes(p1));
        assertSame(car, ((EObject) list(as1, M2Element.Association$ownedEnd).get(0)).eGet(M2Element.TypedElement$type));
        assertSame(find("Q"), as1.eContainer());
        // Car lists no nested compositions until the target end has a type.
        assertEquals(List.of(), adapter.get(car, NESTED));
        // while the target end has no type, get gives no value and add adds nothing
        assertNull(adapter.get(as1, NESTED));
        EObject early = adapter.instantiate(M2Element.Association, Map.of());
        adapter.add(as1, NESTED, early, -1);
        assertNull(early.eContainer());

        // Naming the target makes a block Wheel nested in Car, and p1 becomes typed and named
        // Wheel.
        adapter.set(as1, TARGET, "Wheel");
        EObject wheel = (EObject) list(car, M2Element.Class$nestedClassifier).get(0);
        assertTrue(StereotypeUtil.isBlock(wheel));
        assertSame(wheel, p1.eGet(M2Element.TypedElement$type));
        assertEquals("Wheel", p1.eGet(M2Element.NamedElement$name));
        assertEquals(List.of(as1), adapter.get(car, NESTED));
        assertEquals("Wheel", adapter.get(as1, TARGET));

        // renamed along with the block while it keeps the block's name
        adapter.set(as1, TARGET, "Tire");
        assertEquals("Tire", ((EObject) p1.eGet(M2Element.TypedElement$type)).eGet(M2Element.NamedElement$name));
        assertEquals("Tire", p1.eGet(M2Element.NamedElement$name));
        // Once p1's name differs from its target's name, a later target change only retypes it.
        // After the Wheel, Tire, Wheel sequence, Car holds two nested classifiers.
        adapter.set(p1, M2Element.NamedElement$name, "front");
        adapter.set(as1, TARGET, "Wheel");
        assertSame(wheel, p1.eGet(M2Element.TypedElement$type));
        assertEquals("front", p1.eGet(M2Element.NamedElement$name));
        assertEquals(2, list(car, M2Element.Class$nestedClassifier).size());

        // added to an association, the composition goes to the block of its target end, inside Car
        EObject as2 = adapter.instantiate(M2Element.Association, Map.of());
        // Added to as1, the new composition belongs to as1's target block Wheel, but the
        // association itself is placed in Car, the package-like owner of Wheel.
        adapter.add(as1, NESTED, as2, -1);
        assertSame(car, as2.eContainer());
        adapter.set(as2, TARGET, "Hub");
        assertEquals(List.of(as2), adapter.get(as1, NESTED));
        assertEquals("Hub", ((EObject) list(wheel, M2Element.Class$nestedClassifier).get(0)).eGet(M2Element.NamedElement$name));

        // The target block name must be a string.
        assertThrows(MPInvalidException.class, () -> adapter.set(as1, TARGET, 42));
        // An association made directly with ModelBuilder, not through a nested composition, has no
        // target to name.
        EObject stray = create(find("Q"), "packagedElement", "Association");
        assertThrows(MPInvalidException.class, () -> adapter.set(stray, TARGET, "Wheel"));
        // the adapter retries a failed read and then reports a lost connection
        assertThrows(MPDisconnectionException.class, () -> adapter.get(p1, NESTED));
    }
}
