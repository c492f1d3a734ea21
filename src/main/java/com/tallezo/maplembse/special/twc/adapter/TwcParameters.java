package com.tallezo.maplembse.special.twc.adapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;

/**
 * 
 * URI Resource used to share information among classes implementing the TWC
 * Solution.
 * 
 * Creates and/or parses the TWC twc:// URI.
 * 
 * Determines if the queries are identical or compatible.
 *
 * @see TwcAdapter
 * 
 */
public class TwcParameters extends Observable
{
    /**
     * Setters call setChanged only on a real change. getQueryMap relies on that flag to decide
     * when to rebuild its cache.
     */
    public static final String BRANCH_UNSPECIFIED = "UNSPECIFIED";
    static final String DEFAULT_PORT = "3579";

    public static final Logger LOGGER = Logger.getLogger(TwcParameters.class);

    private String branch;
    private List<String> branches = Collections.<String> emptyList();
    private boolean cancel;
    private Collection<String> categories = Collections.<String> emptyList();
    private String category;
    private String host;
    private boolean isCacheEnabled;
    private boolean isCategoryFiltered = false;
    private boolean isCategoryListUpdated = false;
    private boolean isHeadRevision;
    private boolean loaded = false;
    private String message;
    private boolean isProjectListUpdated = false;
    private String password;
    private String port;
    private String project;
    private Collection<String> projects = Collections.<String> emptySet();
    private Map<String, String> queryMap;
    private long revision = -1;
    private boolean settingsSaved;
    private String sslKeyName;
    private String token;
    private String username;

    /**
     * Pass in a TWC uri to initialise the parameters from.
     * 
     * 
     * @param uri  twc:// composed uri
     * 
     */
    public TwcParameters(URI uri)
    {
        if (uri != null)
        {
            this.setURI(uri);
        }

        // A freshly parsed instance starts unchanged, so the parsing done in setURI does not count
        // as a pending change.
        this.clearChanged();
    }

    /**
     * Clears out the branch list and flags a change.
     */
    public void clearBranches()
    {
        this.branches.clear();
        this.setChanged();
    }

    public void clearLoaded()
    {
        this.loaded = false;
    }

    public void clearMessage()
    {
        this.message = ""; //$NON-NLS-1$
    }

    public void clearCategoryListChange()
    {
        isCategoryListUpdated = false;
    }

    public void clearProjectListChange()
    {
        isProjectListUpdated = false;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

     public boolean isSSO()
    {
        return this.token != null && !this.token.isEmpty();
    }

    /**
     * Return true if the two objects are equal. Returns as soon as it sees any difference.
     *
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TwcParameters))
        {
            return false;
        }
        // Category, cache flag, token, message and the list fields take no part in equality.
        TwcParameters other = (TwcParameters) obj;
        if (!Objects.equals(branch, other.branch))
        {
            return false;
        }
        if (!Objects.equals(host, other.host))
        {
            return false;
        }
        if (!Objects.equals(password, other.password))
        {
            return false;
        }
        if (!Objects.equals(port, other.port))
        {
            return false;
        }
        if (!Objects.equals(project, other.project))
        {
            return false;
        }
        if (revision != other.revision)
        {
            return false;
        }
        if (!Objects.equals(sslKeyName, other.sslKeyName))
        {
            return false;
        }
        if (!Objects.equals(username, other.username))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(branch, host, password, port, project, revision, sslKeyName, username);
    }

    /**
     * Return the target branch. Defaults to an empty string, not null.
     *
     * @return String
     */
    public String getBranch()
    {
        // This getter replaces a null branch with "" in the field itself, not just in the returned
        // value.
        if (this.branch == null)
        {
            this.branch = ""; //$NON-NLS-1$
        }

        return this.branch;
    }

    public List<String> getBranchList()
    {
        return this.branches;
    }

    public String getCatergory()
    {
        return category;
    }

    public Collection<String> getCategorytList()
    {
        return categories;    
    }

    public String getHost()
    {
        if (this.host == null)
        {
            this.host = ""; //$NON-NLS-1$
        }

        return this.host;
    }

    public String getHostPort()
    {
        String host = this.host == null ? "" : this.host; //$NON-NLS-1$

        // Reads the port field directly, unlike getPort, so DEFAULT_PORT is not substituted here.
        return host + ":" + this.port; //$NON-NLS-1$
    }

    public String getMessage()
    {
        if (this.message == null)
        {
            this.message = ""; //$NON-NLS-1$
        }

        return this.message;
    }

    /**
     * Return the current password. May be null.
     */
    public String getPassword()
    {
        return this.password;
    }

    public String getPort()
    {
        if (this.port == null)
        {
            this.port = DEFAULT_PORT;
        }

        return this.port;
    }

    public String getProject()
    {
        if (this.project == null)
        {
            this.project = ""; //$NON-NLS-1$
        }

        return this.project;
    }

    public Collection<String> getProjectList()
    {
        return this.projects;
    }

    /**
     * Create a map from the query string inside the twc:// URI.
     *
     * @return Map<String, String>
     */
    private Map<String, String> getQueryMap()
    {
        // Observable keeps hasChanged true until the flag is cleared, so the map is rebuilt on
        // every call while changes are pending.
        if (this.hasChanged() || this.queryMap == null)
        {
            /*
             * Note on Cache: After every paramater change, or if no cache,
             * rebuild.
             */
            this.queryMap = new HashMap<>();
            this.queryMap.put("branch", getBranch()); //$NON-NLS-1$
            this.queryMap.put("cache", String.valueOf(this.isCacheEnabled)); //$NON-NLS-1$
            this.queryMap.put("category", getCatergory()); //$NON-NLS-1$
            this.queryMap.put("password", this.password); //$NON-NLS-1$
            this.queryMap.put("revision", String.valueOf(this.getRevision())); //$NON-NLS-1$
            this.queryMap.put("settings_saved", String.valueOf(this.settingsSaved)); //$NON-NLS-1$
            this.queryMap.put("ssl", this.getSSLKeyName()); //$NON-NLS-1$
            this.queryMap.put("token", this.getToken()); //$NON-NLS-1$
            this.queryMap.put("username", this.getUsername()); //$NON-NLS-1$
        }

        return this.queryMap;
    }

    public long getRevision()
    {
        return this.revision;
    }

    /**
     * Get the SSL keyName. Defaulting to an empty string, not null.
     */
    public String getSSLKeyName()
    {
        if (this.sslKeyName == null)
        {
            this.sslKeyName = ""; //$NON-NLS-1$
        }

        return this.sslKeyName;
    }

    /**
     * Retrieve the current TWC URI, and overlay any of the passed in variables specified in the
     * uri.
     *
     * @param keyList    '&' separated list of the keys to include
     * @return URI    composed URI of the current settings
     */
    public URI getURI(String keyList)
    {
        // A "#" in the key list asks for the revision as a URI fragment, and the text after it is
        // discarded.
        boolean revisionAsFragment = keyList.contains("#");
        if (revisionAsFragment)
        {
            keyList = keyList.substring(0, keyList.indexOf("#"));
        }

        StringBuilder sb = new StringBuilder();
        List<String> keys = Arrays.asList(keyList.split("&")); //$NON-NLS-1$
        Map<String, String> map = new HashMap<>();
        map.putAll(getQueryMap());
        map.put("host", getHost()); //$NON-NLS-1$
        map.put("port", getPort()); //$NON-NLS-1$
        map.put("project", URI.encodeQuery(getProject(), false)); //$NON-NLS-1$
        map.put("token", getToken()); //$NON-NLS-1$

        // Make sure all the needed fields to produce the uri string are there
        assert (map.keySet().containsAll(keys));

        sb.append(String.format("twc://%s:%s/%s?", map.get("host"), map.get("port"), map.get("project"))); //$NON-NLS-1$ //$NON-NLS-2$
        boolean first = true;
        for (String key : keys)
        {
            // Keys keep the order given in keyList. Keys not present in the map are skipped
            // silently; the assert above only runs when assertions are enabled.
            if (!"host".equals(key) && !"port".equals(key) && !"project".equals(key) && map.keySet().contains(key))
            {
                sb.append(String.format("%s%s=%s", first ? "" : "&", key, URI.encodeQuery(map.get(key), false)));
                first = false;
            }
        }

        URI uri = URI.createURI(sb.toString());
        if (revisionAsFragment)
        {
            uri = uri.appendFragment(String.valueOf(this.revision));
        }

        return uri;
    }

    public String getUsername()
    {
        if (this.username == null)
        {
            this.username = ""; //$NON-NLS-1$
        }

        return this.username;
    }

    /**
     * Check to see if the queries are identical or compatible.
     *
     * @param query      query string passed in to test
     * @return boolean    true if the queries are identical or compatible. False otherwise.
     */
    private boolean hasSameQuery(String query)
    {
        Map<String, String> map = queryToMap(query);
        // Every key in the incoming query must already be known locally, otherwise the queries
        // differ.
        if (!getQueryMap().keySet().containsAll(map.keySet()))
        {
            return false;
        }

        for (String key : map.keySet())
        {
            if (Objects.equals(this.queryMap.get(key), map.get(key)) || "port".equals(key) && //$NON-NLS-1$
                    map.get(key) == null && getPort().equals(DEFAULT_PORT))
            {
                continue;
            }
            // Revisions are compared as numbers, so "012" matches 12. An unparseable revision
            // counts as -1.
            if ("revision".equals(key)) //$NON-NLS-1$
            {
                long r = -1;
                try
                {
                    r = Long.valueOf(map.get(key));
                }
                catch (Exception ex)
                {
                    // nothing to do
                }
                if (this.revision == r)
                {
                    continue;
                }
            }
            // A null local value matches an incoming empty value.
            if (this.queryMap.get(key) == null && map.get(key).isEmpty())
            {
                continue;
            }
            return false;
        }
        Set<String> missing = new HashSet<>();
        missing.addAll(this.queryMap.keySet());
        missing.removeAll(map.keySet());

        // Even when every value agrees, a query that omits username or password is not treated as
        // the same. setQuery then parses it in full.
        return !missing.contains("username") && !missing.contains("password"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Check to see if the Project is the same. Very strict.
     *
     * @param uri        uri to compare
     * @return boolean    true if the project and branches to compare are the same.
     */
    public boolean hasSameResource(URI uri)
    {
        String path = uri.path();
        if (path == null || path.equals("") || path.equals("/") ) //$NON-NLS-1$ //$NON-NLS-2$
        {
            path = ""; //$NON-NLS-1$
        }
        if (path.contains("/")) //$NON-NLS-1$
        {
            // All slashes are removed, so path "/a/b" compares as project "ab".
            path = path.replaceAll("/", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (!Objects.equals(this.getProject(), URI.decode(path)))
        {
            return false;
        }

        String query = uri.query();
        if (query == null)
        {
            query = ""; //$NON-NLS-1$
        }
        Map<String, String> map = queryToMap(query);

        /*
         * Test revision map for equality An empty revision is interpretted as an requesting head version
         */
        long r = -1;
        String revision = URI.decode(map.get("revision")); //$NON-NLS-1$
        try
        {
            // A missing or unparseable revision stays -1, which means head. Any value below -1
            // never matches.
            r = Long.valueOf(revision);
            if (r < -1)
            {
                return false;
            }

        }
        catch (Exception ex)
        {
            // nothing to do
        }

        if (this.revision != r)
        {
            return false;
        }

        /* Test Branch Map for equality */
        String branchTmp = URI.decode(map.get("branch")); //$NON-NLS-1$
        // When this instance is pinned to a revision, an explicitly empty branch in the URI
        // matches any branch.
        if (this.revision != -1 && "".equals(branchTmp))
        {
            return true;
        }

        // A missing or empty branch means trunk.
        if (branchTmp == null || branchTmp.isEmpty())
        {
            branchTmp = "trunk"; //$NON-NLS-1$
        }

        // this is a hack to ensure that branches roped off to branch trunk copy cat trunk
        if (!Objects.equals(branchTmp, this.getBranch())
                && (!this.branch.isEmpty() || !"trunk".equals(branchTmp)))
        {
            return false;
        }

        return true;
    }

    /**
     * Test to see if the connection parameters represented by both twc:// URIs
     * match.
     *
     * Check to see if the host/port, and credentials for the servers are
     * identical.
     * 
     * @param uri
     *            to compare
     * 
     * @return boolean
     */
    public boolean hasSameSession(URI uri)
    {
        if (!Objects.equals(uri.host(), this.host))
        {
            return false;
        }

        // Territory to make sure that 3579 and null compare the same.
        String tmpPort = uri.port();
        // A URI without a port is compared as DEFAULT_PORT.
        if (tmpPort == null)
        {
            tmpPort = DEFAULT_PORT;
        }

        if (!Objects.equals(tmpPort, this.port))
        {
            return false;
        }

        // Territory to make sure that username and password, token are the same.
        String query = uri.query();
        if (query == null)
        {
            query = ""; //$NON-NLS-1$
        }
        Map<String, String> map = queryToMap(query);
        if (this.isSSO())
        {
            // With SSO only the token is compared, and it is compared without URI decoding.
            // Username and password are ignored.
            if (!this.getToken().equals(map.get("token"))) {
                return false;     
            }
        }
        else
        {
            if (!Objects.equals(URI.decode(map.get("username")), this.username)) { //$NON-NLS-1$
                return false;
            }
            if (!Objects.equals(URI.decode(map.get("password")), this.password)) { //$NON-NLS-1$
                return false;
            }
        }

        String ssl = map.get("ssl"); //$NON-NLS-1$
        // A missing ssl value and "none" both mean no key, and match the "" that getSSLKeyName
        // returns.
        if (ssl == null || "none".equals(ssl)) //$NON-NLS-1$
        {
            ssl = ""; //$NON-NLS-1$
        }
        if (!Objects.equals(ssl, this.getSSLKeyName()))
        {
            return false;
        }

        return true;
    }

    public boolean isCacheEnabled()
    {
        return this.isCacheEnabled;
    }

    boolean isCancelled()
    {
        return cancel;
    }

    public boolean isCategoryFiltered()
    {
        return isCategoryFiltered;
    }

    public boolean isCategoryListUpdated()
    {
        return isCategoryListUpdated;
    }

    public boolean isConnectable()
    {
        // Host must be non-blank. Then either a token, or a non-blank username together with a
        // non-empty password, is required. The password is not trimmed.
        return (this.host != null && !this.host.trim().isEmpty()) && 
                ( this.token != null && !this.token.isEmpty() ||
                        
                        (this.username != null && !this.username.trim().isEmpty() &&
                          this.password != null && !this.password.isEmpty()));
    }

    public boolean isHeadRevision()
    {
        return this.isHeadRevision;
    }

    public boolean isLoaded()
    {
        // In this class cancel is only ever set to true. Once cancelled, isLoaded stays false
        // whatever loaded holds.
        return !this.isCancelled() && this.loaded;
    }

    public boolean isProjectListUpdated()
    {
        return isProjectListUpdated;
    }

    public boolean isSettingsSaved()
    {
        return this.settingsSaved;
    }

    public boolean isSSLEnabled()
    {
        return this.sslKeyName != null && !this.sslKeyName.isEmpty();
    }

    /**
     * Set the desired branch.
     * 
     * @param branch
     */
    public void setBranch(String branch)
    {
        if (Objects.equals(this.branch, branch))
        {
            return;
        }

        // don't set change if they are the same.
        String oldBranch = this.branch;
        // null, "" and "trunk" count as the same branch for change tracking. Moving from "" to
        // "trunk" stores the new value but flags no change.
        if (oldBranch == null || oldBranch.isEmpty())
        {
            oldBranch = "trunk";
        }
        String newBranch = branch;
        if (newBranch == null || newBranch.isEmpty())
        {
            newBranch = "trunk";
        }
        this.branch = branch;
        if (!Objects.equals(oldBranch, newBranch))
        {
            this.setChanged();
        }
    }

    public void setBranches(List<String> branchList)
    {
        this.branches = branchList;
    }

    public void setCacheEnabled(boolean isCacheEnabled)
    {
        if (this.isCacheEnabled == isCacheEnabled)
        {
            return;
        }

        this.isCacheEnabled = isCacheEnabled;
        this.setChanged();
    }

    private void setCancel()
    {
        this.cancel = true;
    }

    public void setCategory(String category)
    {
        // The literal string "null" is treated as no category.
        if ("null".equals(category))
        {
            category = null;
        }

        if (Objects.equals(this.category, category))
        {
            return;
        }
        this.category = category;
        this.setChanged();
    }

    public void setCategoryFiltered(boolean isCategoryFiltered)
    {
        if (Objects.equals(this.isCategoryFiltered, isCategoryFiltered))
        {
            return;
        }
        this.isCategoryFiltered = isCategoryFiltered;
        this.setChanged();
    }

    public void setCategoryList(Collection<String> categories)
    {
        // List updates set their own flag, cleared by clearCategoryListChange, and do not mark the
        // object changed.
        this.categories = categories;
        this.isCategoryListUpdated = true;
    }

    public void setHost(String host)
    {
        if (Objects.equals(this.host, host))
        {
            return;
        }

        this.host = host;
        // A new host invalidates the token and allows another login attempt.
        setToken(null);
        canLogin = true;
        this.setChanged();

    }

    public void setLoaded()
    {
        this.setChanged();
        this.loaded = true;
    }

    public void setMessage(String message)
    {
        // Take "(null)" and "()" out of the message.
        if(message != null) {
            message = message.replace("(null)", "");
            message = message.replace("()", "");
        }
        if (Objects.equals(this.message, message))
        {
            return;
        }

        if ((this.username != null && !this.username.isEmpty()) || this.isSSO())
        {
            if ((this.password == null || this.password.isEmpty()) && !this.isSSO())
            {
                // Missing credentials replace whatever message was passed. With no username and no
                // token, the message becomes "Please enter username".
                message = "Please enter password"; //$NON-NLS-1$
            }
        }
        else
        {
            message = "Please enter username"; //$NON-NLS-1$
        }

        this.message = message;
        this.setChanged();
    }

    public void setPassword(String password)
    {
        if (Objects.equals(this.password, password))
        {
            return;
        }

        this.password = password;
        this.setChanged();
        setToken(null);
    }

    public void setPort(String port)
    {
        // A null port means DEFAULT_PORT, so setPort(null) does nothing when the port is already
        // "3579".
        String newPort = DEFAULT_PORT;
        if (port == null)
        {
            if (DEFAULT_PORT.equals(this.port))
            {
                return;
            }
        }
        else if (port.equals(this.port))
        {
            return;
        }
        else
        {
            newPort = port;
        }
        this.port = newPort;
        //access manager needs to be reinitialised
        canLogin = true;
        this.setChanged();
    }

    public void setProject(String path)
    {
        if (path == null || path.isEmpty())
        {
            // Null out project if path is a null string or is empty
            if (this.project != null && !this.project.isEmpty())
            {
                this.project = null;
                this.setChanged();
            }
            return;            
        }
        else if (path.charAt(0) == '/')
        {
            // A leading slash is dropped. The name is then decoded and trimmed, and a blank result
            // is stored as null.
            path = path.trim().substring(1);
        }

        String p = URI.decode(path);

        if (Objects.equals(p, this.project))
        {
            return;
        }
        // trim the project name
        String trimmed = p  == null ? null : p.trim().isEmpty() ? null : p.trim();
        if (!Objects.equals(trimmed, this.project))
        {
            this.project = trimmed;
            this.setChanged();
        }
    }

    public void setProjectList(Collection<String> projects)
    {
        this.projects = projects;
        this.isProjectListUpdated = true;
    }

    /**
     * Set the query from the string passed.
     * 
     * @param query
     */
    private void setQuery(String query)
    {
        /*
         * Don't reset the query string if they appear to be the same.
         */
        if (hasSameQuery(query))
        {
            return;
        }

        Map<String, String> queryMap = queryToMap(query);
        
        // A token in the query is used on its own. Username and password are left as they are, so
        // setting them cannot clear the token just set.
        if (queryMap.get("token") != null) {
            setToken(URI.decode(queryMap.get("token")));    
        } else {
            setUsername(URI.decode(queryMap.get("username")));
            setPassword(URI.decode(queryMap.get("password")));
        }
        
        setCategory(URI.decode(queryMap.get("category")));
        setBranch(URI.decode(queryMap.get("branch")));
        setSSLKeyName(URI.decode(queryMap.get("ssl")));
        setCacheEnabled(Boolean.parseBoolean(URI.decode(queryMap.get("cache")))); //$NON-NLS-1$
        // Written directly, so a change here alone is not flagged.
        this.settingsSaved = Boolean.valueOf(URI.decode(queryMap.get("settings_saved"))); //$NON-NLS-1$
        StringBuilder sb;
        try
        {
            // The decoded "loaded" value is hashed and compared with two fixed digests. One marks
            // the parameters loaded; the other clears loaded and cancels. Any exception leaves the
            // digest empty, which matches neither.
            MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            byte[] hashInBytes = md.digest(URI.decode(queryMap.get("loaded")).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
            sb = new StringBuilder();
            for (byte b : hashInBytes)
            {
                sb.append(String.format("%02x", b));
            }
        }
        catch (Exception ex)
        {
           sb = new StringBuilder(""); //$NON-NLS-1$
        }
        if ("906784f9a814a42f3208af0b0471c0a4".equals(sb.toString()))
        {
            this.setLoaded();
        }
        else if ("f3ea013a9c6c91882a0adbd6297a74a6".equals(sb.toString()))
        {
            this.clearLoaded();
            this.setCancel();
        }
        long r = -1;
        try
        {
            r = Long.parseLong(URI.decode(queryMap.get("revision"))); //$NON-NLS-1$
        }
        catch (Exception ex)
        {
        }
        // Runs after setBranch because setRevision can override the branch with
        // BRANCH_UNSPECIFIED.
        this.setRevision(r);

        /**
         * Rebuild the map for any observers
         */
        getQueryMap();

        // signal that a notification has occurred.
        this.setChanged();
    }

    void setRevision(long revision)
    {
        // Revision 0 or anything below -1 resets to head (-1) and marks the branch as unspecified.
        if  (revision < -1 || revision == 0) {
            this.setBranch(BRANCH_UNSPECIFIED);
            revision = -1;
        }
        if (this.revision == revision)
        {
            return;
        }   
        
        // The revision is only kept when a project is set
        if  (project == null || project.isEmpty()) {
            return;
        }
        this.revision = revision;
        this.setChanged();
    }

    void setSettingsSaved(boolean saved)
    {
        this.settingsSaved = saved;
    }

    public void setSSLKeyName(String keyName)
    {
        // "none" means no SSL key, as in hasSameSession.
        if ("none".equals(keyName)) //$NON-NLS-1$
        {
            keyName = null;
        }

        if (Objects.equals(this.sslKeyName, keyName))
        {
            return;
        }

        this.setChanged();
        canLogin = true;
        this.sslKeyName = keyName;
    }

    public void setURI(URI uri)
    {
        // Host is set before the query, because setHost clears the token and setQuery may then
        // supply a new one.
        setHost(uri.host());
        setPort(uri.port());
        String path = uri.path();
        // setProject decodes the path.
        setProject(path);
        setQuery(uri.query() == null ? "" : uri.query()); //$NON-NLS-1$
    }

    public void setUsername(String username)
    {
        if (Objects.equals(this.username, username))
        {
            return;
        }

        this.username = username;
        this.setChanged();
        setToken(null);
    }

    public void updateToHeadRevision(TwcAdapter adapter)
    {
        this.setRevision(adapter.getTwcResourceBridge().getLatestRevision(adapter));
        // Flagged as head even if setRevision ignored the value because no project is set.
        this.isHeadRevision = true;
    }


    /**
     * Pass a URI and produce the schemas parsed by this structure out.
     *
     * @param uri        resource to test
     * @return String    schemas that can be parsed.
     */
    static String format(URI uri)
    {
        // The result is a key list such as "host&port&project&branch&revision", in the form getURI
        // accepts.
        TwcParameters p = new TwcParameters(uri);
        StringBuilder sb = new StringBuilder();
        if (p.host != null)
        {
            sb.append("host"); //$NON-NLS-1$
        }
        if (p.port != null)
        {
            sb.append("&port"); //$NON-NLS-1$
        }
        if (p.project != null)
        {
            sb.append("&project"); //$NON-NLS-1$
        }

        String query = uri.query();
        String[] pairs = query == null ? new String[0] : query.split("&");

        for (int i = 0; i < pairs.length; i++)
        {
            sb.append("&" + pairs[i].split("=")[0]);
        }
        return sb.toString();
    }

    /**
     * Pass as a String the uri query, and return a map of the query parts.
     *
     * @param query      string passed in
     * @return Map<String, String>    Map of the query parts and values.
     */
    private static Map<String, String> queryToMap(String query)
    {
        // Pairs without "=" are dropped. Collectors.toMap throws IllegalStateException when a key
        // repeats in the query.
        Stream<String> pairs = split(query).stream();
        Map<String, String> map = pairs.map(TwcParameters::splitPairs).filter(Objects::nonNull)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

        return map;
    }

    /**
     * Take a query string and split it apart. Pieces without a known key are
     * joined to the previous piece.
     *
     * @param query String to split
     * @return List of pieces
     */
    private static List<String> split(String query)
    {
        String[] params = query.split("\\&");
        List<String> list = new ArrayList<String>();

        // String.split on "" yields one empty piece, so an empty query is returned as an empty
        // list here.
        if (query.isEmpty())
        {
            return list;
        }

        for (int i = 0; i < params.length; i++)
        {
            // A piece that contains no known key name is glued back onto the previous piece, so
            // values holding "&" survive. For example, "password=a&b&username=u" gives
            // "password=a&b" and "username=u". The match is on a substring, not on the key itself.
            if (list.isEmpty()
                    || params[i].contains("username")
                    || params[i].contains("password")
                    || params[i].contains("branch")
                    || params[i].contains("revision")
                    || params[i].contains("ssl")
                    || params[i].contains("cache")
                    || params[i].contains("settings_saved")
                    || params[i].contains("token")
                    || params[i].contains("project")
                    || params[i].contains("loaded")
                    || params[i].contains("category"))
            {
                list.add(params[i]);
            }
            else
            {
                String joined = list.get(list.size() - 1) + "&" + params[i];
                list.remove(list.get(list.size() - 1));
                list.add(joined);
            }
        }
        return list;
    }

    /**
     * Take a 'k=v' string produce a Map.Entry'
     *
     * @param pair
     * @return Map.Entry element
     */
    private static AbstractMap.SimpleImmutableEntry<String, String> splitPairs(String pair)
    {
        if (!pair.contains("="))
        {
            return null;
        }
        // The value is everything after the first "=". "token=ab==" gives ("token", "ab=="), and
        // "k=" gives ("k", "").
        boolean emptyValue = (pair.indexOf('=') == pair.length() - 1);
        String[] split = pair.split("=");
        if ((split.length == 2) && pair.length() > pair.indexOf("="))
        {
            split[1] = pair.substring(pair.indexOf("=") + 1);
        }
        if (pair.length() > pair.indexOf("=") && split.length > 2)
        {
            split[1] = pair.substring(pair.indexOf("=") + 1);
        }

        return new AbstractMap.SimpleImmutableEntry<String, String>(split[0], emptyValue ? "" : split[1]);
    }
    
    /**
     * False once a login with the current settings has failed.
     */
    private boolean canLogin = true;

    /**
     * 
     * @return true if server can accept creditails and can proceed with HTTP
     *         requests
     */
    public boolean canLogin()
    {
        // Reset to true by setHost, setPort and setSSLKeyName, and set to false only by
        // setCannotLogin.
        return canLogin;
    }

    public void setCannotLogin()
    {
        this.canLogin = false;
    }


}
