/*
 * Stand-in for the modelling tool and its RMI service: the tool, logged in as a user with a project
 * of the TWC stand-in (standin.twc.TwcServer) open on a branch, serves MagicDrawServices in an RMI
 * registry it runs in this JVM on the port of the system property standin.modeller.port (default
 * 1099), which it writes to the plug-in's properties file under LOCALAPPDATA. A download reads the
 * diagram from the head revision of that branch and writes a blank placeholder image for it.
 */
package standin.modeller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.eclipse.emf.ecore.EObject;

import com.tallezo.maplembse.magicdraw.plugin.api.DiagramInfo;
import com.tallezo.maplembse.magicdraw.plugin.api.MagicDrawServices;
import com.tallezo.maplembse.magicdraw.plugin.api.SerializationUtils;

import standin.twc.ServerResource;
import standin.twc.TwcServer;

public class ModellerService extends UnicastRemoteObject implements MagicDrawServices {
    private static final long serialVersionUID = 1L;

    private final String user;
    private final String project;
    private final String branch;
    private final File folder;
    private transient Registry registry;

    private ModellerService(String user, String project, String branch) throws IOException {
        this.user = user;
        this.project = project;
        this.branch = branch;
        this.folder = Files.createTempDirectory("modeller").toFile();
    }

    /** Opens the project on the branch for the user and serves it in a new registry. */
    public static ModellerService start(String user, String project, String branch) throws IOException {
        ModellerService service = new ModellerService(user, project, branch);
        final int port = Integer.getInteger("standin.modeller.port", 1099);
        service.registry = LocateRegistry.createRegistry(port);
        service.registry.rebind("MagicDrawServices", service);
        publishPort(port);
        return service;
    }

    /** Writes the port where the plug-in reads it: the properties file named from LOCALAPPDATA. */
    private static void publishPort(int port) throws IOException {
        final String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null) {
            return;
        }
        // The plug-in's folder and file carry its name, the one its element-ID prefix holds.
        final String plugin = ServerResource.ELEMENT_ID_PREFIX.replace("_", "") + "Plugin";
        final File file = new File(new File(localAppData).getAbsolutePath() + "\\" + plugin + "\\" + plugin + ".properties");
        file.getParentFile().mkdirs();
        final Properties properties = new Properties();
        properties.setProperty("com.tallezo.maplembse.plugin.port", String.valueOf(port));
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /** Closes the tool: the service and its registry stop answering. */
    public void stop() throws NoSuchObjectException {
        unexportObject(this, true);
        unexportObject(registry, true);
    }

    @Override
    public String getConnectedUser() {
        return user;
    }

    @Override
    public String getActiveProjectInfo() {
        return project + " [" + branch + "]";
    }

    @Override
    public byte[] downloadDiagramWithDiagramID(Object diagramId) throws RemoteException {
        EObject diagram = TwcServer.get().checkout(project, branch).getEObject(String.valueOf(diagramId));
        if (diagram == null || !"Diagram".equals(diagram.eClass().getName())) {
            throw new RemoteException("No diagram " + diagramId + " in " + getActiveProjectInfo());
        }
        try {
            File image = new File(folder, diagramId + ".png");
            ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB), "png", image);
            return SerializationUtils.serialize(new DiagramInfo(value(diagram, "name"), value(diagram, "diagramType"), image));
        } catch (IOException e) {
            throw new RemoteException("Cannot write the image of diagram " + diagramId, e);
        }
    }

    private static String value(EObject eo, String feature) {
        return (String) eo.eGet(eo.eClass().getEStructuralFeature(feature));
    }
}
