/*
 * Covers opening a project through TwcTestSupport.load and reading it through the adapter. The
 * cases are a full twc URI with user and password, three login failures, settings saved to disk
 * and read back for an empty URI, and the project's history, branches and users. Each test
 * installs its own named project on the shared TwcServer. Failing loads run on a separate thread,
 * not named main, so no dialog opens. The test then reads from the adapter's TwcParameters the
 * message the load left there.
 */
package com.tallezo.maplembse.special.twc.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;
import static standin.twc.ModelBuilder.stereotype;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.exceptions.MPDataLoadException;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;

import standin.twc.ModelBuilder;
import standin.twc.TwcServer;

/** Opening a project from a twc:// URI, the login mistakes, saved settings, and reading the model. */
class LoadAndReadJobsTest {

    private static final String NS = TwcTestSupport.NS_URI_2021;

    @BeforeAll
    static void users() {
        // Both users are added once for the whole class, on the one server all tests share.
        TwcServer.get().addUser("ann", "pw1");
        TwcServer.get().addUser("bob", "pw2");
    }

    /** A project whose Design package holds Car «Block» owning wheel:Wheel, and a stereotype Block with a tag. */
    private static EObject install(String project) {
        final EObject model = ModelBuilder.model(NS, project);
        // The stereotype carries one tag, isEncapsulated, which later shows up among the
        // Properties roots.
        final EObject block = stereotype(model, "SysML::Blocks::Block", "isEncapsulated");
        final EObject design = create(model, "packagedElement", "Package", "Design");
        final EObject car = create(design, "packagedElement", "Class", "Car");
        final EObject wheel = create(design, "packagedElement", "Class", "Wheel");
        add(create(car, "ownedAttribute", "Property", "wheel"), "type", wheel);
        applyStereotype(car, block);
        TwcServer.get().addProject(project, "Tests", "ann", List.of(model));
        // The built model is returned so a test can show that the adapter's elements are separate
        // objects from it.
        return model;
    }

    private static TwcAdapter open(String uri) throws Exception {
        final TwcAdapter adapter = TwcTestSupport.create(NS);
        TwcTestSupport.load(adapter, URI.createURI(uri));
        return adapter;
    }

    private static EObject element(TwcAdapter adapter, String qualifiedName) {
        return find(((TwcResource) adapter.getResource()).getModel(), qualifiedName);
    }

    /** Loads on a thread not named main (where the code opens no dialog) and returns what the load threw. */
    private static Throwable failingLoad(TwcAdapter adapter, String uri) throws Exception {
        // The one-slot array lets the lambda hand back what was thrown; it stays null if the load
        // returns normally.
        final Throwable[] thrown = new Throwable[1];
        final Thread loader = new Thread(() -> {
            try {
                TwcTestSupport.load(adapter, URI.createURI(uri));
            } catch (Throwable e) {
                thrown[0] = e;
            }
        }, "loader");
        loader.start();
        // Waits at most 30 seconds; a thread still alive means the login kept retrying.
        loader.join(30000);
        assertFalse(loader.isAlive(), "the login loop did not end");
        return thrown[0];
    }

    @Test
    void opensAProjectFromAFullUriAndReadsItsElements() throws Exception {
        final EObject built = install("Read4");
        final TwcAdapter adapter = open("twc://localhost:3579/Read4?username=ann&password=pw1");

        assertTrue(adapter.getTwcAccess().isOpened());
        // The adapter's URI drops the password and adds the branch, trunk by default, with the
        // head revision as fragment.
        assertEquals("twc://localhost:3579/Read4?username=ann&branch=trunk#1", adapter.getURI().toString());
        final EObject car = element(adapter, "Design::Car");
        final EObject wheel = element(adapter, "Design::Wheel");
        // assertNotSame shows that the adapter loaded its own copy, not the objects built for the
        // server.
        assertNotSame(find(built, "Design::Car"), car);
        // Stereotype names are answered as one string of qualified names.
        assertEquals("SysML::Blocks::Block", adapter.get(car, TwcPackage.eINSTANCE.getTwcClass_StereotypeNames()));
        assertEquals("Design::Car", adapter.get(car, MSEPackage.eINSTANCE.getInternalClass_ElementQualifiedName()));
        final List<?> attributes = (List<?>) adapter.get(car, M2Element.StructuredClassifier$ownedAttribute);
        assertEquals(1, attributes.size());
        assertEquals(wheel, adapter.get((EObject) attributes.get(0), M2Element.TypedElement$type));

        assertEquals(List.of("SysML::Blocks::Block"), names(adapter.getRoots("Stereotypes")));
        // Properties holds both the stereotype's tag and Car's wheel part; comparing as Sets
        // ignores their order.
        assertEquals(Set.of("SysML::Blocks::Block::isEncapsulated", "Design::Car::wheel"), Set.copyOf(names(adapter.getRoots("Properties"))));
        assertEquals(Set.of("SysML::Blocks::Block", "Design::Car", "Design::Wheel"), Set.copyOf(names(adapter.getByEClass(M2Element.Class))));
        // The model root counts as a Package, and the two packages on the stereotype's path come
        // before Design.
        assertEquals(List.of("Read4", "SysML", "SysML::Blocks", "Design"), names(adapter.getByEClass(M2Element.Package)));
    }

    private static List<String> names(List<EObject> elements) {
        // Maps each element to its qualified name; an unnamed element maps to null.
        return elements.stream().map(e -> (String) e.eGet(M2Element.NamedElement$qualifiedName)).collect(Collectors.toList());
    }

    @Test
    void aLoadEndsWithTheReasonForAWrongPasswordAnUnknownProjectAndAnUnknownBranch() throws Exception {
        install("Mistakes4");
        // Each row pairs a URI with the message the adapter's parameters must hold after that load
        // fails.
        final String[][] cases = {
            {"twc://localhost:3579/Mistakes4?username=ann&password=wrong", "Login failed: wrong user name or password for ann"},
            {"twc://localhost:3579/Nope4?username=ann&password=pw1", "Project Nope4 could not be loaded."},
            {"twc://localhost:3579/Mistakes4?username=ann&password=pw1&branch=dev", "Branch dev does not exist."},
        };
        for (String[] c : cases) {
            final TwcAdapter adapter = TwcTestSupport.create(NS);
            final Throwable thrown = failingLoad(adapter, c[0]);

            // Each failure ends as MPDataLoadException and leaves the adapter without a resource.
            assertInstanceOf(MPDataLoadException.class, thrown, c[0]);
            assertEquals(c[1], TwcTestSupport.params(adapter).getMessage(), c[0]);
            assertNull(adapter.getResource(), c[0]);
        }
    }

    @Test
    void savedSettingsComeBackForAnEmptyUriWithoutThePassword() throws Exception {
        install("Saved4");
        // The test needs LOCALAPPDATA to be set, since Path.of throws on null; the folder is
        // created in case it does not exist yet.
        final Path appData = Path.of(System.getenv("LOCALAPPDATA"));
        Files.createDirectories(appData);
        // The settings are saved from a throwaway adapter; the password in this URI is not among
        // what comes back.
        TwcTestSupport.create(NS).saveSettings(URI.createURI("twc://localhost:3579/Saved4?username=ann&password=pw1&branch=trunk&cache=true"));

        final TwcAdapter adapter = TwcTestSupport.create(NS);
        // An empty URI makes the load fall back to the saved settings.
        final Throwable thrown = failingLoad(adapter, "");

        // The settings never keep the password, so the session cannot log in by itself.
        assertInstanceOf(MPDataLoadException.class, thrown);
        final TwcParameters params = TwcTestSupport.params(adapter);
        assertEquals("Saved4", params.getProject());
        assertEquals("ann", params.getUsername());
        assertEquals("trunk", params.getBranch());
        assertEquals("localhost", params.getHost());
        assertEquals("3579", params.getPort());
        assertTrue(params.isCacheEnabled());
        assertNull(params.getPassword());
        assertEquals("Please enter password", params.getMessage());
    }

    @Test
    void answersTheHistoryBranchesAndUsersOfTheLoadedProject() throws Exception {
        install("History4");
        final TwcServer server = TwcServer.get();
        // Creating dev as bob shows up as revision 2 in the history, and bob's commit on dev
        // becomes revision 3.
        final UUID dev = server.addBranch("History4", "dev", "bob");
        final Resource checkout = server.checkout("History4", "dev");
        ModelBuilder.name(find(checkout.getContents().get(0), "Design::Wheel"), "Tyre");
        server.commit("History4", "dev", "bob", "Wheel renamed", checkout.getContents());

        final TwcAdapter adapter = open("twc://localhost:3579/History4?username=ann&password=pw1&branch=dev");

        // Opening dev lands at its head, revision 3, which has Wheel renamed to Tyre.
        assertEquals("twc://localhost:3579/History4?username=ann&branch=dev#3", adapter.getURI().toString());
        assertNotNull(element(adapter, "Design::Tyre"));
        final List<String> history = new ArrayList<>();
        for (Object info : adapter.getAllCommitInfos()) {
            final TwcServer.CommitInfo ci = (TwcServer.CommitInfo) info;
            history.add(ci.revision() + " " + ci.branch() + " " + ci.author());
        }
        // Revisions are numbered across all branches, not per branch.
        assertEquals(List.of("1 trunk ann", "2 dev bob", "3 dev bob"), history);
        final Map<UUID, Object> branches = adapter.getBranches();
        // Branch values print as their names, in creation order.
        assertEquals(List.of("trunk", "dev"), branches.values().stream().map(String::valueOf).collect(Collectors.toList()));
        assertEquals("dev", String.valueOf(branches.get(dev)));
        assertTrue(adapter.getUsernames().containsAll(List.of("ann", "bob")));
    }
}
