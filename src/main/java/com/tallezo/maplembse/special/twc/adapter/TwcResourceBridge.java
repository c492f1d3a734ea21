package com.tallezo.maplembse.special.twc.adapter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.openmbee.mpspi.exceptions.MPAccessException;

/**
 * Host-specific services the adapter depends on: building the TwcResource and querying revisions,
 * commit info, branches, users and model UUIDs.
 */
public interface TwcResourceBridge 
{
    /**
     * Calculate the allReferences set of the given EObject using 
     * Ecore/Emf/(Host) libraries for the given host environment.
     * 
     * @param eObject
     * @return
     */
    List<EReference> allReferences(EObject eObject);
    
    TwcResource createTwcResource(TwcAdapter twcAdapter, TwcParameters params, TwcAccess access) throws MPAccessException;
    
    long getLatestRevision(TwcAdapter twcAdapter);
    
    Set<Object> getAllCommitInfos(Object repository, UUID projectID);
    
    Map<UUID, Object> getBranches(Object repo, UUID modelID);
    
    List<String> getAllUser(Object repo);
    
    UUID getUUID(EObject eObject);
    
}
