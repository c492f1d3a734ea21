/*
 * Exercises a TwcAdapter's write side against TwcServer. Each test installs its own project under
 * a distinct name, so the tests share the server and users without seeing each other's data. Each
 * opens its project as ann and checks both the adapter's model and the server's locks, head
 * revision and checked-out content. Edits take server locks right away but move the head only on
 * commit: the first save stays local and a second straight after commits. The cache and attachment
 * folders are set once under a JUnit temporary folder, before any adapter exists.
 */
package com.tallezo.maplembse.special.twc.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.twc.ModelBuilder.add;
import static standin.twc.ModelBuilder.applyStereotype;
import static standin.twc.ModelBuilder.create;
import static standin.twc.ModelBuilder.find;
import static standin.twc.ModelBuilder.stereotype;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPLockException;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;

import standin.twc.ModelBuilder;
import standin.twc.TwcServer;

/** Editing with locks, save and commit, reload, undo and redo, unload, autosave and attached files. */
class EditSaveReloadJobsTest {

    private static final String NS = TwcTestSupport.NS_URI_2021;
    /**
     * One server instance serves every test; users are added once here and projects per test by
     * name.
     */
    private static final TwcServer SERVER = TwcServer.get();

    /**
     * Static, so the BeforeAll method can use it; JUnit then makes one folder for the whole class.
     */
    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() {
        // Both are read before TwcResource is first used; the attachment folder only once.
        System.setProperty("standin.twc.cache", folder.resolve("cache").toString());
        System.setProperty("com.tallezo.maplembse.adapter.file.attachement.path", folder.resolve("files").toString());
        // bob appears only as the holder of a foreign lock.
        SERVER.addUser("ann", "pw1");
        SERVER.addUser("bob", "pw2");
    }

    /**
     * Installs a project: Design holds Car owning wheel:Wheel and connector c to it, the association
     * A_car_wheel of wheel and its other end, Spec with a dependency trace to Wheel and an attribute spare
     * typed by Nail, a comment annotating Car, and a comment «AttachedFile» with the file notes.txt.
     */
    private static void install(String project) {
        final EObject model = ModelBuilder.model(NS, project);
        final EObject design = create(model, "packagedElement", "Package", "Design");
        final EObject car = create(design, "packagedElement", "Class", "Car");
        final EObject wheel = create(design, "packagedElement", "Class", "Wheel");
        final EObject spec = create(design, "packagedElement", "Class", "Spec");
        final EObject part = create(car, "ownedAttribute", "Property", "wheel");
        add(part, "type", wheel);
        // The connector end's role is the wheel part, so deleting Wheel later also removes this
        // connector, as the first test checks.
        add(create(create(car, "ownedConnector", "Connector", "c"), "end", "ConnectorEnd"), "role", part);
        final EObject association = create(design, "packagedElement", "Association", "A_car_wheel");
        final EObject end = create(association, "ownedEnd", "Property", "car");
        add(end, "type", car);
        // Nail exists only as the type of spare, so deleting Nail clears that type.
        add(create(spec, "ownedAttribute", "Property", "spare"), "type", create(design, "packagedElement", "Class", "Nail"));
        // The association's member ends are the wheel part and its own end car, linking Car and
        // Wheel both ways.
        add(association, "memberEnd", part);
        add(association, "memberEnd", end);
        // This dependency is Spec's only client dependency, so Spec's list is empty once it goes.
        final EObject trace = create(design, "packagedElement", "Dependency", "trace");
        add(trace, "client", spec);
        add(trace, "supplier", wheel);
        // This is comment 0 of Design, and it annotates Car; the edit test removes that link.
        add(create(design, "ownedComment", "Comment"), "annotatedElement", car);
        final EObject attached = create(car, "ownedComment", "Comment");
        // Only this stereotyped comment, comment 0 of Car, has an attached file; Design's plain
        // comment is the case with none.
        applyStereotype(attached, stereotype(model, "UML Standard Profile::MagicDraw Profile::AttachedFile"));
        SERVER.addProject(project, "Tests", "ann", List.of(model));
        // The file bytes are stored on the server against the stereotyped comment and fetched by
        // the adapter into the attachment folder.
        SERVER.attachFile(project, attached, "notes.txt", "Car notes\n".getBytes(StandardCharsets.UTF_8));
    }

    private static TwcAdapter open(String project) throws Exception {
        final TwcAdapter adapter = TwcTestSupport.create(NS);
        // Every test logs in as ann, so ann is the lock holder and commit author expected below.
        TwcTestSupport.load(adapter, URI.createURI("twc://localhost:3579/" + project + "?username=ann&password=pw1"));
        return adapter;
    }

    private static EObject element(TwcAdapter adapter, String qualifiedName) {
        // Lookups go through the loaded resource's model, so they see the adapter's edits; an
        // absent name gives null, which the deletion checks rely on.
        return find(((TwcResource) adapter.getResource()).getModel(), qualifiedName);
    }

    private static String name(EObject element) {
        return (String) element.eGet(M2Element.NamedElement$name);
    }

    private static UUID uuid(TwcAdapter adapter, EObject element) {
        // The server keys locks by element UUID, so the bridge maps adapter objects to those keys.
        return adapter.getTwcResourceBridge().getUUID(element);
    }

    /** The comment of index i owned by the element. */
    private static EObject comment(EObject owner, int i) {
        // Throws IndexOutOfBoundsException when the owner has fewer than i + 1 comments.
        return ((List<?>) owner.eGet(M2Element.Element$ownedComment)).stream().map(EObject.class::cast).toList().get(i);
    }

    @Test
    void anEditTakesLocksAndAnUndoEntryButLeavesTheServerHeadAlone() throws Exception {
        install("Edit5");
        final TwcAdapter adapter = open("Edit5");
        final EObject design = element(adapter, "Design");
        final EObject car = element(adapter, "Design::Car");
        // Design's only owned comment, the one annotating Car.
        final EObject note = comment(design, 0);

        adapter.set(car, M2Element.NamedElement$name, "Auto");
        // Truck is instantiated with no owner and gains Design as its owner only through the add
        // below.
        final EObject truck = adapter.instantiate(M2Element.Class, Map.of(M2Element.NamedElement$name, "Truck"));
        adapter.add(design, M2Element.Package$packagedElement, truck, -1);
        adapter.remove(note, M2Element.Comment$annotatedElement, car);
        adapter.delete(element(adapter, "Design::Wheel"));

        assertEquals(element(adapter, "Design::Truck"), truck);
        assertTrue(((List<?>) note.eGet(M2Element.Comment$annotatedElement)).isEmpty());
        // Deleting Wheel took its association, the association's ends (Car's wheel), the connector to
        // that end and the dependency from Spec.
        for (String gone : new String[] {"Design::Wheel", "Design::A_car_wheel", "Design::Auto::wheel", "Design::Auto::c", "Design::trace"}) {
            assertNull(element(adapter, gone), gone);
        }
        assertTrue(((List<?>) element(adapter, "Design::Spec").eGet(M2Element.NamedElement$clientDependency)).isEmpty());

        // Locks map element UUID to user name; Design, Car and the note were changed, so ann holds
        // a lock on each.
        final Map<UUID, String> locks = SERVER.locks("Edit5", "trunk");
        for (EObject locked : List.of(design, car, note)) {
            assertEquals("ann", locks.get(uuid(adapter, locked)));
        }
        // A newly created element has no server lock.
        assertFalse(locks.containsKey(uuid(adapter, truck)));
        // Nothing has been committed, so the head stays at the install's revision 1, and a fresh
        // checkout still has wheel and no Truck.
        assertEquals(1, SERVER.headRevision("Edit5", "trunk"));
        final EObject head = SERVER.checkout("Edit5", "trunk").getContents().get(0);
        assertNotNull(find(head, "Design::Car::wheel"));
        assertNull(find(head, "Design::Truck"));

        // One undo restores the whole deletion of Wheel together with the references it cleared:
        // the part's type, its association and the trace.
        assertEquals(MPAdapter.UndoResult.DONE, adapter.undo());
        final EObject wheel = element(adapter, "Design::Auto::wheel");
        assertEquals(element(adapter, "Design::Wheel"), wheel.eGet(M2Element.TypedElement$type));
        assertEquals(element(adapter, "Design::A_car_wheel"), wheel.eGet(M2Element.Property$association));
        assertNotNull(element(adapter, "Design::trace"));
    }

    @Test
    void aLockHeldByAnotherUserStopsTheEdit() throws Exception {
        install("Locked5");
        final TwcAdapter adapter = open("Locked5");
        final EObject car = element(adapter, "Design::Car");
        final EObject wheel = element(adapter, "Design::Car::wheel");
        // bob locks Car on the server before ann edits, so ann's edits touching Car fail.
        SERVER.lock("Locked5", "trunk", "bob", car);

        assertThrows(MPLockException.class, () -> adapter.set(car, M2Element.NamedElement$name, "Auto"));
        // Deleting wheel, which Car owns, fails with the same exception.
        assertThrows(MPLockException.class, () -> adapter.delete(wheel));

        // Both failed edits leave nothing behind: Car's name, Wheel, Car's attributes, the undo
        // stack and ann's locks are all unchanged.
        assertEquals("Car", name(car));
        assertNotNull(element(adapter, "Design::Wheel"));
        assertEquals(1, ((List<?>) car.eGet(M2Element.StructuredClassifier$ownedAttribute)).size());
        assertEquals(MPAdapter.UndoResult.NOTHING, adapter.undo());
        assertFalse(SERVER.locks("Locked5", "trunk").containsValue("ann"));
        // This is the save pair that otherwise commits, yet the head checked below still has Car
        // and its wheel and no Auto.
        adapter.save(Collections.emptyMap());
        adapter.save(Collections.emptyMap());
        final EObject head = SERVER.checkout("Locked5", "trunk").getContents().get(0);
        assertNotNull(find(head, "Design::Car::wheel"));
        assertNull(find(head, "Design::Auto"));

        // Deleting Nail also clears the type of the attribute it typed; undo puts both back.
        final EObject nail = element(adapter, "Design::Nail");
        final EObject spare = element(adapter, "Design::Spec::spare");
        adapter.delete(nail);
        assertNull(element(adapter, "Design::Nail"));
        assertNull(spare.eGet(M2Element.TypedElement$type));
        assertEquals(MPAdapter.UndoResult.DONE, adapter.undo());
        assertEquals(nail, element(adapter, "Design::Nail"));
        assertEquals(nail, spare.eGet(M2Element.TypedElement$type));
    }

    @Test
    void theFirstSaveIsLocalAndASecondRightAfterCommitsANewRevision() throws Exception {
        install("Save5");
        final TwcAdapter adapter = open("Save5");
        adapter.set(element(adapter, "Design::Car"), M2Element.NamedElement$name, "Auto");

        // The first save stays local, so the head is still the install's revision 1.
        adapter.save(Collections.emptyMap());
        assertEquals(1, SERVER.headRevision("Save5", "trunk"));
        // The second save, straight after, commits revision 2.
        adapter.save(Collections.emptyMap());

        assertEquals(2, SERVER.headRevision("Save5", "trunk"));
        assertNotNull(find(SERVER.checkout("Save5", "trunk").getContents().get(0), "Design::Auto"));
        // reduce keeps the last element, the newest commit.
        final Object last = adapter.getAllCommitInfos().stream().reduce((a, b) -> b).get();
        assertEquals(2, ((TwcServer.CommitInfo) last).revision());
        assertEquals("ann", ((TwcServer.CommitInfo) last).author());
        // After the commit the URI names the branch and revision 2, and leaves out the password.
        assertEquals("twc://localhost:3579/Save5?username=ann&branch=trunk#2", adapter.getURI().toString());
        // The commit left the undo stack empty.
        assertEquals(MPAdapter.UndoResult.NOTHING, adapter.undo());
    }

    @Test
    void reloadShowsAnotherUsersCommitAndIsDoneWhenNothingMoved() throws Exception {
        install("Reload5");
        final TwcAdapter adapter = open("Reload5");
        // With nothing changed on the server, reload answers DONE.
        assertEquals(MPAdapter.ReloadResult.DONE, adapter.reload());
        adapter.set(element(adapter, "Design::Spec"), M2Element.NamedElement$name, "Mine");
        // bob edits his own checkout and commits revision 2 while ann's rename of Spec is still
        // unsaved.
        final Resource checkout = SERVER.checkout("Reload5", "trunk");
        ModelBuilder.name(find(checkout.getContents().get(0), "Design::Car"), "Bolide");
        SERVER.commit("Reload5", "trunk", "bob", "Car renamed", checkout.getContents());

        // The head moved, so reload answers NEED_REACTIVATE.
        assertEquals(MPAdapter.ReloadResult.NEED_REACTIVATE, adapter.reload());

        assertNotNull(element(adapter, "Design::Bolide"));
        // Spec is found under its old name, so ann's unsaved rename to Mine did not survive the
        // reload.
        assertNotNull(element(adapter, "Design::Spec"));
        assertEquals("twc://localhost:3579/Reload5?username=ann&branch=trunk#2", adapter.getURI().toString());
        assertEquals(MPAdapter.UndoResult.NOTHING, adapter.undo());
        // A second reload with no new commit is DONE again.
        assertEquals(MPAdapter.ReloadResult.DONE, adapter.reload());
    }

    @Test
    void undoThenRedo() throws Exception {
        install("Undo5");
        final TwcAdapter adapter = open("Undo5");
        final EObject design = element(adapter, "Design");
        final EObject car = element(adapter, "Design::Car");
        adapter.set(car, M2Element.NamedElement$name, "Auto");
        final EObject truck = adapter.instantiate(M2Element.Class, Map.of(M2Element.NamedElement$name, "Truck"));
        adapter.add(design, M2Element.Package$packagedElement, truck, -1);

        // Undo runs newest first: first the add of Truck, then the rename, then there is nothing
        // left.
        assertEquals(MPAdapter.UndoResult.DONE, adapter.undo());
        assertNull(truck.eContainer());
        assertEquals(MPAdapter.UndoResult.DONE, adapter.undo());
        assertEquals("Car", name(car));
        assertEquals(MPAdapter.UndoResult.NOTHING, adapter.undo());

        // Redo replays in the original order, rename first and then the add.
        assertEquals(MPAdapter.RedoResult.DONE, adapter.redo());
        assertEquals("Auto", name(car));
        assertNull(truck.eContainer());
        assertEquals(MPAdapter.RedoResult.DONE, adapter.redo());
        assertEquals(design, truck.eContainer());
        assertEquals(MPAdapter.RedoResult.NOTHING, adapter.redo());
    }

    @Test
    void unloadReleasesTheLocksAndClosesTheSession() throws Exception {
        install("Unload5");
        final TwcAdapter adapter = open("Unload5");
        adapter.set(element(adapter, "Design::Car"), M2Element.NamedElement$name, "Auto");
        assertTrue(SERVER.locks("Unload5", "trunk").containsValue("ann"));
        // The access is kept here so its state can be checked after unload.
        final TwcAccess access = adapter.getTwcAccess();

        adapter.unload();

        assertTrue(SERVER.locks("Unload5", "trunk").isEmpty());
        assertFalse(access.isOpened());
        assertNull(adapter.getResource());
        // An unloaded adapter has no session, so reload fails as a disconnection.
        assertThrows(MPDisconnectionException.class, adapter::reload);
        // A new adapter loads again, from the server's head: the unsaved edit is gone.
        assertNotNull(element(open("Unload5"), "Design::Car"));
    }

    @Test
    void anAutosaveKeepsTheEditForTheNextLoad() throws Exception {
        install("Autosave5");
        final TwcAdapter adapter = open("Autosave5");
        adapter.set(element(adapter, "Design::Spec"), M2Element.NamedElement$name, "Saved");
        // The timestamp taken here shows that keepAlive and autosave do not count as model access.
        final long lastAccess = adapter.getLastModelAccess();

        adapter.keepAlive();
        // The autosave does not commit: the head stays at 1, yet a new adapter opening the project
        // still finds Spec renamed to Saved.
        adapter.autosave();

        assertEquals(lastAccess, adapter.getLastModelAccess());
        assertTrue(adapter.getLastAutosave() >= adapter.getLastModelEdit());
        assertEquals(1, SERVER.headRevision("Autosave5", "trunk"));
        assertNotNull(element(open("Autosave5"), "Design::Saved"));
    }

    @Test
    void anAttachedFileIsReadFromTheServerAndAPlainCommentHasNone() throws Exception {
        install("Files5");
        final TwcAdapter adapter = open("Files5");
        final EObject car = element(adapter, "Design::Car");

        // On the stereotyped comment, the attached-file feature fetches the file into the
        // attachment folder and answers its path.
        final String path = (String) adapter.get(comment(car, 0), TwcPackage.eINSTANCE.getTwcClass_AttachedFile());

        assertEquals(folder.resolve("files").resolve("notes.txt"), Path.of(path));
        assertEquals("Car notes\n", Files.readString(Path.of(path)));
        // Design's comment has no AttachedFile stereotype, so reading the feature is refused as a
        // disconnection.
        final MPDisconnectionException plain = assertThrows(MPDisconnectionException.class,
                () -> adapter.get(comment(element(adapter, "Design"), 0), TwcPackage.eINSTANCE.getTwcClass_AttachedFile()));
        assertEquals("invaild feature", plain.getMessage());
    }
}
