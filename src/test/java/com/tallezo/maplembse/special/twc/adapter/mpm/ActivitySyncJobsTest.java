package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.el;
import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.ModelBuilder;

/** J18: parameters of an activity mirrored as pins of the actions calling it, and its parameter nodes. */
class ActivitySyncJobsTest {

    /**
     * P holds types Integer and Real; activity Calc; activity Act with in-parameters q and e, their
     * nodes nq and ne, flows nq→ne and ne→ne; activity Main with action cba calling Calc and action cba2.
     */
    private static TwcAdapter open(String project) throws Exception {
        EObject m = ModelBuilder.model(TwcTestSupport.NS_URI_2021, project);
        EObject p = create(m, "packagedElement", "Package", "P");
        create(p, "packagedElement", "PrimitiveType", "Integer");
        create(p, "packagedElement", "PrimitiveType", "Real");
        EObject calc = create(p, "packagedElement", "Activity", "Calc");
        EObject act = create(p, "packagedElement", "Activity", "Act");
        for (String n : new String[] {"q", "e"}) {
            add(create(act, "node", "ActivityParameterNode", "n" + n), "parameter", create(act, "ownedParameter", "Parameter", n));
        }
        for (String[] f : new String[][] {{"nq", "ne"}, {"ne", "ne"}}) {
            EObject flow = create(act, "edge", "ObjectFlow");
            add(flow, "source", find(act, "P::Act::" + f[0]));
            add(flow, "target", find(act, "P::Act::" + f[1]));
        }
        EObject main = create(p, "packagedElement", "Activity", "Main");
        add(create(main, "node", "CallBehaviorAction", "cba"), "behavior", calc);
        create(main, "node", "CallBehaviorAction", "cba2");
        return TwcTestSupport.open(TwcTestSupport.NS_URI_2021, project, List.of(m));
    }

    /** The values of the named features of eObj. */
    private static List<Object> of(EObject eObj, String... features) {
        return Arrays.stream(features).map(f -> eObj.eGet(eObj.eClass().getEStructuralFeature(f))).toList();
    }

    @Test
    void parametersArePinsOfEveryCallingActionThroughDirectionNameTypeAndDeletion() throws Exception {
        TwcAdapter a = open("Pins");
        EObject calc = el(a, "Calc"), cba = el(a, "Main::cba"), cba2 = el(a, "Main::cba2");
        EObject integer = el(a, "Integer"), real = el(a, "Real");
        EObject x = a.instantiate(M2Element.Parameter, Map.of(M2Element.NamedElement$name, "x",
                M2Element.Parameter$direction, MPMActivitySync.PARAMETER_IN, M2Element.TypedElement$type, integer));

        a.add(calc, M2Element.Behavior$ownedParameter, x, -1);
        EObject node = list(calc, "node").get(0);
        assertSame(x, of(node, "parameter").get(0));
        assertEquals(List.of("x", x, integer), of(list(cba, "argument").get(0), "name", "syncElement", "type"));

        a.set(x, M2Element.Parameter$direction, MPMActivitySync.PARAMETER_OUT);
        assertEquals(List.of(), list(cba, "argument"));
        EObject out = list(cba, "result").get(0);
        assertEquals(List.of("x", x), of(out, "name", "syncElement"));
        assertEquals(List.of(node), list(calc, "node"));

        a.set(x, M2Element.NamedElement$name, "y");
        assertEquals(List.of("y", "y", "y"), List.of(of(x, "name").get(0), of(node, "name").get(0), of(out, "name").get(0)));
        a.set(out, M2Element.TypedElement$type, real);
        assertEquals(List.of(real, real, real), List.of(of(x, "type").get(0), of(node, "type").get(0), of(out, "type").get(0)));
        a.set(cba2, M2Element.CallBehaviorAction$behavior, calc);
        EObject out2 = list(cba2, "result").get(0);
        assertEquals(List.of("y", x, real), of(out2, "name", "syncElement", "type"));

        // a pin added to one caller becomes an in-parameter of the activity, mirrored on the other caller
        EObject pin = a.instantiate(M2Element.InputPin, Map.of(M2Element.NamedElement$name, "z"));
        a.add(cba, M2Element.InvocationAction$argument, pin, -1);
        EObject z = (EObject) of(pin, "syncElement").get(0);
        assertEquals(List.of(x, z), list(calc, "ownedParameter"));
        assertEquals(List.of(MPMActivitySync.PARAMETER_IN), of(z, "direction"));
        assertEquals(List.of(z), of(list(cba2, "argument").get(0), "syncElement"));
        // deleting a parameter deletes its pins and its node
        a.delete(z);
        assertEquals(List.of(List.of(x), List.of(node)), of(calc, "ownedParameter", "node"));
        assertEquals(List.of(List.of(), List.of()), List.of(list(cba, "argument"), list(cba2, "argument")));

        // deleting an input pin of an inout parameter narrows it to out; deleting the pin of an out-parameter deletes it
        EObject w = a.instantiate(M2Element.Parameter, Map.of(M2Element.NamedElement$name, "w",
                M2Element.Parameter$direction, MPMActivitySync.PARAMETER_INOUT));
        a.add(calc, M2Element.Behavior$ownedParameter, w, -1);
        assertEquals(3, list(calc, "node").size());
        a.delete(list(cba, "argument").get(0));
        assertEquals(List.of(MPMActivitySync.PARAMETER_OUT), of(w, "direction"));
        assertEquals(List.of(), list(cba2, "argument"));
        assertEquals(1, list(w, "_activityParameterNodeOfParameter").size());
        a.delete(out2);
        assertEquals(List.of(List.of(w), list(w, "_activityParameterNodeOfParameter")), of(calc, "ownedParameter", "node"));
        assertEquals(List.of(List.of(w), List.of(w)), List.of(of(list(cba, "result").get(0), "syncElement"),
                of(list(cba2, "result").get(0), "syncElement")));
        assertEquals(1, list(cba, "result").size());

        // deleting an inout parameter left with one node cannot narrow it at its pins; a pin deleted
        // after that still deletes its parameter
        EObject v = a.instantiate(M2Element.Parameter, Map.of(M2Element.Parameter$direction, MPMActivitySync.PARAMETER_INOUT));
        a.add(calc, M2Element.Behavior$ownedParameter, v, -1);
        a.delete(list(v, "_activityParameterNodeOfParameter").get(0));
        a.delete(v);
        a.delete(list(cba, "result").get(0));
        assertEquals(List.of(), list(calc, "ownedParameter"));
    }

    @Test
    void parameterNodesFollowTheirFlowsAndWrongValuesAreRejected() throws Exception {
        TwcAdapter a = open("Nodes");
        EObject act = el(a, "Act"), q = el(a, "Act::q"), e = el(a, "Act::e"), nq = el(a, "Act::nq");

        // the IN node (outgoing flow) goes with its flow, and a new OUT node is made
        a.set(q, M2Element.Parameter$direction, MPMActivitySync.PARAMETER_OUT);
        assertFalse(list(act, "node").contains(nq));
        assertEquals(1, list(act, "edge").size());
        EObject nodeQ = list(q, "_activityParameterNodeOfParameter").get(0);
        assertEquals(List.of(act, "q"), List.of(nodeQ.eContainer(), of(nodeQ, "name").get(0)));
        // a node with flows in and out cannot be classed
        assertThrows(MPIllegalStateException.class, () -> a.set(e, M2Element.Parameter$direction, MPMActivitySync.PARAMETER_OUT));

        // after that failure, deleting the pin of a parameter still deletes the parameter
        EObject cba2 = el(a, "Main::cba2");
        a.set(cba2, M2Element.CallBehaviorAction$behavior, act);
        a.delete(list(cba2, "result").get(0));
        assertFalse(list(act, "ownedParameter").contains(q));

        assertThrows(MPInvalidException.class, () -> a.add(act, M2Element.Behavior$ownedParameter, el(a, "Calc"), -1));
        assertThrows(MPInvalidException.class, () -> a.set(e, M2Element.Parameter$direction, "in"));
        assertThrows(MPInvalidException.class, () -> a.set(cba2, M2Element.CallBehaviorAction$behavior, el(a, "Real")));
        EObject loose = a.instantiate(M2Element.InputPin, Map.of());
        assertThrows(MPInvalidException.class, () -> a.set(loose, M2Element.TypedElement$type, el(a, "Real")));
    }
}
