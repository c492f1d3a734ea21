/*
 * Drives the SWT login dialog on a real display. A handler registered through
 * TwcTestSupport.onDialog reads the open shell and presses OK, while the load or login that needs
 * the dialog runs on the main thread. The single test runs its rounds in order in one JVM:
 * choosing a project for a URI without one, then replacing an unknown branch, then message boxes,
 * the last one after a dialog that throws as it opens. Later rounds so show that the dialog
 * manager still works after the earlier ones.
 */
package com.tallezo.maplembse.special.twc.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import standin.twc.ModelBuilder;
import standin.twc.TwcServer;

/** The login dialog, on a display (xvfb-run): in its own JVM, apart from the AWT use of the save job. */
class LoginDialogJobTest {

    @Test
    void aLoadWithNoProjectOpensTheDialogOnMainAndOkLoadsTheChosenProject() throws Exception {
        // Without DISPLAY the test is skipped, since SWT needs a display.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // Dialogs open only when the load runs on the thread named main.
        assertEquals("main", Thread.currentThread().getName());
        TwcServer.get().addUser("ann", "pw1");
        final String ns = TwcTestSupport.NS_URI_2021;
        TwcServer.get().addProject("Other5", "Tests", "ann", List.of(ModelBuilder.model(ns, "Other5")));
        // Two projects give the project combo a choice, with Dialog5 listed second.
        TwcServer.get().addProject("Dialog5", "Tests", "ann", List.of(ModelBuilder.model(ns, "Dialog5")));
        final TwcAdapter adapter = TwcTestSupport.create(ns);
        final List<String> seen = new ArrayList<>();
        // Combo 0 is the project combo; the handler puts Dialog5 there and presses OK.
        final AtomicBoolean answered = TwcTestSupport.onDialog(d -> pressOk(d, 0, "Dialog5", seen));

        // The URI names no project, so the load asks for one through the dialog.
        TwcTestSupport.load(adapter, URI.createURI("twc://localhost:3579/?username=ann&password=pw1"));

        assertTrue(answered.get());
        // The shell title is the first entry in seen, followed by the labels and the combo items.
        assertEquals("TWC Login", seen.get(0));
        assertTrue(seen.contains("Select project"), seen.toString());
        assertTrue(seen.contains("Other5,Dialog5"), seen.toString());
        assertEquals("twc://localhost:3579/Dialog5?username=ann&branch=trunk#1", adapter.getURI().toString());
        assertTrue(adapter.getTwcAccess().isOpened());

        // A second dialog in the same JVM: an unknown branch, answered with an existing one.
        TwcServer.get().addBranch("Dialog5", "dev", "ann");
        seen.clear();
        final AtomicBoolean again = TwcTestSupport.onDialog(d -> pressOk(d, 1, "dev", seen));
        // The missing branch brings the dialog up again with the branch message, and the branch
        // combo is at index 1.
        adapter.login(URI.createURI("twc://localhost:3579/Dialog5?username=ann&password=pw1&branch=none"));
        assertTrue(again.get());
        assertTrue(seen.contains("Branch none does not exist."), seen.toString());
        assertTrue(seen.contains("trunk,dev"), seen.toString());
        assertTrue(adapter.getURI().toString().contains("branch=dev"), adapter.getURI().toString());
        final AtomicBoolean closed = TwcTestSupport.onDialog(TwcTestSupport::closeShells);
        // A message box is a shell as well, so closeShells answers it.
        TwcAdapter.getDialogManager().messageBoxErr("Then a message box");
        assertTrue(closed.get());

        // A dialog that fails as it opens releases its caller, and the next message box still shows.
        TwcAdapter.getDialogManager().open((display, o) -> { throw new IllegalStateException("broken"); }, null);
        final AtomicBoolean shown = TwcTestSupport.onDialog(TwcTestSupport::closeShells);
        // The preemptive 30 second limit fails the test if the failed dialog left the manager
        // stuck.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> TwcAdapter.getDialogManager().messageBoxErr("After a failed dialog"));
        assertTrue(shown.get());
    }

    /**
     * Notes the title, labels and the items of combo i (0 project, 1 branch) of the open shell, puts
     * value in that combo and presses OK; false while no shell shows.
     */
    private static boolean pressOk(Display display, int i, String value, List<String> seen) {
        for (Shell shell : display.getShells()) {
            // Disposed or hidden shells are skipped, so a shell that is closing is not read.
            if (shell.isDisposed() || !shell.isVisible()) {
                continue;
            }
            seen.add(shell.getText());
            final List<Combo> combos = new ArrayList<>();
            Button ok = null;
            for (Control c : shell.getChildren()) {
                if (c instanceof Label) {
                    seen.add(((Label) c).getText());
                } else if (c instanceof Combo) {
                    combos.add((Combo) c);
                } else if (c instanceof Button) {
                    // The last Button among the children is the one pressed.
                    ok = (Button) c;
                }
            }
            // Items are joined with commas, giving for example Other5,Dialog5 for the project
            // combo.
            seen.add(String.join(",", combos.get(i).getItems()));
            combos.get(i).setText(value);
            // Firing Selection on the button runs its listeners as a click would.
            ok.notifyListeners(SWT.Selection, new Event());
            // Only the first visible shell is handled per call.
            return true;
        }
        return false;
    }
}
