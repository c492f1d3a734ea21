/*
 * Serves two features of diagram elements. Download asks the MagicDraw plugin connection to export
 * the diagram once per element, caches the returned DiagramInfo, and answers with a spreadsheet
 * HYPERLINK formula pointing at the file. The type feature reads only that cache, so it returns
 * null until the diagram has been downloaded. The cache is a static map shared by every instance
 * of both subclasses, and clearValues empties it.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.magicdraw.plugin.api.DiagramInfo;
import com.tallezo.maplembse.magicdraw.plugin.api.MagicDrawServices;
import com.tallezo.maplembse.special.twc.adapter.MagicDrawServiceUtil;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public abstract class MPMDiagram extends MPAbstractModifier {

    public final static Logger LOGGER = Logger.getLogger(MPMDiagram.class);

    /**
     * Holds the same adapter cast to TwcAdapter; the constructor fails with ClassCastException for
     * any other adapter type.
     */
    protected TwcAdapter twcAdapter;

    // Downloaded diagram information, keyed by the diagram element
    private static Map<Object, DiagramInfo> downloadedDiagrams = new HashMap<>();

    protected MPMDiagram(MPBaseAdapter adapter) throws MPException {
        super(adapter);
        this.twcAdapter = (TwcAdapter) this.adapter;
    }

    /**
     * After clearing, the next download fetches the diagram again, and the type lookup returns
     * null until then.
     */
    public static void clearValues() {
        downloadedDiagrams.clear();
    }

    public static class MPMDownloadDiagram extends MPMDiagram {

        public MPMDownloadDiagram(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_DownloadDiagram();
        }

        /**
         * A cache hit returns the link without contacting the plugin. A non-diagram or null object
         * raises MPInvalidException.
         */
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            if (eobj != null && Util.isInstanceOf(eobj, TwcConstants.Diagram)) {
                if (MPMDiagram.downloadedDiagrams.containsKey(eobj)) {
                    return this.getHyperlink(MPMDiagram.downloadedDiagrams.get(eobj));
                } else {
                    Optional<MagicDrawServices> connection = this.twcAdapter.getMagicDrawConnection();
                    // With no plugin connection the call fails instead of returning an empty link.
                    if (!connection.isPresent()) {
                        throw new MPInvalidException("Unable to connect to the MapleMBSE Plugin . Check if the right project " +
                                "is open by the current user");
                    }
                    LOGGER.info("========================== Downloading the diagram ====================================");
                    DiagramInfo diagramInfo = MagicDrawServiceUtil.downloadDiagram(connection.get(), eobj);
                    LOGGER.info("========================== Diagram downloaded =============================");
                    // The result is cached here so later reads and MPMDiagramType reuse it.
                    MPMDiagram.downloadedDiagrams.put(eobj, diagramInfo);
                    return this.getHyperlink(diagramInfo);
                }
            } else {
                throw new MPInvalidException("Invalid for " + feature + " " + eobj);
            }
        }

        // Double quotes are doubled so they stay inside the formula's string literals
        private String getHyperlink(DiagramInfo info) {
            // String.valueOf turns a null name into the text "null". For example, a name Say "Hi"
            // becomes "Say ""Hi""" inside the formula.
            return "=HYPERLINK(\"file://" + info.getFile().getAbsolutePath().replace("\"", "\"\"") + "\", \""
                    + String.valueOf(info.getName()).replace("\"", "\"\"") + "\")";
        }
    }

    public static class MPMDiagramType extends MPMDiagram {

        public MPMDiagramType(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_DiagramType();
        }

        /**
         * Returns null, not an exception, for a diagram that has not been downloaded yet. Anything
         * other than a diagram element raises MPInvalidException.
         */
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            if (eobj != null && Util.isInstanceOf(eobj, TwcConstants.Diagram)) {
                if (MPMDiagram.downloadedDiagrams.containsKey(eobj)) {
                    return MPMDiagram.downloadedDiagrams.get(eobj).getType();
                } else {
                    return null;
                }
            } else {
                throw new MPInvalidException("Invalid for " + feature + " " + eobj);
            }
        }
    }

}
