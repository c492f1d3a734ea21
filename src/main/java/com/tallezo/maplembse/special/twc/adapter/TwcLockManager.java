package com.tallezo.maplembse.special.twc.adapter;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.ecore.EObject;
import org.openmbee.mpspi.exceptions.MPLockException;

/**
 * This is the interface to TWC's Lock Manager.
 *
 * @see TwcAdapter
 *
 */
public interface TwcLockManager
{
    /**
     * Key string shared through the interface; constants declared in an interface are implicitly
     * public, static and final.
     */
    public static final String OBJECTLOCK = "OBJECTLOCK"; //$NON-NLS-1$
    /**
     * Retry limit exposed to implementations. Nothing in this interface enforces it;
     * implementations must apply it themselves.
     */
    public static final int RETRY_MAX = 5;

    /**
     * Get the internal Lock Manager.  To be treated as opaque.  Most access to
     * Lock Manager should be via this interface.
     *
     * @return       instance of TWC's lock manager
     */
    public Object getLockManager();

    /**
     * Initialise the lock manager for the given project.
     */
    public void init(String projectId);

    /**
     * Lock a list of UUID's.
     *
     * @param lockList      list of UUID's that will be sent to the server to be locked
     *
     * @throws MPLockException
     */
    public void lock(final Collection<UUID> lockList) throws MPLockException;

    /**
     * Lock a parent of the passed in element
     *
     * @throws MPLockException
     *
     */
    public void lockParent(final EObject element) throws MPLockException;

    /**
     * Release the current lock set.
     *
     * @throws MPLockException
     */
    public void release() throws MPLockException;


    /**
     * Find the UUID that has to be locked. Traverse the passed in object's
     * 'eContainer()' until this concrete M2 element is found. Or after going up
     * a specified number of containers
     *
     * @param object     object in an open branch
     * @param objects    give the object list to be checked for containers. This is to
     *                   prevent locking, when new elements got attached to a
     *                   existing containment (in a transaction for example).
     */
    public UUID searchLockableElement(final EObject object, final Set<EObject> objects);
}
