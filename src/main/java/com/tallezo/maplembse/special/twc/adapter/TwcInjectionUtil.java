package com.tallezo.maplembse.special.twc.adapter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPException;

@Deprecated
public interface TwcInjectionUtil
{

    public void injectLibrary() throws MPException;

    public void injectM2Element() throws MPException;

    /**
     * Get map of all UUID of the specified library
     *
     * @param dataManager The data manager
     * @return A {@code Map} containing the UUIDs grouped by library ID
     */
    Map<UUID, Object> getBranches(Object dataManager, UUID libraryId);

    Set<Object> getAllCommitInfos(Object dataManager, UUID libraryId);

    List<String> getAllUser(Object dataManager);

    /**
     * Get all feature matching the class. This is a replaceable method
     *
     * @param eObject
     * @return
     */
    List<EReference> allReferences(EObject eObject);

    /**
     * Locate a resource
     *
     * @param adapter
     * @param params
     * @param access
     * @return
     * @throws MPAccessException
     */
    TwcResource createTwcResource(TwcAdapter adapter, TwcParameters params, TwcAccess access) throws MPAccessException;

    /**
     * Create TWC access instance
     *
     * @param adapter
     * @return access
     * @throws MPAccessException
     */
    TwcAccess createTwcAccess(TwcAdapter adapter) throws MPAccessException;

    /**
     * Create twc cache manager
     *
     * @param adapter
     * @return cache manager
     */
    TwcCacheManager createCacheManager(TwcAdapter adapter);

    /**
     * Create twc lock manager
     *
     * @param adapter
     * @return lockManager
     */
    TwcLockManager createTwcLockManager(TwcAdapter adapter);

    /**
     * Get the latest Revision Object
     *
     * @param adapter
     * @return latest Revision Object
     */
    long getLatestRevision(TwcAdapter adapter);

    UUID getUUID(EObject eObject);

    /**
     * Restart injection if the previous injection was failed.
     */
    public void restartInjection(); // for retry
}
