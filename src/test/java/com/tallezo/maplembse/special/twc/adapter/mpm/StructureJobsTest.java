/*
 * Exercises the adapter's virtual TwcClass features for block structure, enumerations and
 * comments. A fresh model is built before every test: a demo project plus package P, opened under
 * a new project name. The tests read the features with adapter.get and change them with add,
 * remove and set. They then check the underlying UML features directly with eGet, and use record
 * to capture the notifications the adapter sends for the virtual features.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.record;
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

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.DemoProject;
import standin.twc.ModelBuilder;

/** J3 block structure, J9 enumerations and J11 comments. */
class StructureJobsTest {

    private static final TwcPackage T = TwcPackage.eINSTANCE;
    /**
     * Static because JUnit makes a new test instance per test; the counter gives each opened
     * project a distinct name (Structure1, Structure2, …).
     */
    private static int projects;

    private TwcAdapter adapter;
    private EObject model;

    /**
     * P: Vehicle owns mass:Real and code (redefining mass); Car (general Vehicle) owns wheel:Wheel
     * «PartProperty», self:Car and paint:Color; Wheel owns tire:Tire «PartProperty», maker:Company
     * and a comment; Tire owns rim:Wheel «PartProperty»; Color {Red, Green}, Size {Small}; car1 is
     * a Car instance whose slot paint holds an instance value of Red.
     */
    @BeforeEach
    void load() throws Exception {
        List<EObject> roots = DemoProject.build(TwcTestSupport.NS_URI_2021);
        EObject m = roots.get(0);
        // The PartProperty stereotype already exists in the demo project, so it is looked up
        // rather than created.
        EObject part = ModelBuilder.find(m, "MD Customization for SysML::additional_stereotypes::PartProperty");
        EObject p = create(m, "packagedElement", "Package", "P");
        EObject vehicle = create(p, "packagedElement", "Class", "Vehicle");
        EObject car = create(p, "packagedElement", "Class", "Car");
        EObject wheel = create(p, "packagedElement", "Class", "Wheel");
        EObject tire = create(p, "packagedElement", "Class", "Tire");
        // Company types Wheel::maker; Machine becomes a new general and Truck a new specific class
        // in the generalization test.
        for (String name : new String[] {"Company", "Machine", "Truck"}) {
            create(p, "packagedElement", "Class", name);
        }
        EObject mass = property(vehicle, "mass", create(p, "packagedElement", "PrimitiveType", "Real"));
        // code has no type and redefines mass.
        ModelBuilder.add(property(vehicle, "code", null), "redefinedElement", mass);
        ModelBuilder.generalize(car, vehicle);
        ModelBuilder.applyStereotype(property(car, "wheel", wheel), part);
        property(car, "self", car);
        ModelBuilder.applyStereotype(property(wheel, "tire", tire), part);
        property(wheel, "maker", ModelBuilder.find(m, "P::Company"));
        create(wheel, "ownedComment", "Comment");
        ModelBuilder.applyStereotype(property(tire, "rim", wheel), part);
        EObject color = create(p, "packagedElement", "Enumeration", "Color");
        EObject red = create(color, "ownedLiteral", "EnumerationLiteral", "Red");
        create(color, "ownedLiteral", "EnumerationLiteral", "Green");
        create(create(p, "packagedElement", "Enumeration", "Size"), "ownedLiteral", "EnumerationLiteral", "Small");
        EObject car1 = create(p, "packagedElement", "InstanceSpecification", "car1");
        ModelBuilder.add(car1, "classifier", car);
        EObject slot = create(car1, "slot", "Slot");
        ModelBuilder.add(slot, "definingFeature", property(car, "paint", color));
        ModelBuilder.add(create(slot, "value", "InstanceValue"), "instance", red);

        // The pre-increment makes the first project Structure1.
        String project = "Structure" + ++projects;
        adapter = TwcTestSupport.open(TwcTestSupport.NS_URI_2021, project, roots);
        // find resolves names under P from this model.
        model = ((TwcResource) adapter.getResource()).getModel();
    }

    private static EObject property(EObject owner, String name, EObject type) {
        EObject p = create(owner, "ownedAttribute", "Property", name);
        ModelBuilder.add(p, "type", type);
        return p;
    }

    private EObject find(String qualifiedName) {
        return ModelBuilder.find(model, "P::" + qualifiedName);
    }

    /**
     * Adapter results are compared as sets, so their order and any repeats do not matter.
     */
    private Set<Object> setOf(Object list) {
        return new HashSet<>((Collection<?>) list);
    }

    @Test
    void allPropertiesAndRecursivePartTypes() throws Exception {
        EObject car = find("Car");
        // For Car the result is its own wheel and paint plus the inherited Vehicle::mass;
        // Car::self and Vehicle::code are not in it.
        assertEquals(Set.of(find("Car::wheel"), find("Car::paint"), find("Vehicle::mass")), setOf(adapter.get(car, T.getTwcClass_GetAllProperties())));
        // The part types are reached through «PartProperty» properties, starting with Car itself:
        // Car → Wheel → Tire. Tire::rim leads back to Wheel, and maker (not a part) adds nothing.
        assertEquals(Set.of(car, find("Wheel"), find("Tire")), setOf(adapter.get(car, T.getTwcClass_RecursivePartProperties())));

        EObject seats = adapter.instantiate(M2Element.Property, Map.of(M2Element.NamedElement$name, "seats"));
        // Index 0 puts the new property first in Car's ownedAttribute list.
        adapter.add(car, T.getTwcClass_GetAllProperties(), seats, 0);
        assertSame(seats, ((List<?>) car.eGet(M2Element.StructuredClassifier$ownedAttribute)).get(0));
        adapter.remove(car, T.getTwcClass_GetAllProperties(), seats);
        // Removing through the virtual feature detaches the property from Car.
        assertNull(seats.eContainer());

        EObject comment = (EObject) ((List<?>) find("Wheel").eGet(M2Element.Element$ownedComment)).get(0);
        // A comment is not accepted as a property.
        assertThrows(MPInvalidException.class, () -> adapter.add(car, T.getTwcClass_GetAllProperties(), comment, -1));
        // RecursivePartProperties takes neither add nor remove.
        assertThrows(MPInvalidException.class, () -> adapter.add(car, T.getTwcClass_RecursivePartProperties(), find("Wheel"), -1));
        assertThrows(MPInvalidException.class, () -> adapter.remove(car, T.getTwcClass_RecursivePartProperties(), car));
    }

    @Test
    void specificClassesAndGeneralizationGeneral() throws Exception {
        EObject vehicle = find("Vehicle");
        EObject car = find("Car");
        EObject truck = find("Truck");
        assertEquals(List.of(car), adapter.get(vehicle, T.getTwcClass_SpecificClass()));

        adapter.add(vehicle, T.getTwcClass_SpecificClass(), truck, -1);
        // Adding Truck as a specific class of Vehicle gives Truck exactly one generalization,
        // whose general is Vehicle.
        List<?> generalizations = (List<?>) truck.eGet(M2Element.Classifier$generalization);
        assertEquals(1, generalizations.size());
        assertSame(vehicle, ((EObject) generalizations.get(0)).eGet(M2Element.Generalization$general));
        // Specific classes come back in the order Car, Truck.
        assertEquals(List.of(car, truck), adapter.get(vehicle, T.getTwcClass_SpecificClass()));
        adapter.remove(vehicle, T.getTwcClass_SpecificClass(), truck);
        // The live generalization list of Truck is emptied by the remove.
        assertTrue(generalizations.isEmpty());
        // Removing a class that is no longer specific is an error, and a primitive type cannot be
        // added.
        assertThrows(MPInvalidException.class, () -> adapter.remove(vehicle, T.getTwcClass_SpecificClass(), truck));
        assertThrows(MPInvalidException.class, () -> adapter.add(vehicle, T.getTwcClass_SpecificClass(), find("Real"), -1));

        // moving Car's generalization to Machine tells both generals
        EObject g = (EObject) ((List<?>) car.eGet(M2Element.Classifier$generalization)).get(0);
        EObject machine = find("Machine");
        assertSame(vehicle, adapter.get(g, M2Element.Generalization$general));
        // The recorders are attached before the change so that they catch its notifications.
        List<Notification> toVehicle = record(vehicle, T.getTwcClass_SpecificClass());
        List<Notification> toMachine = record(machine, T.getTwcClass_SpecificClass());
        adapter.set(g, M2Element.Generalization$general, machine);
        assertEquals(List.of(machine), car.eGet(M2Element.Classifier$general));
        assertEquals(1, toVehicle.size());
        // Vehicle hears one REMOVE whose old value is Car, and Machine one notification whose new
        // value is Car.
        assertEquals(Notification.REMOVE, toVehicle.get(0).getEventType());
        assertSame(car, toVehicle.get(0).getOldValue());
        assertEquals(1, toMachine.size());
        assertSame(car, toMachine.get(0).getNewValue());
        assertEquals(List.of(car), adapter.get(machine, T.getTwcClass_SpecificClass()));
    }

    @Test
    void enumerationNameAndLabel() throws Exception {
        EObject car1 = find("car1");
        // car1's only slot is paint, and its first value is the InstanceValue pointing at Red.
        EObject slot = car1.eContents().get(0);
        EObject v = slot.eContents().get(0);
        // The name is the enumeration's qualified name, and the label is the literal's name.
        assertEquals("P::Color", adapter.get(v, T.getTwcClass_EnumerationName()));
        assertEquals("Red", adapter.get(v, T.getTwcClass_EnumerationLabel()));
        // An element that is not an enumeration value gives the name "VoidEnum".
        assertEquals("VoidEnum", adapter.get(find("Car"), T.getTwcClass_EnumerationName()));

        // Setting the label switches the value to the literal of that name in the same
        // enumeration.
        adapter.set(v, T.getTwcClass_EnumerationLabel(), "Green");
        assertSame(find("Color::Green"), v.eGet(M2Element.InstanceValue$instance));
        // only literals of the same enumeration
        assertThrows(MPInvalidException.class, () -> adapter.set(v, T.getTwcClass_EnumerationLabel(), "Small"));
        assertSame(find("Color::Green"), v.eGet(M2Element.InstanceValue$instance));

        // An InstanceValue created with an enumeration name points at that enumeration's literal
        // (Size has only Small); an unknown name such as P::Shape leaves the instance null.
        EObject small = adapter.instantiate(M2Element.InstanceValue, Map.of(T.getTwcClass_EnumerationName(), "P::Size"));
        assertSame(find("Size::Small"), small.eGet(M2Element.InstanceValue$instance));
        EObject none = adapter.instantiate(M2Element.InstanceValue, Map.of(T.getTwcClass_EnumerationName(), "P::Shape"));
        assertNull(none.eGet(M2Element.InstanceValue$instance));

        // no label deletes the value and its slot
        adapter.set(v, T.getTwcClass_EnumerationLabel(), null);
        assertTrue(((List<?>) car1.eGet(TwcConstants.InstanceSpecification$slot)).isEmpty());
        assertNull(v.eContainer());
    }

    @Test
    void ownedCommentsAlsoAnnotate() throws Exception {
        EObject car = find("Car");
        EObject wheel = find("Wheel");
        // Reading the virtual feature gives the same list as the UML ownedComment feature.
        assertEquals(wheel.eGet(M2Element.Element$ownedComment), adapter.get(wheel, T.getTwcClass_OwnedComments()));

        EObject c = adapter.instantiate(M2Element.Comment, Map.of());
        // Adding a comment through the virtual feature makes Car both its owner and its annotated
        // element.
        adapter.add(car, T.getTwcClass_OwnedComments(), c, -1);
        assertEquals(List.of(c), car.eGet(M2Element.Element$ownedComment));
        assertEquals(List.of(car), c.eGet(M2Element.Comment$annotatedElement));
        assertEquals(List.of(c), adapter.get(car, T.getTwcClass_OwnedComments()));

        // later changes of the owned comments are relayed
        List<Notification> sent = record(car, T.getTwcClass_OwnedComments());
        EObject c2 = adapter.instantiate(M2Element.Comment, Map.of());
        // doAdd works on the UML ownedComment feature directly, yet the virtual OwnedComments
        // listeners get exactly one notification carrying c2.
        adapter.doAdd(car, M2Element.Element$ownedComment, c2);
        assertEquals(1, sent.size());
        assertSame(c2, sent.get(0).getNewValue());

        // A class (Wheel) is refused as an owned comment.
        assertThrows(MPInvalidException.class, () -> adapter.add(car, T.getTwcClass_OwnedComments(), wheel, -1));
    }
}
