package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.generic.uml.adapter.M2Element.CallAction$result;
import static com.tallezo.maplembse.generic.uml.adapter.M2Element.Element$syncElement;
import static com.tallezo.maplembse.generic.uml.adapter.M2Element.InvocationAction$argument;
import static com.tallezo.maplembse.generic.uml.adapter.M2Element.NamedElement$name;
import static com.tallezo.maplembse.generic.uml.adapter.M2Element.Parameter$direction;
import static com.tallezo.maplembse.generic.uml.adapter.M2Element.TypedElement$type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.ModelBuilder;
import standin.twc.TwcServer;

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
        TwcServer server = TwcServer.get();
        server.addUser("u", "p");
        server.addProject(project, "Tests", "u", List.of(m));
        TwcAdapter adapter = TwcTestSupport.create(TwcTestSupport.NS_URI_2021);
        TwcTestSupport.load(adapter, URI.createURI("twc://" + server.getHost() + ":" + server.getPort() + "/" + project
                + "?username=u&password=p"));
        return adapter;
    }

    private static EObject el(TwcAdapter adapter, String name) {
        return find(adapter.getResource().getContents().get(0), "P::" + name);
    }

    private static List<EObject> list(EObject eObj, EStructuralFeature feature) {
        return Util.getEList(eObj, feature);
    }

    @Test
    void parametersArePinsOfEveryCallingActionThroughDirectionNameTypeAndDeletion() throws Exception {
        TwcAdapter a = open("Pins");
        EObject calc = el(a, "Calc"), cba = el(a, "Main::cba"), cba2 = el(a, "Main::cba2");
        EObject integer = el(a, "Integer"), real = el(a, "Real");
        EObject x = a.instantiate(M2Element.Parameter, Map.of(NamedElement$name, "x", Parameter$direction, MPMActivitySync.PARAMETER_IN, TypedElement$type, integer));

        a.add(calc, M2Element.Behavior$ownedParameter, x, -1);
        EObject node = list(calc, M2Element.Activity$node).get(0);
        assertSame(x, node.eGet(M2Element.ActivityParameterNode$parameter));
        EObject in = list(cba, InvocationAction$argument).get(0);
        assertEquals(List.of("x", x, integer), List.of(in.eGet(NamedElement$name), in.eGet(Element$syncElement), in.eGet(TypedElement$type)));

        a.set(x, Parameter$direction, MPMActivitySync.PARAMETER_OUT);
        assertEquals(List.of(), list(cba, InvocationAction$argument));
        EObject out = list(cba, CallAction$result).get(0);
        assertEquals(List.of("x", x), List.of(out.eGet(NamedElement$name), out.eGet(Element$syncElement)));
        assertEquals(List.of(node), list(calc, M2Element.Activity$node));

        a.set(x, NamedElement$name, "y");
        assertEquals(List.of("y", "y", "y"), List.of(x.eGet(NamedElement$name), node.eGet(NamedElement$name), out.eGet(NamedElement$name)));
        a.set(out, TypedElement$type, real);
        assertEquals(List.of(real, real, real), List.of(x.eGet(TypedElement$type), node.eGet(TypedElement$type), out.eGet(TypedElement$type)));
        a.set(cba2, M2Element.CallBehaviorAction$behavior, calc);
        EObject out2 = list(cba2, CallAction$result).get(0);
        assertEquals(List.of("y", x, real), List.of(out2.eGet(NamedElement$name), out2.eGet(Element$syncElement), out2.eGet(TypedElement$type)));

        // a pin added to one caller becomes an in-parameter of the activity, mirrored on the other caller
        EObject pin = a.instantiate(M2Element.InputPin, Map.of(NamedElement$name, "z"));
        a.add(cba, InvocationAction$argument, pin, -1);
        EObject z = (EObject) pin.eGet(Element$syncElement);
        assertEquals(List.of(x, z), list(calc, M2Element.Behavior$ownedParameter));
        assertEquals(MPMActivitySync.PARAMETER_IN, z.eGet(Parameter$direction));
        assertEquals(2, list(calc, M2Element.Activity$node).size());
        assertSame(z, list(cba2, InvocationAction$argument).get(0).eGet(Element$syncElement));
        // deleting a parameter deletes its pins and its node
        a.delete(z);
        assertEquals(List.of(x), list(calc, M2Element.Behavior$ownedParameter));
        assertEquals(List.of(), list(cba, InvocationAction$argument));
        assertEquals(List.of(), list(cba2, InvocationAction$argument));
        assertEquals(List.of(node), list(calc, M2Element.Activity$node));

        // deleting an input pin of an inout parameter narrows it to out; deleting the pin of an out-parameter deletes it
        EObject w = a.instantiate(M2Element.Parameter, Map.of(NamedElement$name, "w", Parameter$direction, MPMActivitySync.PARAMETER_INOUT));
        a.add(calc, M2Element.Behavior$ownedParameter, w, -1);
        assertEquals(3, list(calc, M2Element.Activity$node).size());
        assertEquals(2, list(cba2, CallAction$result).size());
        a.delete(list(cba, InvocationAction$argument).get(0));
        assertEquals(MPMActivitySync.PARAMETER_OUT, w.eGet(Parameter$direction));
        assertEquals(List.of(), list(cba2, InvocationAction$argument));
        assertEquals(1, list(w, M2Element.Parameter$_activityParameterNodeOfParameter).size());
        a.delete(out2);
        assertEquals(List.of(w), list(calc, M2Element.Behavior$ownedParameter));
        assertEquals(List.of(w, w), List.of(list(cba, CallAction$result).get(0).eGet(Element$syncElement), list(cba2, CallAction$result).get(0).eGet(Element$syncElement)));
        assertEquals(1, list(cba, CallAction$result).size());
        assertEquals(list(w, M2Element.Parameter$_activityParameterNodeOfParameter), list(calc, M2Element.Activity$node));
    }

    @Test
    void parameterNodesFollowTheirFlowsAndWrongValuesAreRejected() throws Exception {
        TwcAdapter a = open("Nodes");
        EObject act = el(a, "Act"), q = el(a, "Act::q"), e = el(a, "Act::e"), nq = el(a, "Act::nq");

        // the IN node (outgoing flow) goes with its flow, and a new OUT node is made
        a.set(q, Parameter$direction, MPMActivitySync.PARAMETER_OUT);
        assertFalse(list(act, M2Element.Activity$node).contains(nq));
        assertEquals(1, list(act, act.eClass().getEStructuralFeature("edge")).size());
        EObject nodeQ = list(q, M2Element.Parameter$_activityParameterNodeOfParameter).get(0);
        assertEquals(List.of(act, "q"), List.of(nodeQ.eContainer(), nodeQ.eGet(NamedElement$name)));
        // a node with flows in and out cannot be classed
        assertThrows(MPIllegalStateException.class, () -> a.set(e, Parameter$direction, MPMActivitySync.PARAMETER_OUT));

        EObject cba2 = el(a, "Main::cba2");
        a.set(cba2, M2Element.CallBehaviorAction$behavior, act);
        a.delete(list(cba2, CallAction$result).get(0));
        assertFalse(list(act, M2Element.Behavior$ownedParameter).contains(q));

        assertThrows(MPInvalidException.class, () -> a.add(act, M2Element.Behavior$ownedParameter, el(a, "Calc"), -1));
        assertThrows(MPInvalidException.class, () -> a.set(e, Parameter$direction, "in"));
        assertThrows(MPInvalidException.class, () -> a.set(cba2, M2Element.CallBehaviorAction$behavior, el(a, "Real")));
        EObject loose = a.instantiate(M2Element.InputPin, Map.of());
        assertThrows(MPInvalidException.class, () -> a.set(loose, TypedElement$type, el(a, "Real")));
    }
}
