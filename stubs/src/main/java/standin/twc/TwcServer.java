/*
 * Stand-in for the TWC model server: one in-process server per JVM holding users, categories,
 * projects, branches, revisions (the model as XMI bytes with a commit info), element locks and
 * attached files. It answers on the host and port of the system properties standin.twc.host and
 * standin.twc.port (default localhost:3579).
 */
package standin.twc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.openmbee.mpspi.exceptions.MPLockException;

import com.tallezo.maplembse.special.twc.adapter.TwcResource;

public final class TwcServer {

    /** Who made a revision of which branch, its number, time and comment. */
    public record CommitInfo(String author, String branch, long revision, long time, String comment) {
        @Override
        public String toString() {
            return "#" + revision + " " + branch + " by " + author + " at " + time + ": " + comment;
        }
    }

    /** A branch of a project: its revisions in order (the last is the head) and its element locks. */
    public static final class Branch {
        private final UUID id = UUID.randomUUID();
        private final String name;
        final List<Revision> revisions = new ArrayList<>();
        final Map<UUID, String> locks = new HashMap<>();

        Branch(String name) {
            this.name = name;
        }

        public UUID getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A revision: the model as XMI and the IDs of its elements. */
    record Revision(byte[] xmi, Set<String> ids, CommitInfo info) {
    }

    record AttachedFile(String id, String name, String elementId, byte[] data) {
    }

    static final class Project {
        final UUID id = UUID.randomUUID();
        final String name, category;
        final EPackage metamodel;
        final List<Branch> branches = new ArrayList<>();
        final List<AttachedFile> files = new ArrayList<>();
        long lastRevision;

        Project(String name, String category, EPackage metamodel) {
            this.name = name;
            this.category = category;
            this.metamodel = metamodel;
        }
    }

    private static TwcServer server;

    private final String host = System.getProperty("standin.twc.host", "localhost");
    private final String port = System.getProperty("standin.twc.port", "3579");
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> categories = new LinkedHashSet<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();

    private TwcServer() {
    }

    /** The server of this JVM. */
    public static synchronized TwcServer get() {
        if (server == null) {
            server = new TwcServer();
        }
        return server;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public synchronized void addUser(String name, String password) {
        users.put(name, password);
    }

    /** A new login token for a known user. */
    public synchronized String createToken(String user) {
        if (!users.containsKey(user)) {
            throw new IllegalArgumentException("Unknown user " + user);
        }
        final String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /**
     * Adds a project holding a copy of the given roots as revision 1 on "trunk". Elements without
     * an ID get one. Returns the project UUID.
     */
    public synchronized UUID addProject(String name, String category, String author, Collection<? extends EObject> roots) {
        if (projects.containsKey(name) || roots.isEmpty()) {
            throw new IllegalArgumentException("Project exists or has no model: " + name);
        }
        final Project p = new Project(name, category == null ? "" : category, roots.iterator().next().eClass().getEPackage());
        if (!p.category.isEmpty()) {
            categories.add(p.category);
        }
        final Branch trunk = new Branch("trunk");
        p.branches.add(trunk);
        projects.put(name, p);
        commit(p, trunk, author, "Project " + name + " created", serialize(roots));
        return p.id;
    }

    /** Adds a branch whose first revision is the head of trunk. Returns the branch UUID. */
    public synchronized UUID addBranch(String project, String branch, String author) {
        final Project p = project(project);
        if (p == null || branch(p, branch) != null) {
            throw new IllegalArgumentException("Unknown project or existing branch: " + project + " " + branch);
        }
        final Branch b = new Branch(branch);
        p.branches.add(b);
        commit(p, b, author, "Branch " + branch + " created", head(p.branches.get(0)).xmi());
        return b.getId();
    }

    /** The head model of a branch in a new resource, for a caller that edits it and commits. */
    public synchronized Resource checkout(String project, String branch) {
        final Project p = project(project);
        return load(head(branch(p, branch)).xmi(), new ResourceSetImpl(), URI.createURI("twc:/checkout.xmi"), p.metamodel);
    }

    /** Commits the given roots as a new revision of a branch by a user. Returns its number. */
    public synchronized long commit(String project, String branch, String user, String comment, Collection<? extends EObject> roots) {
        final Project p = project(project);
        return commit(p, branch(p, branch), user, comment, serialize(roots)).info().revision();
    }

    /** Locks elements of a branch for a user; MPLockException when another user holds one. */
    public synchronized void lock(String project, String branch, String user, EObject... elements) throws MPLockException {
        lock(branch(project(project), branch), user, Arrays.stream(elements).map(e -> uuidOf(idOf(e))).toList());
    }

    /** The locks of a branch: element UUID to user. */
    public synchronized Map<UUID, String> locks(String project, String branch) {
        return new HashMap<>(branch(project(project), branch).locks);
    }

    public synchronized long headRevision(String project, String branch) {
        return head(branch(project(project), branch)).info().revision();
    }

    /** Attaches a file to an element of a project. Returns the file id. */
    public synchronized String attachFile(String project, EObject element, String fileName, byte[] data) {
        final AttachedFile f = new AttachedFile(UUID.randomUUID().toString(), fileName, idOf(element), data);
        project(project).files.add(f);
        return f.id();
    }

    // ---- used by the client side of this package ----

    boolean answers(String host, String port) {
        return this.host.equalsIgnoreCase(host) && this.port.equals(port);
    }

    synchronized String userOfToken(String token) {
        return tokens.get(token);
    }

    synchronized boolean checkPassword(String user, String password) {
        return password != null && password.equals(users.get(user));
    }

    synchronized List<String> users() {
        return new ArrayList<>(users.keySet());
    }

    synchronized List<String> categories() {
        return new ArrayList<>(categories);
    }

    synchronized List<String> projects(String category) {
        return projects.values().stream().filter(p -> category == null || category.isEmpty() || category.equals(p.category))
                .map(p -> p.name).collect(Collectors.toList());
    }

    synchronized Project project(String name) {
        return projects.get(name);
    }

    synchronized Project project(UUID id) {
        return projects.values().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    static Branch branch(Project p, String name) {
        return p.branches.stream().filter(b -> b.getName().equals(name)).findFirst().orElse(null);
    }

    synchronized Revision head(Branch b) {
        return b.revisions.get(b.revisions.size() - 1);
    }

    synchronized Revision revision(Branch b, long number) {
        return b.revisions.stream().filter(r -> r.info().revision() == number).findFirst().orElse(null);
    }

    synchronized Revision commit(Project p, Branch b, String user, String comment, byte[] xmi) {
        final Set<String> ids = new HashSet<>();
        load(xmi, new ResourceSetImpl(), URI.createURI("twc:/ids"), p.metamodel).getAllContents().forEachRemaining(eo -> ids.add(idOf(eo)));
        ids.remove(null);
        final Revision rev = new Revision(xmi, ids, new CommitInfo(user, b.getName(), ++p.lastRevision, System.currentTimeMillis(), comment));
        b.revisions.add(rev);
        return rev;
    }

    synchronized void lock(Branch b, String user, Collection<UUID> ids) throws MPLockException {
        for (UUID id : ids) {
            final String owner = b.locks.get(id);
            if (owner != null && !owner.equals(user)) {
                throw new MPLockException("Element " + id + " is locked by " + owner);
            }
        }
        for (UUID id : ids) {
            b.locks.put(id, user);
        }
    }

    synchronized void release(Branch b, String user) {
        b.locks.values().removeIf(user::equals);
    }

    synchronized List<CommitInfo> commitInfos(Project p) {
        return p.branches.stream().flatMap(b -> b.revisions.stream()).map(Revision::info)
                .sorted((a, c) -> Long.compare(a.revision(), c.revision())).collect(Collectors.toList());
    }

    /** The attached file of that id, element ID or file name, or null. */
    synchronized AttachedFile file(Project p, String key) {
        return p.files.stream().filter(f -> f.id().equals(key) || f.elementId().equals(key) || f.name().equals(key))
                .findFirst().orElse(null);
    }

    // ---- model helpers ----

    /** The value of the element's ID attribute, or null. */
    static String idOf(EObject eo) {
        final EAttribute id = eo == null ? null : eo.eClass().getEIDAttribute();
        return id == null ? null : (String) eo.eGet(id);
    }

    /** The UUID of an element ID: the UUID it holds, or one made from its text. */
    static UUID uuidOf(String id) {
        try {
            return UUID.fromString(id.startsWith(ServerResource.ELEMENT_ID_PREFIX) ? id.substring(ServerResource.ELEMENT_ID_PREFIX.length()) : id);
        } catch (IllegalArgumentException e) {
            return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Gives every element under the roots that has an ID attribute but no ID a new one. */
    static void ensureIds(Collection<? extends EObject> roots) {
        for (Iterator<EObject> it = EcoreUtil.getAllContents(roots); it.hasNext();) {
            final EObject eo = it.next();
            final EAttribute id = eo.eClass().getEIDAttribute();
            if (id != null && eo.eGet(id) == null) {
                eo.eSet(id, TwcResource.generateID());
            }
        }
    }

    /** The roots, each element with an ID, as XMI bytes (of a copy, so the roots stay where they are). */
    static byte[] serialize(Collection<? extends EObject> roots) {
        ensureIds(roots);
        final Resource r = new XMIResourceImpl(URI.createURI("twc:/model.xmi"));
        r.getContents().addAll(EcoreUtil.copyAll(roots));
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            r.save(out, null);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Resource load(byte[] xmi, ResourceSet rs, URI uri, EPackage... metamodel) {
        for (EPackage p : metamodel) {
            rs.getPackageRegistry().put(p.getNsURI(), p);
        }
        final XMIResourceImpl r = new XMIResourceImpl(uri);
        r.setIntrinsicIDToEObjectMap(new HashMap<>());
        rs.getResources().add(r);
        try {
            r.load(new ByteArrayInputStream(xmi), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return r;
    }
}
