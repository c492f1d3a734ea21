/*
 * Stand-in for the TWC client bundle's resource bridge: opens a project, branch and revision of the
 * stand-in server as a ServerResource, and answers revisions, commit infos, branches, users and
 * element UUIDs.
 */
package standin.twc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.openmbee.mpspi.exceptions.MPAccessException;

import com.tallezo.maplembse.special.twc.adapter.TwcAccess;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcParameters;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;
import com.tallezo.maplembse.special.twc.adapter.TwcResourceBridge;

public class ServerResourceBridge implements TwcResourceBridge {

    private final TwcServer server = TwcServer.get();

    @Override
    public List<EReference> allReferences(EObject eObject) {
        return new ArrayList<>(eObject.eClass().getEAllReferences());
    }

    @Override
    public TwcResource createTwcResource(TwcAdapter adapter, TwcParameters params, TwcAccess access) throws MPAccessException {
        access.ensureConnection();
        final TwcServer.Project p = server.project(params.getProject());
        if (p == null) {
            throw new MPAccessException("Unknown project " + params.getProject());
        }
        final String name = params.getBranch().isEmpty() ? "trunk" : params.getBranch();
        final TwcServer.Branch b = TwcServer.branch(p, name);
        if (b == null) {
            throw new MPAccessException("Unknown branch " + name + " of project " + p.name);
        }
        final TwcServer.Revision r = params.getRevision() == -1 ? server.head(b) : server.revision(b, params.getRevision());
        if (r == null) {
            throw new MPAccessException("Unknown revision " + params.getRevision() + " of branch " + name + " of project " + p.name);
        }
        return new ServerResource(adapter, p, b, r);
    }

    @Override
    public long getLatestRevision(TwcAdapter adapter) {
        final ServerResource r = ServerResource.of(adapter);
        return r == null ? -1 : server.head(r.branch()).info().revision();
    }

    @Override
    public Set<Object> getAllCommitInfos(Object repository, UUID projectID) {
        final TwcServer.Project p = ((TwcServer) repository).project(projectID);
        return p == null ? new LinkedHashSet<>() : new LinkedHashSet<>(((TwcServer) repository).commitInfos(p));
    }

    @Override
    public Map<UUID, Object> getBranches(Object repository, UUID projectID) {
        final Map<UUID, Object> r = new LinkedHashMap<>();
        final TwcServer.Project p = ((TwcServer) repository).project(projectID);
        if (p != null) {
            p.branches.forEach(b -> r.put(b.getId(), b));
        }
        return r;
    }

    @Override
    public List<String> getAllUser(Object repository) {
        return ((TwcServer) repository).users();
    }

    @Override
    public UUID getUUID(EObject eObject) {
        final String id = TwcServer.idOf(eObject);
        return id == null ? UUID.randomUUID() : TwcServer.uuidOf(id);
    }
}
