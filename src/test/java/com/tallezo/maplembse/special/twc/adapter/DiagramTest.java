/*
 * Checks diagram reads through the adapter. A Garage project is installed on TwcServer once,
 * holding a class and two diagrams. Each test loads a fresh TwcAdapter over the twc URI. The
 * hyperlink test starts a ModellerService for the user, project and branch, and stops it in a
 * finally block. So the error-box test, which runs later in method-name order, finds no service.
 * The ids taken in setUp are how each test finds the same elements in its own loaded resource.
 */
package com.tallezo.maplembse.special.twc.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.maplembse.common.models.twc.TwcPackage;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPException;

import standin.modeller.ModellerService;
import standin.twc.ModelBuilder;
import standin.twc.TwcServer;

/**
 * J12: diagram download and type through the modelling tool's RMI service. The plug-in keeps the port
 * it first reads from the tool's port file, so the download, which starts the tool, runs first.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DiagramTest {

    /**
     * Both features are read through adapter.get: the download answers a =HYPERLINK formula
     * string, and the type answers the diagram's stored diagramType.
     */
    private static final EStructuralFeature DOWNLOAD = TwcPackage.eINSTANCE.getTwcClass_DownloadDiagram();
    private static final EStructuralFeature TYPE = TwcPackage.eINSTANCE.getTwcClass_DiagramType();

    /**
     * Set once in setUp and shared by both tests, which look their own loaded copies up by these
     * ids.
     */
    private static String carId, bddId, ibdId;

    @BeforeAll
    static void setUp() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once and the
        // number is published as the modeller service's port before any service starts.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("standin.modeller.port", String.valueOf(port));

        EObject model = ModelBuilder.model(TwcTestSupport.NS_URI_2021, "Garage");
        EObject car = ModelBuilder.create(model, "packagedElement", "Class", "Car");
        EObject bdd = diagram(model, "BDD Car", "SysML Block Definition Diagram");
        // The embedded quotes in this name are doubled in the hyperlink's display text, as the IBD
        // assertion checks.
        EObject ibd = diagram(model, "IBD \"Car\"", "SysML Internal Block Diagram");
        TwcServer.get().addUser("u", "p");
        // The diagrams are passed as extra roots next to the model, since diagram() creates them
        // with no owner.
        TwcServer.get().addProject("Garage", null, "u", List.of(model, bdd, ibd));
        carId = EcoreUtil.getID(car);
        bddId = EcoreUtil.getID(bdd);
        ibdId = EcoreUtil.getID(ibd);
    }

    @Test
    void theDownloadGivesAHyperlinkToTheImageAndThenTheType() throws Exception {
        TwcAdapter adapter = load();
        EObject bdd = adapter.getResource().getEObject(bddId);
        EObject ibd = adapter.getResource().getEObject(ibdId);
        ModellerService modeller = ModellerService.start("u", "Garage", "trunk");
        try {
            // Before any download the type reads null and afterwards it answers the type, so the
            // order of these reads matters.
            assertNull(adapter.get(bdd, TYPE));
            Matcher link = Pattern.compile("=HYPERLINK\\(\"file://(.+)\", \"BDD Car\"\\)").matcher((String) adapter.get(bdd, DOWNLOAD));
            assertTrue(link.matches());
            assertTrue(new File(link.group(1)).isFile());
            assertEquals("SysML Block Definition Diagram", adapter.get(bdd, TYPE));

            // The name IBD "Car" appears with each quote doubled inside the formula's quoted
            // display text.
            assertTrue(((String) adapter.get(ibd, DOWNLOAD)).endsWith(".png\", \"IBD \"\"Car\"\"\")"));
            assertEquals("SysML Internal Block Diagram", adapter.get(ibd, TYPE));

            // Car is a plain class and not a diagram, so neither diagram feature applies to it.
            EObject car = adapter.getResource().getEObject(carId);
            // MPMDiagram's MPInvalidException, retried by TwcAdapter.get and given on as a disconnection
            assertTrue(assertThrows(MPDisconnectionException.class, () -> adapter.get(car, DOWNLOAD)).getMessage().startsWith("Invalid for"));
            assertTrue(assertThrows(MPDisconnectionException.class, () -> adapter.get(car, TYPE)).getMessage().startsWith("Invalid for"));
        } finally {
            // Stopping the service here leaves it down for the later test, which expects it
            // absent.
            modeller.stop();
        }
    }

    @Test
    void withoutTheServiceAnErrorBoxOpensAndTheDownloadFails() throws Exception {
        TwcAdapter adapter = load();
        EObject bdd = adapter.getResource().getEObject(bddId);
        // The handler closes the error box the failed download opens; the returned flag turns true
        // once it has run.
        AtomicBoolean closed = TwcTestSupport.onDialog(TwcTestSupport::closeShells);
        // The preemptive 60 second limit ends the test instead of waiting forever if the error box
        // is never closed.
        MPException e = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> assertThrows(MPDisconnectionException.class, () -> adapter.get(bdd, DOWNLOAD)));
        assertTrue(e.getMessage().endsWith("Check if the right project is open by the current user"));
        assertTrue(closed.get());
        // A failed download leaves the type unknown, so it still reads null.
        assertNull(adapter.get(bdd, TYPE));
    }

    private static TwcAdapter load() throws Exception {
        TwcAdapter adapter = TwcTestSupport.create(TwcTestSupport.NS_URI_2021);
        // Each test calls this, so each works on its own adapter and its own loaded resource.
        TwcTestSupport.load(adapter, URI.createURI("twc://localhost:3579/Garage?username=u&password=p"));
        return adapter;
    }

    private static EObject diagram(EObject model, String name, String type) {
        // Diagram is looked up by name in the model's own package, so the diagram shares the
        // model's metamodel namespace.
        EObject d = EcoreUtil.create((EClass) model.eClass().getEPackage().getEClassifier("Diagram"));
        // diagramType holds the string that the TYPE feature later answers.
        ModelBuilder.add(d, "diagramType", type);
        return ModelBuilder.name(d, name);
    }
}
