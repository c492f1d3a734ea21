/*
 * Stand-in for the TWC client bundle's lock manager: locks elements of the loaded branch on the
 * stand-in server for the logged-in user.
 */
package standin.twc;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.ecore.EObject;
import org.openmbee.mpspi.exceptions.MPLockException;

import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcLockManager;

public class ServerLockManager implements TwcLockManager {

    private final TwcAdapter adapter;

    ServerLockManager(TwcAdapter adapter) {
        this.adapter = adapter;
    }

    private ServerResource resource() throws MPLockException {
        final ServerResource r = ServerResource.of(adapter);
        if (r == null || adapter.getTwcAccess() == null) {
            throw new MPLockException("No project is loaded");
        }
        return r;
    }

    @Override
    public void lock(Collection<UUID> lockList) throws MPLockException {
        TwcServer.get().lock(resource().branch(), adapter.getTwcAccess().getActiveUserName(), lockList);
    }

    @Override
    public void lockParent(EObject element) throws MPLockException {
        final ServerResource r = resource();
        final EObject parent = element.eContainer() == null ? element : element.eContainer();
        final UUID id = searchLockableElement(parent, r.getAddedObjects());
        if (id != null) {
            lock(Collections.singleton(id));
        }
    }

    @Override
    public void release() throws MPLockException {
        TwcServer.get().release(resource().branch(), adapter.getTwcAccess().getActiveUserName());
    }

    @Override
    public UUID searchLockableElement(EObject object, Set<EObject> objects) {
        final ServerResource r = ServerResource.of(adapter);
        final Set<String> onServer = r == null ? Collections.emptySet() : r.serverIds();
        for (EObject eo = object; eo != null; eo = eo.eContainer()) {
            final String id = TwcServer.idOf(eo);
            if (id != null && !objects.contains(eo) && onServer.contains(id)) {
                return TwcServer.uuidOf(id);
            }
        }
        return null;
    }

    // ---- never called by the adapter ----

    @Override
    public Object getLockManager() {
        return null;
    }

    @Override
    public void init(String projectId) {
    }
}
