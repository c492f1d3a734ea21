/*
 * Stand-in for the TWC client bundle's session: logs in to the stand-in server (TwcServer) with a
 * user name and password or a token, and lists its projects, categories, branches and users.
 */
package standin.twc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.openmbee.mpspi.exceptions.MPAccessException;

import com.tallezo.maplembse.special.twc.adapter.TwcAccess;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcParameters;
import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialog;

public class ServerAccess implements TwcAccess {

    private final TwcAdapter adapter;
    private final TwcServer server = TwcServer.get();
    private TwcParameters params;
    private String user;
    private boolean opened;
    /** The parameters of the last successful login, as a URI string. */
    private String lastLogin;

    ServerAccess(TwcAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void close() {
        opened = false;
        user = null;
    }

    @Override
    public void ensureConnection() throws MPAccessException {
        if (!opened) {
            throw new MPAccessException("Not logged in to the TWC server");
        }
    }

    @Override
    public void login(TwcParameters params) throws MPAccessException {
        this.params = params;
        if (!params.isConnectable()) {
            throw new MPAccessException(params.getHost().trim().isEmpty() ? "Please enter the server"
                    : "Please enter a user name and password");
        }
        if (!server.answers(params.getHost(), params.getPort())) {
            throw new MPAccessException("Cannot connect to the TWC server at " + params.getHost() + ":" + params.getPort()
                    + ": connection refused");
        }
        final String key = params.getURI("host&port&project&username&password&branch&revision&ssl&token").toString();
        if (key.equals(lastLogin) && adapter.getResource() == null) {
            // The same parameters once more with no resource: the step after the last login failed,
            // and logging in again would only repeat it. Stop here with that step's reason.
            throw new MPAccessException(params.getMessage().isEmpty() ? "Nothing changed since the last login" : params.getMessage());
        }
        final String name = params.isSSO() ? server.userOfToken(params.getToken()) : params.getUsername();
        if (params.isSSO() ? name == null : !server.checkPassword(name, params.getPassword())) {
            throw new MPAccessException(params.isSSO() ? "Login failed: the token is not valid"
                    : "Login failed: wrong user name or password for " + name);
        }
        user = name;
        opened = true;
        lastLogin = key;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public String getActiveUserName() {
        return user == null ? "" : user;
    }

    @Override
    public Collection<String> getProjects(String category) {
        return server.projects(category);
    }

    @Override
    public Collection<String> getCategories() {
        return server.categories();
    }

    @Override
    public List<String> getBranches(String projectName) {
        final List<String> r = new ArrayList<>();
        final TwcServer.Project p = server.project(projectName);
        if (p != null) {
            p.branches.forEach(b -> r.add(b.getName()));
        }
        return r;
    }

    @Override
    public String getCatergoryName(Object project) {
        final TwcServer.Project p = server.project(String.valueOf(project));
        return p == null ? "" : p.category;
    }

    @Override
    public TwcDialog getDialog() {
        final String os = System.getProperty("os.name", "");
        if (params != null && os.startsWith("Linux") && blank(System.getenv("DISPLAY")) && blank(System.getenv("WAYLAND_DISPLAY"))) {
            // No display: the dialog cannot open, so the login loop must not try again.
            params.setCannotLogin();
        }
        return new LoginDialog();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public Object getRepositoryManager() {
        return server;
    }

    @Override
    public Object getUserManager() {
        return server;
    }

    // ---- never called by the adapter ----

    @Override
    public Object getAccessManager() {
        return null;
    }

    @Override
    public UUID getBranchID(String projectName, String branchName) {
        return null;
    }

    @Override
    public Object getCacheManager() {
        return null;
    }

    @Override
    public Map<String, Object> getProjectMap() {
        return Collections.emptyMap();
    }

    @Override
    public ResourceSet getResourceSet() {
        return null;
    }

    @Override
    public Object getLockManager() {
        return null;
    }
}
