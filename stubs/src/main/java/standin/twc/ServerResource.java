/*
 * Stand-in for the TWC client bundle's resource: one revision of a project branch of the stand-in
 * server, loaded into an XMI resource of a ResourceSet that uses the adapter's package registry.
 * Commit and reload go to the server; snapshots, autosaves and the local cache are XMI files under
 * the folder of the system property standin.twc.cache (default under java.io.tmpdir).
 */
package standin.twc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPException;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcAccess;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcParameters;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

public class ServerResource extends TwcResource {

    /** The plug-in's element-ID prefix (TwcResource.ID_PREFIX), handed on to the server and the modelling tool. */
    public static final String ELEMENT_ID_PREFIX = ID_PREFIX;

    private final TwcAdapter adapter;
    private final TwcServer server = TwcServer.get();
    private final TwcServer.Project project;
    private final TwcServer.Branch branch;
    /** The revision the model is based on: loaded, reloaded or last committed. */
    private TwcServer.Revision revision;

    /** The delegate resource: gives each element added to it without an ID a new one. */
    private final class Delegate extends XMIResourceImpl {
        Delegate(URI uri) {
            super(uri);
        }

        @Override
        protected boolean isAttachedDetachedHelperRequired() {
            return true;
        }

        @Override
        protected void attachedHelper(EObject eObject) {
            final EAttribute id = eObject.eClass().getEIDAttribute();
            if (!isLoading() && id != null && eObject.eGet(id) == null) {
                eObject.eSet(id, generateID());
            }
            super.attachedHelper(eObject);
        }
    }

    ServerResource(TwcAdapter adapter, TwcServer.Project project, TwcServer.Branch branch, TwcServer.Revision revision)
            throws MPAccessException {
        this.adapter = adapter;
        this.project = project;
        this.branch = branch;
        this.revision = revision;
        final Delegate d = new Delegate(URI.createURI("twc://" + server.getHost() + ":" + server.getPort() + "/"
                + URI.encodeSegment(project.name, false) + "?branch=" + URI.encodeQuery(branch.getName(), false)));
        d.setIntrinsicIDToEObjectMap(new HashMap<>());
        resourceSet().getResources().add(d);
        resource = d;
        try {
            load(new ByteArrayInputStream(revision.xmi()), null);
        } catch (IOException e) {
            throw new MPAccessException("Cannot load project " + project.name + ": " + e.getMessage(), e);
        }
    }

    private ResourceSet resourceSet() {
        final ResourceSet rs = new ResourceSetImpl();
        rs.setPackageRegistry(adapter.getPackageRegistry());
        return rs;
    }

    TwcServer.Branch branch() {
        return branch;
    }

    /** The adapter's resource when it is one of these, else null. */
    static ServerResource of(TwcAdapter adapter) {
        return adapter.getResource() instanceof ServerResource ? (ServerResource) adapter.getResource() : null;
    }

    /** The IDs of the elements in the server's head of this branch. */
    Set<String> serverIds() {
        return server.head(branch).ids();
    }

    private String user(TwcParameters params) {
        final TwcAccess access = adapter.getTwcAccess();
        final String user = access == null ? "" : access.getActiveUserName();
        return user.isEmpty() ? params.getUsername() : user;
    }

    // ---- Resource ----

    @Override
    public URI getURI() {
        return resource.getURI();
    }

    @Override
    public EList<EObject> getContents() {
        return resource.getContents();
    }

    @Override
    public TreeIterator<EObject> getAllContents() {
        return resource.getAllContents();
    }

    @Override
    public void unload() {
        resource.unload();
    }

    // ---- server work ----

    @Override
    public void applySnapshot(String user) throws MPException {
        final File snapshot = snapshotFile(user, "snapshot"), autosave = snapshotFile(user, "autosave");
        final File f = autosave.lastModified() > snapshot.lastModified() ? autosave : snapshot;
        if (!f.isFile()) {
            return;
        }
        try {
            replaceContents(Files.readAllBytes(f.toPath()));
        } catch (IOException | RuntimeException e) {
            throw new MPAccessException("Cannot apply the local snapshot " + f + ": " + e.getMessage(), e);
        }
    }

    private void replaceContents(byte[] xmi) {
        final Resource r = TwcServer.load(xmi, resourceSet(), URI.createURI("twc:/replacement.xmi"));
        getContents().clear();
        getContents().addAll(new ArrayList<>(r.getContents()));
    }

    @Override
    public void checkServerlatestRevision() {
        final long head = server.head(branch).info().revision();
        if (head != getRevision()) {
            LOGGER.info("Revision " + head + " of " + project.name + " " + branch.getName() + " is on the server; the model is at " + getRevision());
        }
    }

    @Override
    public boolean commit(TwcParameters params, Map<MPAdapter.SaveOption, Object> saveOptions) throws MPException {
        final String user = user(params);
        final byte[] xmi = TwcServer.serialize(getContents());
        synchronized (server) {
            if (Arrays.equals(xmi, revision.xmi())) {
                return false;
            }
            final long head = server.head(branch).info().revision();
            if (head != revision.info().revision()) {
                throw new MPAccessException("Cannot commit: the server has the newer revision " + head + " of branch "
                        + branch.getName() + "; reload first");
            }
            revision = server.commit(project, branch, user, "Saved by " + user, xmi);
            server.release(branch, user);
        }
        final File[] snapshots = new File(folder(), user).listFiles();
        for (File f : snapshots == null ? new File[0] : snapshots) {
            f.delete();
        }
        params.updateToHeadRevision(adapter);
        return true;
    }

    @Override
    public boolean reload(TwcParameters params) {
        final TwcServer.Revision head = server.head(branch);
        if (head == revision) {
            return false;
        }
        replaceContents(head.xmi());
        revision = head;
        params.updateToHeadRevision(adapter);
        return true;
    }

    /** The revision the model is based on. */
    long getRevision() {
        return revision.info().revision();
    }

    /** The server's XMI of that revision. */
    byte[] getRevisionXmi() {
        return revision.xmi();
    }

    // ---- local files ----

    private File folder() {
        final String base = System.getProperty("standin.twc.cache",
                new File(System.getProperty("java.io.tmpdir"), "standin-twc-cache").getPath());
        return new File(new File(base, project.id.toString()), branch.getName());
    }

    File cacheFile() {
        return new File(folder(), "r" + getRevision() + ".xmi");
    }

    File snapshotFile(String user, String kind) {
        return new File(new File(folder(), user), "r" + getRevision() + "-" + kind + ".xmi");
    }

    /** Writes the given XMI, or the model as it is now when it is null, to a local file. */
    void write(File f, byte[] xmi) throws MPAccessException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            if (xmi == null) {
                resource.save(out, null);
            } else {
                out.write(xmi);
            }
        } catch (IOException e) {
            throw new MPAccessException("Cannot write " + f + ": " + e.getMessage(), e);
        }
    }

    // ---- model queries ----

    /** The elements of the model that pass the test. */
    private List<EObject> all(Predicate<EObject> test) {
        final List<EObject> r = new ArrayList<>();
        getAllContents().forEachRemaining(eo -> {
            if (test.test(eo)) {
                r.add(eo);
            }
        });
        return r;
    }

    @Override
    public Set<EObject> getAddedObjects() {
        return new HashSet<>(all(eo -> !revision.ids().contains(TwcServer.idOf(eo))));
    }

    @Override
    public String getID(Object object) {
        if (!(object instanceof EObject)) {
            return "";
        }
        final EObject eo = (EObject) object;
        final EAttribute id = eo.eClass().getEIDAttribute();
        if (id != null && eo.eGet(id) == null) {
            eo.eSet(id, generateID());
        }
        return id == null ? "" : (String) eo.eGet(id);
    }

    @Override
    public EObject getModel() {
        for (EObject eo : getContents()) {
            if (M2Element.Model.isInstance(eo)) {
                return eo;
            }
        }
        return null;
    }

    @Override
    public List<EObject> getObjectsByClass(EClassifier eClass) {
        return all(eClass::isInstance);
    }

    @Override
    public List<EObject> getProperties() {
        return getObjectsByClass(M2Element.Property);
    }

    @Override
    public EObject getProperty(String qName) {
        return byQualifiedName(getProperties(), qName);
    }

    @Override
    public List<EObject> getStereotypes() {
        return getObjectsByClass(TwcConstants.Stereotype);
    }

    @Override
    public EObject getStereotype(String qName) {
        return byQualifiedName(getStereotypes(), qName);
    }

    private static EObject byQualifiedName(List<EObject> elements, String qName) {
        for (EObject eo : elements) {
            if (qName != null && qName.equals(eo.eGet(M2Element.NamedElement$qualifiedName))) {
                return eo;
            }
        }
        return null;
    }

    @Override
    public UUID getResourceUUID() {
        return project.id;
    }

    @Override
    public String getCategory() {
        return project.category;
    }

    // ---- attached files ----

    @Override
    public String getFilefromServer(EObject eObject) {
        final TwcServer.AttachedFile file = server.file(project, TwcServer.idOf(eObject));
        if (file == null) {
            return "";
        }
        final File f = new File(downloadedFilePath(), file.name());
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), file.data());
            return f.getAbsolutePath();
        } catch (IOException e) {
            LOGGER.error("Cannot write the attached file " + f, e);
            return "";
        }
    }

    @Override
    public String attachmentFileSelection(String fileName) {
        final TwcServer.AttachedFile file = fileName == null ? null : server.file(project, new File(fileName).getName());
        return file == null ? null : file.id();
    }

    @Override
    public EObject fileSearchAndGetObject(String uid) {
        final TwcServer.AttachedFile file = uid == null ? null : server.file(project, uid);
        return file == null ? null : all(eo -> file.elementId().equals(TwcServer.idOf(eo))).stream().findFirst().orElse(null);
    }

    // ---- never called by the adapter ----

    @Override
    public String getBranchName() {
        return branch.getName();
    }

    @Override
    public UUID getBranchUUID() {
        return branch.getId();
    }

    @Override
    public Set<EObject> getDeletedObjects() {
        return Collections.emptySet();
    }

    @Override
    public Set<EObject> getUpdatedObjects() {
        return Collections.emptySet();
    }

    @Override
    public List<String> getSnapshotKeys() {
        return Collections.emptyList();
    }

    @Override
    public TransactionalEditingDomain getTransactionalEditingDomain() {
        return null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void resetNotification() {
    }

    @Override
    protected Object reset() {
        return null;
    }
}
