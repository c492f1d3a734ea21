/*
 * Manages the connectors owned by a classifier and makes sure changes to them are observed. For a
 * Class, each read walks its connectors and registers observers on each connector, its owner and
 * each of its ends before returning the feature's value. Adding accepts only Connector values,
 * adds the connector at the given index and registers observers on the classifier and the
 * connector. Removing hands the value to the TWC adapter's own element deletion. Reads of any
 * element other than a Class return the stored value with no registration.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_Connector;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * The modifier for the owned connectors of a classifier.
 * It registers the connector notifiers in addition to the standard operations.
 */
public class MPMOwnedConnector extends MPAbstractModifier {
    
    public static final Logger LOGGER = Logger.getLogger(MPMOwnedConnector.class);
    
    public MPMOwnedConnector(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return M2Element.StructuredClassifier$ownedConnector;
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        // Owners that are not a Class are read directly and get no observers.
        if (!Util.isInstanceOf(eobj, M2Element.Class)) {
            return eobj.eGet(feature);
        }

        List<EObject> connectors = Util.getEList(eobj, M2Element.StructuredClassifier$ownedConnector);
        // A Class with no connectors has no notifiers to register.
        if (connectors.isEmpty()) {
            return eobj.eGet(feature);
        }
        /* Register the notifiers of each connector and its ends */
        for (EObject connector : connectors) {
            addNotificationModifierOwner(connector, MPANM_Connector.classifierConnectorNM);
            addNotificationModifier(connector, MPANM_Connector.connectorConnectorEndNM);
            List<EObject> ends = Util.getEList(connector, M2Element.Connector$end);
            if (ends.isEmpty()) {
                continue;
            }
            for (EObject end : ends) {
                addNotificationModifier(end, MPANM_Connector.connectorEndRoleNM);
            }
        }
        return eobj.eGet(feature);
    }

    /**
     * Adds a connector to the classifier and registers its notifiers.
     */
    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        if (value == null) {
            return;
        }
        // Null values and values that are not a Connector are ignored without an error.
        if (Util.isInstanceOf(value, M2Element.Connector)) {
            EObject connector = (EObject) value;
            doAdd(eObj, feature, connector, index);
            // The new connector's ends get no role observer here; they get one only when a later
            // read walks the classifier.
            addNotificationModifier(eObj, MPANM_Connector.classifierConnectorNM);
            addNotificationModifier(connector, MPANM_Connector.connectorConnectorEndNM);
        }
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        // This cast requires the modifier to be built with a TwcAdapter; any other adapter type
        // makes removal fail with a ClassCastException.
        TwcAdapter twcAdapter = (TwcAdapter) this.adapter;
        twcAdapter.deleteElement((EObject) value);
    }
}
