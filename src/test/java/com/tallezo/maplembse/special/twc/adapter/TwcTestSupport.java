package com.tallezo.maplembse.special.twc.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.emf.common.util.URI;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPDataLoadException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import standin.twc.ServerActivator;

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
