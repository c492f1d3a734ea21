/*
 * Exercises sharing and unsharing instance specifications through the adapter's internal
 * ShareInstance and UnsharedInstance features, where the share code opens SWT dialogs that the
 * test answers itself. Each test builds a small SysML model with load and then calls the adapter
 * with a path of names. Callbacks registered with onDialog answer the dialog: press picks a name
 * in the selection list, and acknowledge closes a message box. Both callbacks record in `shown`
 * what the dialog offered, so the assertions can check the dialog's content as well as the
 * resulting slots.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.instances;
import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.list;
import static com.tallezo.maplembse.special.twc.adapter.TwcTestSupport.onDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.stereotype;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcTestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.openmbee.mpspi.exceptions.MPInvalidException;

import standin.twc.ModelBuilder;

/** J7: share and unshare instances, answering the SWT dialogs the code opens (under Xvfb). */
class ShareInstanceJobsTest {

    /**
     * Namespace URI used both to build the model and to open the adapter on it, so the two match.
     */
    private static final String NS = TwcTestSupport.NS_URI_2021;
    private static final MSEPackage I = MSEPackage.eINSTANCE;

    /** What the answered dialogs showed: the offered names, or the message. */
    private final List<String> shown = new ArrayList<>();
    /**
     * Set by load at the start of each test, so every test works on its own freshly opened
     * project.
     */
    private TwcAdapter adapter;
    /**
     * First content of the adapter's resource; el resolves qualified names from here.
     */
    private EObject root;

    @Test
    void anInstancePickedInTheDialogIsSharedOnceAndUnshared() throws Exception {
        load("J7");
        EObject sys = el("P::sys");
        EObject sensorA = el("P::sensorA");
        List<String> path = List.of("Sys", "Sensor", "value");
        // Type check is true for a Sensor instance and for the Class metaclass itself, but false
        // for a comment of P.
        EStructuralFeature check = I.getInternalClass_SharedInstanceTypeCheck();
        assertEquals(true, adapter.get(sensorA, check));
        assertEquals(true, adapter.get(M2Element.Class, check));
        assertEquals(false, adapter.get(list(el("P"), "ownedComment").get(0), check));
        // Reading ShareInstance on an element gives the element itself back.
        assertSame(sys, adapter.get(sys, I.getInternalClass_ShareInstance()));

        // Each callback is registered before the call that opens its dialog, because set does not
        // return until the dialog is answered.
        onDialog(d -> press(d, "P::sensorA"));
        set(sys, path);
        // The list offers the Sensor instances sensorA and sensorB; a set is compared because the
        // order of the offered names is not asserted.
        assertEquals(Set.of("P::sensorA", "P::sensorB"), Set.copyOf(shown));
        EObject slot = list(sys, "slot").get(0);
        // The share created a slot on sys defined by Sys::s, the feature named second in the path,
        // holding the picked instance.
        assertSame(el("P::Sys::s"), slot.eGet(TwcConstants.Slot$definingFeature));
        assertEquals(List.of(sensorA), instances(slot));

        // The place is taken: after the pick only the "unshare first" message shows.
        onDialog(d -> press(d, "P::sensorB"));
        // A second callback is queued for the message box that follows the pick.
        onDialog(this::acknowledge);
        set(sys, path);
        assertEquals("Please unshare the existing instance", shown.get(shown.size() - 1));
        assertEquals(List.of(slot), list(sys, "slot"));
        assertEquals(List.of(sensorA), instances(slot));

        // sensorA is now shared into sys2 as well.
        onDialog(d -> press(d, "P::sensorA"));
        set(el("P::sys2"), path);
        EObject id = list(sensorA, "slot").get(0);
        // The id slot of sensorA reports one path, read leaf first: its feature id, then Sensor,
        // then Sys.
        assertEquals(List.of(List.of("id", "Sensor", "Sys")), adapter.get(id, I.getInternalClass_ElementPath()));

        // Unsharing removes only sys's slot; sensorA stays owned by P, and sys2 keeps holding it.
        adapter.unset(sys, I.getInternalClass_UnsharedInstance(), path);
        assertTrue(list(sys, "slot").isEmpty());
        assertSame(el("P"), sensorA.eContainer());
        assertEquals(List.of(sensorA), instances(list(el("P::sys2"), "slot").get(0)));
    }

    @Test
    void sharingChecksThePathMakesMissingInstancesAndCanBeCancelled() throws Exception {
        load("J7b");
        EObject sys = el("P::sys");
        List<String> path = List.of("Sys", "Sensor", "value");
        EStructuralFeature share = I.getInternalClass_ShareInstance();
        // Sharing on the block P::Sys, and sharing with a plain string instead of a list, both
        // return without an exception and are not wrapped in the timeout.
        adapter.set(el("P::Sys"), share, path);
        adapter.set(sys, share, "Sys");
        // orphan was built with no classifier, so the share is refused before any dialog opens.
        MPInvalidException e = assertThrows(MPInvalidException.class, () -> adapter.set(el("P::orphan"), share, path));
        assertTrue(e.getMessage().startsWith("Instance doesn't have a classifier"), e.getMessage());
        // The path starts with Car, which is not sys's classifier, so the lookup fails at once.
        e = assertThrows(MPInvalidException.class, () -> adapter.set(sys, share, List.of("Car", "Sensor", "value")));
        assertEquals("Unable to find the classifier for the instance to share", e.getMessage());
        // Here the mismatch (Car) sits in the middle of the path, so the call runs under the
        // timeout in case a dialog opens; it still ends in the same error.
        e = assertThrows(MPInvalidException.class, () -> waiting(() -> adapter.set(sys, share, List.of("Sys", "Car", "Sensor", "value"))));
        assertEquals("Unable to find the classifier for the instance to share", e.getMessage());
        // Pressing Cancel (null) leaves sys without any slot.
        onDialog(d -> press(d, null));
        set(sys, path);
        assertTrue(list(sys, "slot").isEmpty());

        onDialog(d -> press(d, "P::sensorB"));
        set(sys, List.of("Sys", "Sub", "Sensor", "value"));
        // A path through Sub makes the missing middle instance: sys.sub, classified by Sub, is
        // held in sys's slot, and the picked sensorB goes into sub's own slot.
        EObject sub = el("P::sys.sub");
        assertEquals(List.of(sub), instances(list(sys, "slot").get(0)));
        assertEquals(List.of(el("P::Sub")), list(sub, "classifier"));
        assertEquals(List.of(el("P::sensorB")), instances(list(sub, "slot").get(0)));

        // Two values in the place: only a message, nothing changes.
        onDialog(this::acknowledge);
        // sys3's slot holds two values, so the unshare only shows a message and leaves both
        // instances in place.
        waiting(() -> adapter.unset(el("P::sys3"), I.getInternalClass_UnsharedInstance(), path));
        assertEquals("Unshare for multiplicity > 1 is not supported yet", shown.get(shown.size() - 1));
        assertEquals(List.of(el("P::sensorA"), el("P::sensorB")), instances(list(el("P::sys3"), "slot").get(0)));
    }

    /**
     * Loads a project with blocks Sys (s: Sensor, sub: Sub), Sub (t: Sensor) and Sensor (id: Integer),
     * the parts «PartProperty» with associations, and in package P a comment and the instances
     * sys and sys2 (Sys, no slots), sys3 (Sys, s holding sensorA and sensorB), sensorA (Sensor, id 7),
     * sensorB (Sensor) and orphan (no classifier).
     */
    private void load(String name) throws Exception {
        EObject model = ModelBuilder.model(NS, name);
        EObject block = stereotype(model, "SysML::Blocks::Block");
        EObject partProperty = stereotype(model, "MD Customization for SysML::additional_stereotypes::PartProperty");
        EObject p = create(model, "packagedElement", "Package", "P");
        EObject sysBlock = create(p, "packagedElement", "Class", "Sys");
        EObject sub = create(p, "packagedElement", "Class", "Sub");
        EObject sensor = create(p, "packagedElement", "Class", "Sensor");
        EObject s = part(sysBlock, "s", sensor, partProperty);
        part(sysBlock, "sub", sub, partProperty);
        part(sub, "t", sensor, partProperty);
        for (EObject b : List.of(sysBlock, sub, sensor)) {
            applyStereotype(b, block);
        }
        EObject id = create(sensor, "ownedAttribute", "Property", "id");
        add(id, "type", create(model, "packagedElement", "PrimitiveType", "Integer"));
        create(p, "ownedComment", "Comment");
        EObject sensorA = instance(p, "sensorA", sensor);
        // sensorA gets a value 7 for id, so it owns a slot whose ElementPath the first test reads.
        EObject idSlot = create(sensorA, "slot", "Slot");
        add(idSlot, "definingFeature", id);
        add(create(idSlot, "value", "LiteralInteger"), "value", 7);
        EObject sensorB = instance(p, "sensorB", sensor);
        instance(p, "sys", sysBlock);
        instance(p, "sys2", sysBlock);
        // sys3 is built with two instance values in the one slot s, which drives the multiplicity
        // message in the second test.
        EObject held = create(instance(p, "sys3", sysBlock), "slot", "Slot");
        add(held, "definingFeature", s);
        add(create(held, "value", "InstanceValue"), "instance", sensorA);
        add(create(held, "value", "InstanceValue"), "instance", sensorB);
        create(p, "packagedElement", "InstanceSpecification", "orphan");
        // The adapter is opened on the built model under the test's own project name.
        adapter = TwcTestSupport.open(NS, name, List.of(model));
        root = adapter.getResource().getContents().get(0);
    }

    /** A composite «PartProperty» of the block, member end of an association. */
    private static EObject part(EObject block, String name, EObject type, EObject partProperty) {
        EObject prop = create(block, "ownedAttribute", "Property", name);
        add(prop, "type", type);
        add(prop, "aggregation", "composite");
        applyStereotype(prop, partProperty);
        // The association is created in the block's owner, package P, with the new property as a
        // member end.
        add(create(block.eContainer(), "packagedElement", "Association"), "memberEnd", prop);
        return prop;
    }

    private static EObject instance(EObject owner, String name, EObject classifier) {
        EObject is = create(owner, "packagedElement", "InstanceSpecification", name);
        add(is, "classifier", classifier);
        return is;
    }

    /** Shares through the adapter; the answers come from the threads started by onDialog. */
    private void set(EObject eObj, List<String> path) {
        waiting(() -> adapter.set(eObj, I.getInternalClass_ShareInstance(), path));
    }

    /** Runs a call that opens a dialog, failing rather than blocking forever when none answers it. */
    private static void waiting(Executable call) {
        assertTimeoutPreemptively(Duration.ofSeconds(30), call);
    }

    private EObject el(String qualifiedName) {
        return ModelBuilder.find(root, qualifiedName);
    }

    /** Selects the named instance in the open SharedInstanceDialog and presses OK, or presses Cancel for null. */
    private boolean press(Display d, String qualifiedName) {
        // The dialog is found as the first shell whose direct children include a selection list;
        // its buttons are collected by their text.
        for (Shell shell : d.getShells()) {
            org.eclipse.swt.widgets.List names = null;
            Map<String, Button> buttons = new HashMap<>();
            for (Control c : shell.getChildren()) {
                if (c instanceof org.eclipse.swt.widgets.List) {
                    names = (org.eclipse.swt.widgets.List) c;
                } else if (c instanceof Button) {
                    buttons.put(((Button) c).getText(), (Button) c);
                }
            }
            if (names != null) {
                // Every offered name is recorded before choosing, so the tests can check what the
                // dialog listed.
                shown.addAll(Arrays.asList(names.getItems()));
                if (qualifiedName != null) {
                    names.setSelection(names.indexOf(qualifiedName));
                    // setSelection does not fire events by itself in SWT, so the Selection event
                    // is sent explicitly for the dialog to see the choice.
                    names.notifyListeners(SWT.Selection, new Event());
                }
                // OK is pressed after a pick, and Cancel when no name is given.
                buttons.get(qualifiedName != null ? "OK" : "Cancel").notifyListeners(SWT.Selection, new Event());
                return true;
            }
        }
        // false means that no open shell held a selection list.
        return false;
    }

    /**
     * Records the message of the open message box and answers it with OK. On GTK the box is a native
     * dialog that SWT runs modally and knows as the display's modal dialog; OK emits its "response".
     */
    private boolean acknowledge(Display d) {
        try {
            // getModalDialog is not public, so it is called by reflection to reach the message box
            // that SWT is running.
            Method modal = Display.class.getDeclaredMethod("getModalDialog");
            modal.setAccessible(true);
            Object box = modal.invoke(d);
            // Anything other than a MessageBox is not this callback's dialog, so false is returned
            // and nothing is answered.
            if (!(box instanceof MessageBox)) {
                return false;
            }
            shown.add(((MessageBox) box).getMessage());
            Field handle = MessageBox.class.getDeclaredField("handle");
            handle.setAccessible(true);
            // The native GTK handle is read as a long, and the signal name is NUL-terminated
            // because it is passed on as a C string.
            OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), GTK.GTK_RESPONSE_OK);
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
