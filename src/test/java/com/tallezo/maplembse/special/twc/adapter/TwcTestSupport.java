package com.tallezo.maplembse.special.twc.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPDataLoadException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialogManager;

import standin.twc.ModelBuilder;
import standin.twc.ServerActivator;
import standin.twc.TwcServer;

/**
 * Starts the plug-in as the host does and loads a model behind the licence check: {@link #load} does
 * what {@code TwcAdapter.load} does after its first line, in the same order, through the same methods.
 */
public final class TwcTestSupport {

    public static final String NS_URI_2021 = "http://www.nomagic.com/magicdraw/UML/2.5.1.1";
    public static final String NS_URI_19 = "http://www.nomagic.com/magicdraw/UML/2.5.1";

    private static BundleContext context;

    private TwcTestSupport() {
    }

    /** Starts an OSGi framework, the TWC stand-in's bundle activator and the plug-in's activator, once per JVM. */
    public static synchronized BundleContext start() throws Exception {
        if (context == null) {
            Map<String, String> config = new HashMap<>();
            config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
            config.put("org.osgi.framework.storage.clean", "onFirstInit");
            Framework framework = new FrameworkFactory().newFramework(config);
            framework.start();
            context = framework.getBundleContext();
            new ServerActivator().start(context);
            new Activator().start(context);
        }
        return context;
    }

    /** Creates an adapter through the factory, as the host does, for the given metamodel nsURI. */
    public static TwcAdapter create(String nsURI) throws Exception {
        start();
        MPAdapter adapter = new TwcFactory().create(nsURI, URI.createURI("twc://localhost/"), null);
        return (TwcAdapter) adapter;
    }

    /** What {@code TwcAdapter.load(uri, options)} does after the licence check. */
    public static void load(TwcAdapter adapter, URI uri) throws Exception {
        if (uri == null || uri.isEmpty() || "twc://".equals(uri.toString())) {
            uri = (URI) call(adapter, "loadSavedSettings");
        }
        TwcParameters params;
        try {
            params = new TwcParameters(uri);
        } catch (Exception e) {
            uri = URI.createURI("twc://").appendQuery("");
            params = new TwcParameters(uri);
        }
        set(adapter, "params", params);
        TwcAccess access = TwcBridge.getTwcManager().getTwcAccess(adapter);
        set(adapter, "access", access);

        try {
            adapter.login(uri);
            if (params.getRevision() == -1L) {
                params.updateToHeadRevision(adapter);
            }
        } catch (IllegalStateException e) {
            if (MessageUtil.msg(MessageEnum.LOGIN_FAILED_EXCEPTION).equals(e.getMessage())) {
                throw new MPInvalidException(MessageUtil.msg(MessageEnum.LOGIN_FAILED_EXCEPTION), e.getCause());
            }
        }
        TwcResource resource = (TwcResource) adapter.getResource();
        if (resource != null) {
            try {
                if ("".equals(params.getUsername())
                        || (!params.getUsername().equals(access.getActiveUserName()) && !access.getActiveUserName().isEmpty())) {
                    params.setUsername(access.getActiveUserName());
                }
                resource.applySnapshot(params.getUsername());
            } catch (MPException th) {
                TwcAdapter.LOGGER.error(th);
            }
            if (params.isCacheEnabled()) {
                adapter.getCacheManager().createCache();
            }
            call(adapter, "initializeAutosave");
        } else {
            throw new MPDataLoadException("TwcAdapter::load resource null");
        }
    }

    /** Puts the roots on the server as project (category Tests, user u) and opens it with a new adapter as u. */
    public static TwcAdapter open(String nsURI, String project, List<? extends EObject> roots) throws Exception {
        TwcServer server = TwcServer.get();
        server.addUser("u", "p");
        server.addProject(project, "Tests", "u", roots);
        TwcAdapter adapter = create(nsURI);
        load(adapter, URI.createURI("twc://" + server.getHost() + ":" + server.getPort() + "/" + project
                + "?username=u&password=p"));
        return adapter;
    }

    /**
     * Answers the next dialog as a user would, from a daemon thread: every 100 ms, for at most a minute,
     * posts the action to the display of the adapter's dialog manager (taken here, before the dialog's
     * code asks for it) until the action returns true; the result is then true, and later posts do
     * nothing. Posts are asynchronous: inside a native message box a waiting syncExec can miss the idle
     * handler that would run it, and then nothing posts again.
     */
    public static AtomicBoolean onDialog(Predicate<Display> action) {
        TwcDialogManager manager = TwcAdapter.getDialogManager();
        AtomicBoolean done = new AtomicBoolean();
        Thread user = new Thread(() -> {
            long end = System.nanoTime() + 60_000_000_000L;
            while (!done.get() && System.nanoTime() < end) {
                LockSupport.parkNanos(100_000_000L);
                Display display = Display.findDisplay(manager);
                try {
                    display.asyncExec(() -> {
                        if (!done.get() && action.test(display)) {
                            done.set(true);
                        }
                    });
                } catch (RuntimeException e) {
                    // no display yet, or one still being made: try again
                }
            }
        }, "user");
        user.setDaemon(true);
        user.start();
        return done;
    }

    /** Closes the open shells of the display, as a user closes a box; true when there was one. */
    public static boolean closeShells(Display display) {
        Shell[] shells = display.getShells();
        for (Shell shell : shells) {
            shell.close();
        }
        return shells.length > 0;
    }

    /** The element of that name in package P of the adapter's model. */
    public static EObject el(TwcAdapter adapter, String name) {
        return ModelBuilder.find(adapter.getResource().getContents().get(0), "P::" + name);
    }

    /** The values of the many-valued feature of that name. */
    @SuppressWarnings("unchecked")
    public static List<EObject> list(EObject eo, String feature) {
        return (List<EObject>) eo.eGet(eo.eClass().getEStructuralFeature(feature));
    }

    /** The instances of the slot's instance values. */
    public static List<EObject> instances(EObject slot) {
        return list(slot, "value").stream().map(v -> (EObject) v.eGet(TwcConstants.InstanceValue$instance))
                .collect(Collectors.toList());
    }

    /** The notifications of feature that target receives from now on. */
    public static List<Notification> record(EObject target, EStructuralFeature feature) {
        List<Notification> sent = new ArrayList<>();
        target.eAdapters().add(new AdapterImpl() {
            @Override
            public void notifyChanged(Notification msg) {
                if (msg.getFeature() == feature) {
                    sent.add(msg);
                }
            }
        });
        return sent;
    }

    public static TwcParameters params(TwcAdapter adapter) throws Exception {
        Field f = TwcAdapter.class.getDeclaredField("params");
        f.setAccessible(true);
        return (TwcParameters) f.get(adapter);
    }

    private static void set(TwcAdapter adapter, String name, Object value) throws Exception {
        Field f = TwcAdapter.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(adapter, value);
    }

    private static Object call(TwcAdapter adapter, String name) throws Exception {
        Method m = TwcAdapter.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(adapter);
    }
}
