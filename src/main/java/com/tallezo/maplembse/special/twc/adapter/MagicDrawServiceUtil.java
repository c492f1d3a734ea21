/*
 * Connects to a MagicDrawServices object exported through a Java RMI registry on the local
 * machine, and uses it to check the session and to download diagrams. The registry port comes from
 * getPort, which reads it from a properties file under LOCALAPPDATA and keeps the text in a static
 * field. Callers obtain the service with getMagicDrawServiceConnection, test it for null, and then
 * pass it to isConnectionHealthy or downloadDiagram.
 */
package com.tallezo.maplembse.special.twc.adapter;

import com.tallezo.maplembse.magicdraw.plugin.api.DiagramInfo;
import com.tallezo.maplembse.magicdraw.plugin.api.MagicDrawServices;
import com.tallezo.maplembse.magicdraw.plugin.api.SerializationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;

/**
 * An utility class for handling MagicDrawService related.
 *
 */
public class MagicDrawServiceUtil {

    public final static Logger LOGGER = Logger.getLogger(MagicDrawServiceUtil.class);
    /**
     * Cached property text that stays null until a read of the properties file succeeds, so each
     * call retries the file until then.
     */
    private static String port;

    private static int getPort() {

        if (port == null) {
            Properties properties = new Properties();
            String localAppData = System.getenv("LOCALAPPDATA");
            File localAppDataFile = new File(localAppData);

            // Built with backslash separators, which gives
            // LOCALAPPDATA\MapleMBSEPlugin\MapleMBSEPlugin.properties as a Windows path.
            File pluginPropertiesFile = new File(localAppDataFile.getAbsolutePath() + "\\MapleMBSEPlugin\\MapleMBSEPlugin.properties");

            try (FileInputStream in = new FileInputStream(pluginPropertiesFile)) {
                properties.load(in);

                port = properties.getProperty("com.tallezo.maplembse.plugin.port");
            } catch (Exception e) {
                port = null;
            }
        }
        // A null or non-numeric port makes Integer.valueOf throw, and the error is logged and 0 is
        // returned. For example, a property value of "abc" yields 0.
        try {
            return Integer.valueOf(port);
        } catch (Exception e) {
            LOGGER.error(e);
            return 0;
        }
    }

    /**
     *A  method to communicate with modeling software MagicDrawService.
     *
     * @return - MagicDrawService
     * @throws MPInvalidException
     */

    public static MagicDrawServices getMagicDrawServiceConnection() throws MPInvalidException {

        try {

            // LocateRegistry.getRegistry treats a port of 0 or less as the default registry port,
            // so a missing setting still tries that port.
            Registry registry = LocateRegistry.getRegistry(getPort());
            // An unbound name or an unreachable registry throws here and ends in the catch below,
            // which returns null.
            MagicDrawServices drawInterface = (MagicDrawServices) registry.lookup("MagicDrawServices");

            if (drawInterface == null) {
                LOGGER.error("Unable to find the service class. Make sure the MapleMBSE plugin enabled.");
            }
            // The result may be null, so callers must check it before use.
            return drawInterface;
        } catch (Exception e) {
            LOGGER.error("Unable to find the service class. Make sure the MapleMBSE plugin enabled.", e);
            return null;
        }
    }

    /**
     * A method to verify if MapleMBSE and modeling software are connected to he same project and user.
     *
     *
     * @param drawServices which is MagicDrawServices.
     * @return - {@code true} if user, project and branch all match.
     */

    public static boolean isConnectionHealthy(MagicDrawServices drawServices, String username, String project, String branch) {
        // Logs only the first mismatch found, in the order user, project, branch, but the return
        // value tests all three. Project and branch are matched by substring containment in the
        // active project info, so a project "Alpha" also matches info that names "AlphaBeta". Any
        // exception, including one caused by a null argument, is logged and gives false.
        try {
            String connectedUser = drawServices.getConnectedUser();
            String projectInfo = drawServices.getActiveProjectInfo();

            // verify user name
            if (connectedUser != null && username.equals(connectedUser)) {
                // verify project name
                if (projectInfo != null && projectInfo.contains(project)) {
                    // verify branch
                    if (!projectInfo.contains(branch)) {
                        LOGGER.error("The MapleMBSE branch does not match the modeling software branch.");
                    }
                } else {
                    LOGGER.error("The MapleMBSE project does not match the modeling software project.");
                }
            } else {
                LOGGER.error("The  MapleMBSE username does not match the modelling software user name.");
            }

            return connectedUser != null && projectInfo != null && connectedUser.equals(username)
                    && projectInfo.contains(project) && projectInfo.contains(branch);

        } catch (Exception e) {
            LOGGER.error(e);
        }
        return false;
    }

    /**
     * A method to download diagram from modeling software
     *
     * @param drawServices
     * @param eobj
     * @return DiagramInfo
     * @throws MPException
     */

    @SuppressWarnings("restriction")
    public static DiagramInfo downloadDiagram(MagicDrawServices drawServices, EObject eobj) throws MPException {

        try {
            // The diagram is identified by the value of the ModelObject$ID feature, so
            // TwcConstants must hold that feature before this runs.
            Object id = eobj.eGet(TwcConstants.ModelObject$ID);

            // The service returns the diagram as serialized bytes, which are turned back into a
            // DiagramInfo below.
            byte[] re = drawServices.downloadDiagramWithDiagramID(id);

            return (DiagramInfo) SerializationUtils.deserialize(re);
        } catch (Throwable e) {
            throw new MPInvalidException("unable to download the diagram", e);
        }

    }

}
