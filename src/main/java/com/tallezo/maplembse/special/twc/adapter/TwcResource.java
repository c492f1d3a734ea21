/*
 * Wraps another EMF Resource and forwards most Resource and Resource.Internal calls to it, leaving
 * host-specific work such as commit, reload, snapshots, branch data and object lookup to
 * subclasses. Subclasses fill the protected resource field, and the Internal-only calls reach that
 * object only when it also implements Resource.Internal. Adapters live on the wrapper itself, so
 * eNotify reaches only adapters registered here and never those on the wrapped resource. A flag
 * set around the load calls makes isLoading report this wrapper's own loads as well as the wrapped
 * resource's. Static helpers make prefixed random IDs, and an instance helper gives a local folder
 * path for downloaded files.
 */
package com.tallezo.maplembse.special.twc.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPException;

public abstract class TwcResource implements Resource.Internal
{
    public static final Logger LOGGER = Logger.getLogger(TwcResource.class);

    /**
     * Prefix that generateID puts in front of every ID it returns.
     */
    protected static final String ID_PREFIX = "_MapleMBSE_";

    /**
     * Returns a random ID to be used
     * 
     * @return
     */
    public static String generateID()
    {
        // The result is the prefix followed by the 36-character UUID text, so each ID is 47
        // characters long.
        return ID_PREFIX + UUID.randomUUID().toString();
    }
    
    /**
     * Created with this wrapper as its notifier, so adapters added through eAdapters belong to the
     * wrapper and are not added to the wrapped resource.
     */
    protected BasicNotifierImpl.EAdapterList<Adapter> adapters= new BasicNotifierImpl.EAdapterList<Adapter>(this);
    
    /**
     * True only while one of this class's load methods is running; isLoading also checks the
     * wrapped resource.
     */
    protected boolean isLoading;
    
    /**
     * Never assigned in this class, so any method that forwards to it throws NullPointerException
     * while it is null, except isModified, which returns false.
     */
    protected Resource resource;

    public abstract void applySnapshot(String snapshot) throws MPException;
    
    public abstract void checkServerlatestRevision();

    public abstract boolean commit(TwcParameters twcParams,
            Map<MPAdapter.SaveOption, Object> saveOptions) throws MPException;
    
    public abstract Set<EObject> getAddedObjects();

    public abstract String getBranchName();

    public abstract UUID getBranchUUID();

    public abstract Set<EObject> getDeletedObjects();

    public abstract String getID(Object object);

    public abstract EObject getModel();

    public abstract List<EObject> getObjectsByClass(EClassifier eClass);

    public abstract List<EObject> getProperties();
    
    public abstract EObject getProperty(String id);

    public abstract UUID getResourceUUID();

    public abstract List<String> getSnapshotKeys();
    
    public abstract EObject getStereotype(String id);
    
    public abstract List<EObject> getStereotypes();

    public abstract TransactionalEditingDomain getTransactionalEditingDomain();

    public abstract Set<EObject> getUpdatedObjects();
    
    public abstract void refresh();

    public abstract boolean reload(TwcParameters twcParams);

    public abstract void resetNotification();

    @Override
    public void delete(Map<?, ?> options) throws IOException
    {
        resource.delete(options);
    }

    @Override
    public EList<Adapter> eAdapters()
    {
        return adapters;
    }

    @Override
    public boolean eDeliver()
    {
        return resource.eDeliver();
    }

    @Override
    public void eNotify(Notification notification)
    {
        // Each adapter in this wrapper's list gets the notification in list order; delivery does
        // not consult eDeliver.
        if (!adapters.isEmpty())
        {
            for (Adapter adapter : adapters)
            {
                adapter.notifyChanged(notification);
            }
        }
    }

    @Override
    public void eSetDeliver(boolean deliver)
    {
        resource.eSetDeliver(deliver);
    }

    @Override
    public EObject getEObject(String uriFragment)
    {
        return resource.getEObject(uriFragment);
    }

    @Override
    public EList<Diagnostic> getErrors()
    {
        return resource.getErrors();
    }

    @Override
    public ResourceSet getResourceSet()
    {
        return resource.getResourceSet();
    }

    @Override
    public long getTimeStamp()
    {
        return resource.getTimeStamp();
    }

    @Override
    public String getURIFragment(EObject eObject)
    {
        return resource.getURIFragment(eObject);
    }

    @Override
    public EList<Diagnostic> getWarnings()
    {
        return resource.getWarnings();
    }

    @Override
    public boolean isLoaded()
    {
        return resource.isLoaded();
    }

    @Override
    public boolean isModified()
    {
        // A NullPointerException, whether from a missing wrapped resource or from inside its own
        // check, is reported as not modified.
        try
        {
            return resource.isModified();
        }
        catch(NullPointerException e)
        {
            return false;
        }
    }

    @Override
    public boolean isTrackingModification()
    {
        return resource.isTrackingModification();
    }

    @Override
    public void load(InputStream inputStream, Map<?,?> options) throws IOException
    {
        try
        {
            // The flag is set before the forwarded load and cleared in finally, so it is false
            // again even when the load throws IOException.
            isLoading = true;
            resource.load(inputStream, options);
        } finally {
            isLoading = false;
        }
    }

    @Override
    public void load(Map<?,?> options) throws IOException
    {
        try
        {
            isLoading = true;
            resource.load(options);
        } finally {
            isLoading = false;
        }
    }

    @Override
    public void save(Map<?,?> options) throws IOException
    {
        resource.save(options);
    }

    @Override
    public void save(OutputStream outputStream, Map<?,?> options) throws IOException
    {
        resource.save(outputStream, options);
    }

    @Override
    public void setModified(boolean isModified)
    {
        resource.setModified(isModified);
    }

    @Override
    public void setTimeStamp(long timeStamp)
    {
        resource.setTimeStamp(timeStamp);
    }


    @Override
    public void setTrackingModification(boolean isTrackingModification)
    {
        resource.setTrackingModification(isTrackingModification);
    }

    @Override
    public void setURI(URI uri)
    {
        resource.setURI(uri);
    }

    @Override
    public void attached(EObject eObject)
    {
        // When the wrapped resource does not implement Resource.Internal the call does nothing.
        if (resource instanceof Internal)
        {
            ((Internal)resource).attached(eObject);
        }
    }

    @Override
    public NotificationChain basicSetResourceSet(ResourceSet resourceSet, NotificationChain notifications)
    {
        // Without a Resource.Internal delegate the method returns null, so the caller gets no
        // notification chain back.
        if (resource instanceof Internal)
        {
            return ((Internal)resource).basicSetResourceSet(resourceSet, notifications);
        }
        else
        {
            return null;
        }
    }

    @Override
    public void detached(EObject eObject)
    {
        if (resource instanceof Internal)
        {
          ((Internal)resource).detached(eObject);
        }
    }

    @Override
    public boolean isLoading()
    {
        // True if either this wrapper is inside one of its own load calls or the wrapped Internal
        // resource reports loading; a plain Resource delegate adds nothing.
        if (isLoading)
        {
            return true;
        } 
        else if (resource instanceof Internal)
        {
            return ((Internal)resource).isLoading();
        } 
        else
        {
            // none of the above
            return false;
        }
    }

    /**
     * Express the contents of the resource as a Resource object
     * 
     * @return
     */
    public Resource getResource()
    {
        return resource;
    }    
    
    /**
     * 
     * Perform any host specific clean up needed on R&R
     * 
     * @return a snapshot that represents the model after reversion has completed or null
     */
    abstract protected Object reset();
    
    /*
     * Check isFailedToAccquireLockForSnapshot() before doing stuff snapshot related
     */
    private boolean failedToAccquireLockForSnapshot = false;
    
    public boolean isFailedToAccquireLockForSnapshot()
    {
        return failedToAccquireLockForSnapshot;
    }

    public void setFailedToAccquireLockForSnapshot(boolean failedToAccquireLockForSnapshot)
    {
        this.failedToAccquireLockForSnapshot = failedToAccquireLockForSnapshot;
    }
    
    private String attachedFilePath = null;
    /**
     * Read once when the class is initialised, so changing the property later has no effect on
     * existing or new instances.
     */
    private static String userDefinedPath = System.getProperty("com.tallezo.maplembse.adapter.file.attachement.path");
    /**
     * An empty or missing property falls back to the TMP environment variable plus a Windows-style
     * subpath; if TMP is unset, getenv gives null and the path text starts with "null".
     */
    private String mapleMBSEDataFolder = (userDefinedPath == null || userDefinedPath.isEmpty()) ? System.getenv("TMP") + "\\MapleMBSE.tmp\\data" : userDefinedPath;

    protected String downloadedFilePath()
    {
        // Copied from the data folder on the first call and returned unchanged on later calls.
        if (attachedFilePath == null)
        {
            attachedFilePath = mapleMBSEDataFolder;
        }
        return attachedFilePath;
    }
    
    abstract public String getFilefromServer(EObject eObject);
    
    abstract public EObject fileSearchAndGetObject(String uid);
    
    abstract public String attachmentFileSelection(String fileName);
    
    abstract public String getCategory();
}
