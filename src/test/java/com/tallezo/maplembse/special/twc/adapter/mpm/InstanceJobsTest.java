/*
 * Exercises the instance-specification jobs: filling an instance from a block, either with one
 * level of slots or as a whole tree of part instances; reading and writing slot values and
 * property defaults; changing how many part instances a slot holds; array names and element paths;
 * and moving a recorded slot to the owner a name path selects. Every test first calls load with
 * the wheel part's lower and upper bounds; load builds the fixture, opens the adapter and keeps
 * the resource root. el resolves qualified names under that root, so it works only after load.
 * list and instances from TwcTestSupport read raw features and the instances of a slot's values,
 * for comparison with what the adapter returns.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.instances;
import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.stereotype;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.ModelBuilder;

/** J4 instances from blocks, J5 slots and slot values, J6 multiplicity and array names, J8 slot paths. */
class InstanceJobsTest {

    private static final String NS = TwcTestSupport.NS_URI_2021;
    private static final TwcPackage T = TwcPackage.eINSTANCE;
    private static final MSEPackage I = MSEPackage.eINSTANCE;

    /**
     * Both set by load; root is the first content of the opened resource.
     */
    private TwcAdapter adapter;
    private EObject root;

    @Test
    void recursiveInstanceBuildsItsTreeIsNamedAndLosesItsSubInstances() throws Exception {
        // Lower and upper of 4 make the recursive job create exactly four wheel instances.
        load("J4", 4, 4);
        EObject car = el("P::car");
        EObject carBlock = el("P::Car");
        EStructuralFeature recursive = T.getTwcClass_RecursiveInstanceWithSlots();
        // The owner must be an instance specification, so the block Car is refused.
        assertThrows(MPInvalidException.class, () -> adapter.add(carBlock, recursive, carBlock, -1));
        // The value must be the block element; its name as a string is refused.
        assertThrows(MPInvalidException.class, () -> adapter.add(car, recursive, "Car", -1));

        // Adds Car as classifier, creates one slot per attribute, and creates wheel instances for
        // the part slot.
        adapter.add(car, recursive, carBlock, -1);
        assertEquals(List.of(carBlock), adapter.get(car, recursive));
        List<EObject> slots = new ArrayList<>(list(car, "slot"));
        // Slots follow the block's attribute order: mass, then wheel.
        assertEquals(List.of(el("P::Car::mass"), el("P::Car::wheel")), features(slots));
        // The mass slot gets a LiteralReal because mass is typed Real.
        assertEquals("LiteralReal", list(slots.get(0), "value").get(0).eClass().getName());
        List<EObject> wheels = instances(slots.get(1));
        assertEquals(4, wheels.size());
        for (EObject w : wheels) {
            // Each wheel is placed in P, the package of car, classified by Wheel, with a slot for
            // size and no name yet.
            assertSame(el("P"), w.eContainer());
            assertEquals(List.of(el("P::Wheel")), list(w, "classifier"));
            assertEquals(List.of(el("P::Wheel::size")), features(list(w, "slot")));
            assertNull(w.eGet(M2Element.NamedElement$name));
        }

        adapter.set(car, M2Element.NamedElement$name, "myCar");
        // Renaming car names each wheel as the instance name, a dot, the block name and a 1-based
        // index in brackets.
        assertEquals(List.of("myCar.Wheel[1]", "myCar.Wheel[2]", "myCar.Wheel[3]", "myCar.Wheel[4]"),
                wheels.stream().map(w -> w.eGet(M2Element.NamedElement$name)).collect(Collectors.toList()));

        // Removing the recursive classification detaches the wheel instances, but car keeps Car as
        // classifier and keeps its slots.
        adapter.remove(car, recursive, carBlock);
        assertTrue(wheels.stream().allMatch(w -> w.eContainer() == null));
        assertEquals(List.of(carBlock), list(car, "classifier"));
        assertEquals(slots, list(car, "slot"));
    }

    @Test
    void subInstancesFollowTheirInstanceIntoAPackageAndAnUntypedPartStopsTheTree() throws Exception {
        // No upper bound is set here; the lower bound of 1 gives one wheel.
        load("J4b", 1, null);
        EObject carBlock = el("P::Car");
        EStructuralFeature recursive = T.getTwcClass_RecursiveInstanceWithSlots();
        // An instance created without an owner, so its sub-instances have nowhere to go yet.
        EObject loose = adapter.instantiate(TwcConstants.InstanceSpecification, Collections.emptyMap());
        adapter.add(loose, recursive, carBlock, -1);
        EObject wheel = instances(list(loose, "slot").get(1)).get(0);
        assertNull(wheel.eContainer());
        // Adding loose to P moves its wheel into P as well, so sub-instances follow their
        // instance.
        adapter.add(el("P"), M2Element.Package$packagedElement, loose, -1);
        assertSame(el("P"), wheel.eContainer());

        // The value slots made before the untyped part stay; the classifier is not added.
        EObject twin = el("P::twin");
        // Clearing the part's type makes the recursive job fail on twin when it reaches the wheel
        // slot.
        adapter.set(el("P::Car::wheel"), M2Element.TypedElement$type, null);
        MPInvalidException e = assertThrows(MPInvalidException.class, () -> adapter.add(twin, recursive, carBlock, -1));
        assertTrue(e.getMessage().startsWith("current block from the part property"), e.getMessage());
        // A set is compared because only the presence of both slots is checked, not their order.
        assertEquals(Set.of(el("P::Car::mass"), el("P::Car::wheel")), Set.copyOf(features(list(twin, "slot"))));
        assertTrue(list(twin, "classifier").isEmpty());
    }

    @Test
    void regularInstanceAddsItsClassifierOnceWithEmptyPartSlots() throws Exception {
        // Bounds 1 to 4, but the regular job creates no wheel instances at all.
        load("J4c", 1, 4);
        EObject car = el("P::car");
        EObject carBlock = el("P::Car");
        EStructuralFeature regular = T.getTwcClass_InstanceWithSlots();
        // car is an instance specification, not a block, so the reference is rejected as invalid.
        MPInvalidException e = assertThrows(MPInvalidException.class, () -> adapter.add(car, regular, car, -1));
        assertTrue(e.getMessage().startsWith("Invalid reference"), e.getMessage());

        adapter.add(car, regular, carBlock, -1);
        assertEquals(2, list(car, "slot").size());
        assertEquals("LiteralReal", list(slot(car, "P::Car::mass"), "value").get(0).eClass().getName());
        // The wheel slot holds a single instance value with no instance, hence a list with one
        // null.
        assertEquals(Collections.singletonList(null), instances(slot(car, "P::Car::wheel")));
        // Adding the same block again does not duplicate the classifier.
        adapter.add(car, regular, carBlock, -1);
        assertEquals(List.of(carBlock), adapter.get(car, regular));
    }

    @Test
    void slotsListTheTreeAndSlotValueReadsEveryKind() throws Exception {
        load("J5", 4, 4);
        EObject car = el("P::car");
        adapter.add(car, T.getTwcClass_RecursiveInstanceWithSlots(), el("P::Car"), -1);
        List<EObject> wheels = instances(list(car, "slot").get(1));
        // The expected order is car's own slots, then each wheel's slots in wheel order.
        List<EObject> expected = new ArrayList<>(list(car, "slot"));
        wheels.forEach(w -> expected.addAll(list(w, "slot")));
        assertEquals(expected, adapter.get(car, T.getTwcClass_Slots()));
        EObject size1 = list(wheels.get(0), "slot").get(0);
        // an instance value outside any slot, here a default value, is no step of the tree
        add(create(el("P::Car::mass"), "defaultValue", "InstanceValue"), "instance", car);
        // From a wheel's size slot the tree holds that wheel and car; a set is used because the
        // order is not checked.
        assertEquals(Set.of(wheels.get(0), car), Set.copyOf((List<?>) adapter.get(size1, T.getTwcClass_InstanceTree())));
        // The adapter retries a failing get and then reports a disconnection.
        assertThrows(MPDisconnectionException.class, () -> adapter.get(car, T.getTwcClass_SlotValue()));
        assertThrows(MPDisconnectionException.class, () -> adapter.get(car, T.getTwcClass_InstanceTree()));

        // A TreeMap keeps the keys sorted so its toString gives a fixed text to compare.
        Map<String, Object> texts = new TreeMap<>();
        texts.put("mass", adapter.get(list(car, "slot").get(0), T.getTwcClass_SlotValue()));
        texts.put("size", adapter.get(size1, T.getTwcClass_SlotValue()));
        // Each gauge slot is keyed by its defining feature's name.
        for (EObject s : list(el("P::gauge"), "slot")) {
            EObject f = (EObject) s.eGet(TwcConstants.Slot$definingFeature);
            texts.put((String) f.eGet(M2Element.NamedElement$name), adapter.get(s, T.getTwcClass_SlotValue()));
        }
        // Traced per kind: color lists the literals and the current one, count has no value so it
        // is empty, limit's unlimited literal shows -1, mass defaults to 0.0, ref shows the
        // qualified name of twin, paint has an instance value without an instance, file holds an
        // ElementValue, the value-less LiteralString label shows as null, and none's LiteralNull
        // is empty.
        assertEquals("{color=enum:Red,Green\ncurrent:Red, count=, file=Invaild Attachment, flag=true, label=null, limit=-1, "
                + "mass=0.0, none=, paint=Invalid Enumeration, ref=P::twin, size=0}", texts.toString());
    }

    @Test
    void slotValueCastsSanitizesNewValuesAndClears() throws Exception {
        // A lower bound of 2 gives the wheel slot two values, which the clearing step at the end
        // relies on.
        load("J5b", 2, 4);
        EObject car = el("P::car");
        adapter.add(car, T.getTwcClass_RecursiveInstanceWithSlots(), el("P::Car"), -1);
        EStructuralFeature sv = T.getTwcClass_SlotValue();
        EObject mass = list(car, "slot").get(0);
        // Text is parsed to a double for the Real slot; a failed parse leaves the earlier 12.5 in
        // place.
        adapter.set(mass, sv, "12.5");
        assertEquals("12.5", adapter.get(mass, sv));
        MPInvalidException e = assertThrows(MPInvalidException.class, () -> adapter.set(mass, sv, "abc"));
        assertEquals("unable to convert string abc to double", e.getMessage());
        assertEquals("12.5", adapter.get(mass, sv));

        EObject count = slot(el("P::gauge"), "P::Gauge::count");
        // 3.7 written to the Integer slot is stored as 3, dropping the fraction.
        adapter.set(count, sv, "3.7");
        assertEquals(3, list(count, "value").get(0).eGet(M2Element.LiteralInteger$value));
        EObject color = slot(el("P::gauge"), "P::Gauge::color");
        // The text is matched against the literals of Color, so Green resolves to
        // Types::Color::Green and Blue is refused.
        adapter.set(color, sv, "Green");
        assertSame(el("Types::Color::Green"), list(color, "value").get(0).eGet(TwcConstants.InstanceValue$instance));
        assertThrows(MPInvalidException.class, () -> adapter.set(color, sv, "Blue"));
        EObject ref = slot(el("P::gauge"), "P::Gauge::ref");
        // ref is typed Car; car has Car as classifier after the recursive add above, while gauge
        // has none, so only car is accepted.
        assertThrows(MPInvalidException.class, () -> adapter.set(ref, sv, "P::gauge"));
        adapter.set(ref, sv, "P::car");
        assertSame(car, list(ref, "value").get(0).eGet(TwcConstants.InstanceValue$instance));
        e = assertThrows(MPInvalidException.class, () -> adapter.set(slot(el("P::gauge"), "P::Gauge::file"), sv, "missing.txt"));
        assertTrue(e.getMessage().startsWith("Unable to find the file"), e.getMessage());
        // The LiteralNull slot raises UnsupportedOperationException rather than
        // MPInvalidException.
        assertThrows(UnsupportedOperationException.class, () -> adapter.set(slot(el("P::gauge"), "P::Gauge::none"), sv, "x"));
        // A slot created without a defining feature and put on twin cannot take a value.
        EObject bare = adapter.instantiate(TwcConstants.Slot, Collections.emptyMap());
        adapter.add(el("P::twin"), TwcConstants.InstanceSpecification$slot, bare, -1);
        e = assertThrows(MPInvalidException.class, () -> adapter.set(bare, sv, "1"));
        assertTrue(e.getMessage().startsWith("Slot must set a defining feature"), e.getMessage());

        // Anything but text clears: the first of two values goes; a single value takes its slot along.
        EObject wheelSlot = list(car, "slot").get(1);
        // The second of the wheel slot's two values, expected to be the only one left after
        // clearing.
        EObject second = list(wheelSlot, "value").get(1);
        adapter.set(wheelSlot, sv, " ");
        assertEquals(List.of(second), list(wheelSlot, "value"));
        // A non-string value on count, whose slot holds a single value, removes the slot itself
        // from gauge.
        adapter.set(count, sv, 5);
        assertNull(count.eContainer());
    }

    @Test
    void propertyDefaultValueIsWrittenAsTextAndInstanceTreeRemovesASlot() throws Exception {
        load("J5c", 1, 4);
        EObject mass = el("P::Car::mass");
        EStructuralFeature dv = T.getTwcClass_PropertyDefaultValue();
        // A property without a default value reads as an empty string.
        assertEquals("", adapter.get(mass, dv));
        // The text is parsed and stored as a LiteralReal default with value 9.81, matching the
        // Real type.
        adapter.set(mass, dv, "9.81");
        assertEquals(9.81, ((EObject) mass.eGet(M2Element.Property$defaultValue)).eGet(M2Element.LiteralReal$value));
        assertEquals("9.81", adapter.get(mass, dv));
        // null removes the default value entirely.
        adapter.set(mass, dv, null);
        assertNull(mass.eGet(M2Element.Property$defaultValue));
        assertEquals("", adapter.get(mass, dv));
        // A non-string value fails with ClassCastException rather than an adapter exception.
        assertThrows(ClassCastException.class, () -> adapter.set(mass, dv, 5));
        // The file property has an ElementValue default, and writing it is refused.
        MPInvalidException e = assertThrows(MPInvalidException.class, () -> adapter.set(el("P::Gauge::file"), dv, "a.txt"));
        assertEquals("we don't support the change of attachment value right now", e.getMessage());
        // Reading a default value from the block Car surfaces as MPDisconnectionException.
        assertThrows(MPDisconnectionException.class, () -> adapter.get(el("P::Car"), dv));

        EObject count = slot(el("P::gauge"), "P::Gauge::count");
        // The instance tree must be removed from the slot itself; the removed value is not
        // checked, so "any" works.
        assertThrows(MPInvalidException.class, () -> adapter.remove(el("P::gauge"), T.getTwcClass_InstanceTree(), count));
        adapter.remove(count, T.getTwcClass_InstanceTree(), "any");
        assertNull(count.eContainer());
    }

    @Test
    void setSlotOwnerMovesARecordedSlotAlongThePathMakingMissingInstances() throws Exception {
        load("J5d", 2, 4);
        EObject car = el("P::car");
        adapter.add(car, T.getTwcClass_RecursiveInstanceWithSlots(), el("P::Car"), -1);
        EObject wheelSlot = list(car, "slot").get(1);
        List<EObject> wheels = instances(wheelSlot);
        // A new slot for Wheel's size, not yet owned by any instance.
        EObject ns = adapter.instantiate(TwcConstants.Slot, Map.of(TwcConstants.Slot$definingFeature, el("P::Wheel::size")));
        assertThrows(MPInvalidException.class, () -> adapter.add(car, T.getTwcClass_Slots(), car, -1));
        // Adding to Slots gives the slot a string ID but leaves it unowned until a slot owner is
        // set.
        adapter.add(car, T.getTwcClass_Slots(), ns, -1);
        assertTrue(ns.eGet(TwcConstants.ModelObject$ID) instanceof String);
        assertNull(ns.eContainer());

        EStructuralFeature owner = I.getInternalClass_SetSlotOwner();
        // Setting a slot owner on car, which is not a recorded slot, is accepted without an
        // exception.
        adapter.set(car, owner, List.of("Car", "Wheel[2]"));
        // A single string rather than a list leaves the slot unowned.
        adapter.set(ns, owner, "Car");
        assertNull(ns.eContainer());
        // Wheel[2] selects the second wheel, so the index is 1-based.
        adapter.set(ns, owner, List.of("Car", "Wheel[2]"));
        assertSame(wheels.get(1), ns.eContainer());
        // A name without an index selects the first wheel.
        adapter.set(ns, owner, List.of("Wheel"));
        assertSame(wheels.get(0), ns.eContainer());
        // Only two wheels exist, so Wheel[4] creates wheels 3 and 4 in P; ns then lands in the
        // fourth.
        adapter.set(ns, owner, List.of("Car", "Wheel[4]"));
        List<EObject> all = instances(wheelSlot);
        assertEquals(List.of("car.wheel[3]", "car.wheel[4]"),
                all.subList(2, 4).stream().map(w -> w.eGet(M2Element.NamedElement$name)).collect(Collectors.toList()));
        assertSame(el("P"), all.get(3).eContainer());
        assertSame(all.get(3), ns.eContainer());

        // Part types in a cycle: a name found nowhere ends the search at the top instance; a path
        // from below the top block keeps its later names.
        property(el("P::Wheel"), "car", el("P::Car"), el("MD Customization for SysML::additional_stereotypes::PartProperty"));
        adapter.set(ns, owner, List.of("Bogus"));
        assertSame(car, ns.eContainer());
        adapter.set(ns, owner, List.of("Wheel", "Car"));
        // The owner is a new Car instance, and it is the instance value of the first wheel's car
        // slot.
        assertEquals(List.of(el("P::Car")), list(ns.eContainer(), "classifier"));
        assertEquals(List.of(ns.eContainer()), instances(slot(wheels.get(0), "P::Wheel::car")));
    }

    @Test
    void multiplicityAddsAndRemovesPartInstancesWithinTheBounds() throws Exception {
        // Bounds 2 to 4: the slot starts with two wheels and may grow to four.
        load("J6", 2, 4);
        EObject car = el("P::car");
        adapter.add(car, T.getTwcClass_RecursiveInstanceWithSlots(), el("P::Car"), -1);
        EObject wheelSlot = list(car, "slot").get(1);
        EObject iv1 = list(wheelSlot, "value").get(0);
        EStructuralFeature m = T.getTwcClass_MultiplicityOfInstance();
        // The multiplicity is read on one instance value of the slot and gives the slot's value
        // count.
        assertEquals("2", adapter.get(iv1, m));

        // Going from 2 to 4 creates wheels 3 and 4, named car.Wheel[3] and car.Wheel[4], each with
        // a size slot.
        adapter.set(iv1, m, "4");
        assertEquals("4", adapter.get(iv1, m));
        List<EObject> wheels = instances(wheelSlot);
        assertEquals("car.Wheel[3]", wheels.get(2).eGet(M2Element.NamedElement$name));
        assertEquals("car.Wheel[4]", wheels.get(3).eGet(M2Element.NamedElement$name));
        assertEquals(List.of(el("P::Wheel::size")), features(list(wheels.get(3), "slot")));
        assertEquals("Wheel[2]", adapter.get(wheels.get(1), T.getTwcClass_ArrayName()));
        // car is the top instance with no parent slot, so its array name cannot be read.
        MPException e = assertThrows(MPDisconnectionException.class, () -> adapter.get(car, T.getTwcClass_ArrayName()));
        assertTrue(e.getMessage().endsWith("single instance parent convention"), e.getMessage());

        // From 4: 5 exceeds the upper bound, 0 is below the lower bound, x is not a number, and 2
        // is refused although 3 is accepted, so a drop of two in one call fails.
        for (String bad : new String[] {"5", "2", "0", "x"}) {
            assertThrows(MPInvalidException.class, () -> adapter.set(iv1, m, bad));
        }
        adapter.set(iv1, m, "3");
        assertEquals("3", adapter.get(iv1, m));
        // The wheel taken out of the slot stays contained in P.
        assertSame(el("P"), wheels.get(3).eContainer());
        adapter.set(iv1, m, "2");
        // 1 is below the lower bound of 2, so the count stays at 2.
        assertThrows(MPInvalidException.class, () -> adapter.set(iv1, m, "1"));
        assertEquals("2", adapter.get(iv1, m));

        // Without an upper value nothing may be added; an unlimited one allows 10 per call.
        EObject wheel = el("P::Car::wheel");
        adapter.set(wheel, M2Element.MultiplicityElement$upperValue, null);
        // With no upper value, growing from 2 to 3 is refused.
        assertThrows(MPInvalidException.class, () -> adapter.set(iv1, m, "3"));
        adapter.set(wheel, M2Element.MultiplicityElement$upperValue, adapter.instantiate(
                M2Element.LiteralUnlimitedNatural, Map.of(M2Element.LiteralUnlimitedNatural$value, -1)));
        // The limit is 10 per call: from 2, 13 adds eleven and is refused, while 12 adds ten and
        // is accepted.
        assertThrows(MPInvalidException.class, () -> adapter.set(iv1, m, "13"));
        adapter.set(iv1, m, "12");
        assertEquals("12", adapter.get(iv1, m));
    }

    @Test
    void elementPathsRunFromTheSlotToTheRootInstance() throws Exception {
        load("J8", 1, 4);
        EObject car = el("P::car");
        adapter.add(car, T.getTwcClass_RecursiveInstanceWithSlots(), el("P::Car"), -1);
        EObject w1 = instances(list(car, "slot").get(1)).get(0);
        EObject size = list(w1, "slot").get(0);
        EObject mass = list(car, "slot").get(0);
        // Supported type is true for a slot and false for a block.
        assertEquals(true, adapter.get(size, I.getInternalClass_SupportedType()));
        assertEquals(false, adapter.get(el("P::Car"), I.getInternalClass_SupportedType()));
        // The path runs from the slot's feature name through the wheel's array name to the top
        // classifier's name, Car.
        assertEquals(List.of(List.of("size", "Wheel[1]", "Car")), adapter.get(size, I.getInternalClass_ElementPath()));
        assertEquals(List.of(List.of("mass", "Car")), adapter.get(mass, I.getInternalClass_ElementPath()));
        assertEquals("Wheel[1]", adapter.get(w1, T.getTwcClass_ArrayName()));

        adapter.set(el("P::Car::wheel"), M2Element.MultiplicityElement$upperValue, null);
        // Without an upper value the index is dropped, in both the path and the array name.
        assertEquals(List.of(List.of("size", "Wheel", "Car")), adapter.get(size, I.getInternalClass_ElementPath()));
        assertEquals("Wheel", adapter.get(w1, T.getTwcClass_ArrayName()));
        // car is not a slot, so an element path is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> adapter.get(car, I.getInternalClass_ElementPath()));
    }

    // ---- fixture

    /**
     * Loads project name: package P with block Car (mass: Real «ValueProperty», wheel: Wheel[lower..upper]
     * «PartProperty» with an association), block Wheel (size: Integer «ValueProperty»), the instances
     * car (no classifier) and twin (no classifier), and gauge, whose slots hold one value of each kind
     * for the attributes of block Gauge; package Types holds the primitive types and Color{Red, Green}.
     */
    private void load(String name, Integer lower, Integer upper) throws Exception {
        EObject model = ModelBuilder.model(NS, name);
        // The shared prefix of the PartProperty and ValueProperty stereotypes.
        String md = "MD Customization for SysML::additional_stereotypes::";
        EObject block = stereotype(model, "SysML::Blocks::Block");
        EObject part = stereotype(model, md + "PartProperty");
        EObject value = stereotype(model, md + "ValueProperty");
        EObject types = create(model, "packagedElement", "Package", "Types");
        Map<String, EObject> t = new HashMap<>();
        for (String n : new String[] {"Real", "Integer", "Boolean", "String", "UnlimitedNatural"}) {
            t.put(n, create(types, "packagedElement", "PrimitiveType", n));
        }
        EObject color = create(types, "packagedElement", "Enumeration", "Color");
        EObject red = create(color, "ownedLiteral", "EnumerationLiteral", "Red");
        create(color, "ownedLiteral", "EnumerationLiteral", "Green");
        EObject p = create(model, "packagedElement", "Package", "P");
        EObject car = create(p, "packagedElement", "Class", "Car");
        EObject wheel = create(p, "packagedElement", "Class", "Wheel");
        EObject gauge = create(p, "packagedElement", "Class", "Gauge");
        applyStereotype(car, block);
        applyStereotype(wheel, block);
        property(car, "mass", t.get("Real"), value);
        EObject w = property(car, "wheel", wheel, part);
        // The wheel part is made a member end of an association in P.
        add(create(p, "packagedElement", "Association"), "memberEnd", w);
        // A null bound leaves that value unset; tests pass a null upper to get a part with no
        // upper bound.
        if (lower != null) {
            add(create(w, "lowerValue", "LiteralInteger"), "value", lower);
        }
        if (upper != null) {
            add(create(w, "upperValue", "LiteralUnlimitedNatural"), "value", upper);
        }
        property(wheel, "size", t.get("Integer"), value);
        // car and twin start without classifiers, so the jobs under test are the ones that add
        // them.
        create(p, "packagedElement", "InstanceSpecification", "car");
        EObject twin = create(p, "packagedElement", "InstanceSpecification", "twin");
        EObject g = create(p, "packagedElement", "InstanceSpecification", "gauge");
        slot(g, property(gauge, "flag", t.get("Boolean"), value), "LiteralBoolean", true);
        // count gets a slot with no value at all, which reads as an empty string.
        slot(g, property(gauge, "count", t.get("Integer"), value), null, null);
        slot(g, property(gauge, "limit", t.get("UnlimitedNatural"), value), "LiteralUnlimitedNatural", -1);
        slot(g, property(gauge, "label", t.get("String"), value), "LiteralString", null);
        slot(g, property(gauge, "color", color, value), "InstanceValue", red);
        slot(g, property(gauge, "ref", car, part), "InstanceValue", twin);
        // paint gets an instance value with no instance.
        slot(g, property(gauge, "paint", color, value), "InstanceValue", null);
        EObject file = property(gauge, "file", t.get("String"), value);
        // file gets an ElementValue default, which makes its default value refuse changes.
        create(file, "defaultValue", "ElementValue");
        slot(g, file, "ElementValue", null);
        slot(g, property(gauge, "none", t.get("String"), value), "LiteralNull", null);
        adapter = TwcTestSupport.open(NS, name, List.of(model));
        // el searches this root, the first content of the opened resource.
        root = adapter.getResource().getContents().get(0);
    }

    private static EObject property(EObject owner, String name, EObject type, EObject stereotype) {
        // Every property is composite and gets the given stereotype, for value and part properties
        // alike.
        EObject prop = create(owner, "ownedAttribute", "Property", name);
        add(prop, "type", type);
        add(prop, "aggregation", "composite");
        applyStereotype(prop, stereotype);
        return prop;
    }

    /** A slot of is for the feature, holding a value of that kind (none when kind is null). */
    private static void slot(EObject is, EObject feature, String kind, Object value) {
        EObject slot = create(is, "slot", "Slot");
        add(slot, "definingFeature", feature);
        if (kind != null) {
            EObject v = create(slot, "value", kind);
            // The value is stored in instance for an InstanceValue, in element for an
            // ElementValue, and in value for every literal kind.
            String f = kind.equals("InstanceValue") ? "instance" : kind.equals("ElementValue") ? "element" : "value";
            if (value != null) {
                add(v, f, value);
            }
        }
    }

    /** The slot of is for the feature of that qualified name. */
    private EObject slot(EObject is, String feature) {
        // findFirst().get() throws NoSuchElementException when the instance has no slot for that
        // feature.
        return list(is, "slot").stream().filter(s -> el(feature).equals(s.eGet(TwcConstants.Slot$definingFeature))).findFirst().get();
    }

    private EObject el(String qualifiedName) {
        return ModelBuilder.find(root, qualifiedName);
    }

    private static List<Object> features(List<EObject> slots) {
        // Gives the defining features in slot order, so order-sensitive tests can compare lists.
        return slots.stream().map(s -> s.eGet(TwcConstants.Slot$definingFeature)).collect(Collectors.toList());
    }
}
