/*
 * Stand-in for the TWC client bundle's cache manager: the local cache of server revisions, the
 * user's snapshot (first save) and autosave, as XMI files kept by the ServerResource.
 */
package standin.twc;

import org.openmbee.mpspi.exceptions.MPAccessException;

import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcCacheManager;

public class ServerCacheManager implements TwcCacheManager {

    private final TwcAdapter adapter;

    ServerCacheManager(TwcAdapter adapter) {
        this.adapter = adapter;
    }

    private ServerResource resource() throws MPAccessException {
        final ServerResource r = ServerResource.of(adapter);
        if (r == null) {
            throw new MPAccessException("No project is loaded");
        }
        return r;
    }

    /** Keeps the server's XMI of the loaded revision in the local cache. */
    @Override
    public void createCache() throws MPAccessException {
        final ServerResource r = resource();
        if (!r.cacheFile().isFile()) {
            r.write(r.cacheFile(), r.getRevisionXmi());
        }
    }

    @Override
    public void updateLocalCache() throws MPAccessException {
        createCache();
    }

    @Override
    public void saveLocally(String snapshotName) throws MPAccessException {
        resource().write(resource().snapshotFile(snapshotName, "snapshot"), null);
    }

    @Override
    public void takeAutoSave(String snapshotName) throws MPAccessException {
        resource().write(resource().snapshotFile(snapshotName, "autosave"), null);
    }

    // ---- never called by the adapter ----

    @Override
    public void removeCache() {
    }

    @Override
    public void removeAutoSave(String snapshotName) {
    }

    @Override
    public void loadLocally(String snapshotName) {
    }

    @Override
    public boolean hasAutosavedSnapshot(String snapshotName) {
        return false;
    }

    @Override
    public boolean hasSnapshot(String snapshotName) {
        return false;
    }

    @Override
    public boolean applySnapshot(String snapshotName) {
        return false;
    }
}
