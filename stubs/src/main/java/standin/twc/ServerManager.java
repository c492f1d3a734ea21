/*
 * Stand-in for the TWC client bundle's manager: hands the adapter its session, resource bridge,
 * cache manager and lock manager for the stand-in server.
 */
package standin.twc;

import java.util.HashMap;
import java.util.Map;

import com.tallezo.maplembse.special.twc.adapter.TwcAccess;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcCacheManager;
import com.tallezo.maplembse.special.twc.adapter.TwcLockManager;
import com.tallezo.maplembse.special.twc.adapter.TwcManager;
import com.tallezo.maplembse.special.twc.adapter.TwcResourceBridge;

public class ServerManager implements TwcManager {

    private final TwcResourceBridge bridge = new ServerResourceBridge();
    private final Map<TwcAdapter, TwcCacheManager> caches = new HashMap<>();
    private final Map<TwcAdapter, TwcLockManager> locks = new HashMap<>();

    @Override
    public synchronized TwcCacheManager getCacheManager(TwcAdapter adapter) {
        return caches.computeIfAbsent(adapter, ServerCacheManager::new);
    }

    @Override
    public TwcAccess getTwcAccess(TwcAdapter adapter) {
        return new ServerAccess(adapter);
    }

    @Override
    public synchronized TwcLockManager getTwcLockManager(TwcAdapter adapter) {
        return locks.computeIfAbsent(adapter, ServerLockManager::new);
    }

    @Override
    public TwcResourceBridge getTwcResourceBridge() {
        return bridge;
    }

    @Override
    public synchronized void unloadAllManagers() {
        caches.clear();
        locks.clear();
    }
}
