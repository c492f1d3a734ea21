/*
 * Builds a SysML-style model on the server, opens it with an adapter and reads the derived formula
 * features of MSEPackage's InternalClass through the adapter's get and set. One test follows a
 * formula from its constraint block through constraint properties, a connector, instances and a
 * slot, and writes a value back into the slot. The other test checks the message each feature
 * gives for an element it cannot handle. The test methods read the model only by qualified names
 * under P, so open must create every element they name.
 */
package com.tallezo.maplembse.special.twc.adapter.formula;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.el;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;
import static standin.twc.ModelBuilder.stereotype;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;

import standin.twc.ModelBuilder;

/** J19: what a formula evaluation reads from constraint blocks, their uses, connectors and instances. */
class FormulaJobsTest {

    /**
     * Shorthand for the package whose InternalClass features every assertion reads.
     */
    private static final MSEPackage I = MSEPackage.eINSTANCE;
    /**
     * Qualified-name prefix of the stereotypes that attribute applies to properties.
     */
    private static final String MD = "MD Customization for SysML::additional_stereotypes::";

    /**
     * P holds Real; constraint blocks Newton (rule "F = m * a", parameters F, m, a) and Hooke
     * (parameter x, no rule); block Engine with eq2:Newton; block Car with eq:Newton, spring:Hooke,
     * mass:Real, part engine:Engine and connector bc (m of eq to mass); instances car (Car, slot of
     * mass holding 0.0) and both (Car and Engine).
     */
    private static TwcAdapter open(String project) throws Exception {
        EObject m = ModelBuilder.model(TwcTestSupport.NS_URI_2021, project);
        EObject p = create(m, "packagedElement", "Package", "P");
        EObject real = create(p, "packagedElement", "PrimitiveType", "Real");
        EObject newton = classifier(m, p, "Newton", "SysML::ConstraintBlocks::ConstraintBlock");
        // Constraint k with an opaque-expression body; this text is what FormulaString later
        // returns for Newton and for eq.
        add(create(create(newton, "ownedRule", "Constraint", "k"), "specification", "OpaqueExpression"), "body", "F = m * a");
        EObject hooke = classifier(m, p, "Hooke", "SysML::ConstraintBlocks::ConstraintBlock");
        EObject engine = classifier(m, p, "Engine", "SysML::Blocks::Block");
        EObject car = classifier(m, p, "Car", "SysML::Blocks::Block");
        // Hooke gets a parameter but no rule, which is what the "Unable to find any constraint"
        // rejection expects.
        attribute(m, hooke, "x", "ConstraintParameter", null);
        for (String n : new String[] {"F", "m", "a"}) {
            attribute(m, newton, n, "ConstraintParameter", null);
        }
        // eq2 on Engine is typed by Newton, so Newton's formula instances hold both eq and eq2.
        attribute(m, engine, "eq2", "deprecated elements::ConstraintProperty", newton);
        EObject eq = attribute(m, car, "eq", "deprecated elements::ConstraintProperty", newton);
        attribute(m, car, "spring", "deprecated elements::ConstraintProperty", hooke);
        EObject mass = attribute(m, car, "mass", "ValueProperty", real);
        attribute(m, car, "engine", "PartProperty", engine);
        // Connector bc: the first end reaches Newton::m through the part eq, and the second
        // reaches mass; this makes eq connected and gives bc and mass their reach.
        EObject bc = create(car, "ownedConnector", "Connector", "bc");
        EObject e1 = create(bc, "end", "ConnectorEnd");
        add(e1, "role", find(p, "P::Newton::m"));
        add(e1, "partWithPort", eq);
        add(create(bc, "end", "ConnectorEnd"), "role", mass);
        // Instance car has one slot for mass holding LiteralReal 0.0, later read as the string
        // "0.0".
        EObject is = create(p, "packagedElement", "InstanceSpecification", "car");
        add(is, "classifier", car);
        EObject slot = create(is, "slot", "Slot");
        add(slot, "definingFeature", mass);
        add(create(slot, "value", "LiteralReal"), "value", 0.0);
        // Instance both has two classifiers, so it lies in Car's scope but gets no single
        // evaluation context.
        EObject both = create(p, "packagedElement", "InstanceSpecification", "both");
        add(both, "classifier", car);
        add(both, "classifier", engine);
        return TwcTestSupport.open(TwcTestSupport.NS_URI_2021, project, List.of(m));
    }

    /**
     * Creates a Class in p and applies the model's stereotype of that qualified name.
     */
    private static EObject classifier(EObject m, EObject p, String name, String stereotype) {
        EObject c = create(p, "packagedElement", "Class", name);
        applyStereotype(c, stereotype(m, stereotype));
        return c;
    }

    /**
     * Creates a Property stereotyped with MD plus the given name, and sets its type only when one
     * is given.
     */
    private static EObject attribute(EObject m, EObject owner, String name, String stereotype, EObject type) {
        EObject a = create(owner, "ownedAttribute", "Property", name);
        applyStereotype(a, stereotype(m, MD + stereotype));
        if (type != null) {
            add(a, "type", type);
        }
        return a;
    }

    @Test
    void aFormulaIsReadFromItsConstraintBlockAndBoundToBlocksConnectorsAndInstances() throws Exception {
        TwcAdapter a = open("Formulas");
        EObject newton = el(a, "Newton"), car = el(a, "Car"), eq = el(a, "Car::eq"), mass = el(a, "Car::mass");
        EObject bc = el(a, "Car::bc"), is = el(a, "car");
        // The only slot of car, the one defining mass.
        EObject slot = Util.getEList(is, TwcConstants.InstanceSpecification$slot).get(0);

        assertEquals("F = m * a", a.get(newton, I.getInternalClass_FormulaString()));
        // The constraint property eq yields the same text as its type Newton.
        assertEquals("F = m * a", a.get(eq, I.getInternalClass_FormulaString()));
        // No language is set on the expression, so the value is null.
        assertNull(a.get(newton, I.getInternalClass_FormulaLanguage()));
        // Each constraint parameter of Newton maps to its own name as variable.
        assertEquals(Map.of(el(a, "Newton::F"), "F", el(a, "Newton::m"), "m", el(a, "Newton::a"), "a"),
                a.get(eq, I.getInternalClass_FormulaVariableMap()));
        assertEquals(true, a.get(eq, I.getInternalClass_ConnectedFormulaElement()));
        assertEquals(false, a.get(el(a, "Car::spring"), I.getInternalClass_ConnectedFormulaElement()));
        // Car's formula instances are its constraint properties eq and spring plus eq2, which
        // comes through its part engine.
        assertEquals(Set.of(eq, el(a, "Car::spring"), el(a, "Engine::eq2")), set(a.get(car, I.getInternalClass_FormulaInstance())));
        // Newton's instances are only the properties typed by it, so spring is left out.
        assertEquals(Set.of(eq, el(a, "Engine::eq2")), set(a.get(newton, I.getInternalClass_FormulaInstance())));

        // Car's scope lists the instances classified by it, car before both.
        assertEquals(List.of(is, el(a, "both")), a.get(car, I.getInternalClass_FormulaScope()));
        assertEquals(car, a.get(is, I.getInternalClass_FormulaEvaluationContext()));
        assertNull(a.get(el(a, "both"), I.getInternalClass_FormulaEvaluationContext()));
        // Each property with a slot maps to that slot; here mass maps to its single slot.
        assertEquals(Map.of(mass, slot), a.get(is, I.getInternalClass_VariableStorageMap()));
        assertEquals("0.0", a.get(slot, I.getInternalClass_VariableValue()));
        // The string "1200" is stored into the existing LiteralReal as the number 1200.0.
        a.set(slot, I.getInternalClass_VariableValue(), "1200");
        EObject literal = Util.getEList(slot, TwcConstants.Slot$value).get(0);
        assertEquals(1200.0, literal.eGet(M2Element.LiteralReal$value));

        // From bc only mass is reached, not the Newton::m end; mass reaches back to bc, and bc's
        // reach scope is eq, the part with port of its other end.
        assertEquals(List.of(mass), a.get(bc, I.getInternalClass_ElementReach()));
        assertEquals(List.of(bc), a.get(mass, I.getInternalClass_ElementReach()));
        assertEquals(List.of(eq), a.get(bc, I.getInternalClass_ElementReachScope()));
    }

    @Test
    void elementsAFormulaCannotUseAreRejected() throws Exception {
        TwcAdapter a = open("Rejections");
        // each modifier's own exception, retried by the adapter's get
        assertRejected(a, "Engine", I.getInternalClass_FormulaString(), " does not work for ");
        assertRejected(a, "Hooke", I.getInternalClass_FormulaString(), "Unable to find any constraint related to");
        assertRejected(a, "Car", I.getInternalClass_ConnectedFormulaElement(), "is not a constraint property.");
        // ElementReach asks for a connector or a connected element, and Car is neither.
        assertRejected(a, "Car", I.getInternalClass_ElementReach(), " does not work with ");
    }

    private static void assertRejected(TwcAdapter a, String element, EStructuralFeature feature, String message) {
        // Passes the actual message as the assertion text so a mismatch shows what was thrown.
        String text = assertThrows(MPDisconnectionException.class, () -> a.get(el(a, element), feature)).getMessage();
        assertTrue(text.contains(message), text);
    }

    /**
     * Compares without regard to order, because the order of formula instances is not asserted.
     */
    private static Set<Object> set(Object list) {
        return new HashSet<>((List<?>) list);
    }
}
