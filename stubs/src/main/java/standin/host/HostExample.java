/*
 * Stand-in for the host application's part in starting the plug-in: it starts an OSGi framework, the
 * TWC stand-in's bundle (which registers TwcInitFactory) and the plug-in's Activator, picks the
 * plug-in's factory by its target, creates the adapter and loads the demo project, which the
 * licence check refuses.
 */
package standin.host;

import com.tallezo.maplembse.special.twc.adapter.Activator;
import com.tallezo.maplembse.special.twc.adapter.TwcFactory;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.emf.common.util.URI;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.MPFactory;
import org.openmbee.mpspi.exceptions.MPException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import standin.twc.DemoProject;
import standin.twc.ServerActivator;
import standin.twc.TwcServer;

public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        final String nsURI = System.getProperty("standin.host.nsURI", "http://www.nomagic.com/magicdraw/UML/2.5.1.1");
        final TwcServer server = TwcServer.get();
        server.addUser("demo", "demo");
        final URI uri = URI.createURI("twc://" + server.getHost() + ":" + server.getPort() + "/" + DemoProject.NAME
                + "?username=demo&password=demo");

        final Framework framework = new FrameworkFactory().newFramework(Map.of(
                "org.osgi.framework.storage", Files.createTempDirectory("host-felix").toString(),
                "org.osgi.framework.storage.clean", "onFirstInit"));
        framework.start();
        final BundleContext context = framework.getBundleContext();
        new ServerActivator().start(context);
        new Activator().start(context);

        final MPFactory factory = new TwcFactory();
        final MPFactory.Target target = factory.getTarget();
        if (!uri.toString().matches(target.getModelURIPattern()) || !nsURI.matches(target.getNsURIPattern())) {
            System.out.println("The plug-in does not serve " + uri);
            System.exit(1);
        }
        final MPAdapter adapter = factory.create(nsURI, uri, null);
        DemoProject.install(server, nsURI, "demo");
        System.out.println("Adapter: " + adapter.getInformation(MPAdapter.InformationOption.NAME));
        System.out.println("Specifications: " + adapter.getInformation(MPAdapter.InformationOption.SPECIFICATIONS));
        try {
            adapter.load(uri, Collections.emptyMap());
            System.out.println("Loaded " + uri);
        } catch (MPException e) {
            System.out.println("Load refused: " + e.getMessage());
        }
        // The plug-in's dialog-manager threads are not daemons.
        System.exit(0);
    }
}
