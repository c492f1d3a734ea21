/*
 * Defines what a TWC access object offers: login with TwcParameters and connection checks, listing
 * of projects, branches and categories, and access to the managers and the EMF ResourceSet.
 */
package com.tallezo.maplembse.special.twc.adapter;

import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialog;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.openmbee.mpspi.exceptions.MPAccessException;

public interface TwcAccess {

    final static Logger LOGGER = Logger.getLogger(TwcAccess.class);

    /**
     * Interface fields are implicitly public, static and final, so every implementer sees the same
     * value 5.
     */
    static final int RETRY_MAX = 5;

    public void close();

    public void ensureConnection() throws MPAccessException;

    /**
     * The manager getters return Object, so callers must cast the result to whatever the
     * implementation supplies.
     */
    public Object getAccessManager();

    public List<String> getBranches(String projectName);

    public UUID getBranchID(String projectName, String branchName);

    public Object getCacheManager();

    public Map<String, Object> getProjectMap();

    public TwcDialog getDialog();

    public ResourceSet getResourceSet();

    public Object getLockManager();

    public Object getRepositoryManager();

    public Object getUserManager();

    public Collection<String> getProjects(String library);

    public Collection<String> getCategories();

    public boolean isOpened();

    public void login(TwcParameters params) throws MPAccessException;

    public String getActiveUserName();

    public String getCatergoryName(Object category);

}
