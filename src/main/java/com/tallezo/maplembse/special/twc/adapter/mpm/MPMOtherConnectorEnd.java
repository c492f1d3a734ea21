/*
 * Exposes, for a Property, the ends at the far side of every connector it takes part in, and edits
 * that list by creating or deleting whole connectors. A read walks each connector end that refers
 * to the property, takes the end's container as the connector, and collects that connector's other
 * ends. Each read also registers connector observers, so later changes to the connector's ends or
 * to its owner's connectors are reported. Adding builds a new connector that joins a fresh end
 * playing the property with the given end. Removing deletes the given end together with its
 * connector.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_Connector;

import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * The modifier for the Connector's end list.
 * 
 * The other ends of the connectors of the property
 */

public class MPMOtherConnectorEnd extends MPAbstractModifier {
    
    public MPMOtherConnectorEnd(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_OtherConnectorEnd();
        
    }

    /**
     * Gets the other end array list of a property  
     */
    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, M2Element.Property)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        EList<EObject> result = new BasicEList<>();        
        // These are the connector ends whose role is this property, and the container of each one
        // is its connector.
        List<EObject> ends = Util.getEList(eobj, M2Element.ConnectableElement$end);        
        for (EObject connectorEnd : ends) {
        	EObject connector = connectorEnd.eContainer();
        	
        	// Observers are registered here, on every read, because a connector found only through
        	// its ends may never have had them attached.
        	addNotificationModifier(connector, MPANM_Connector.connectorConnectorEndNM);
            addNotificationModifierOwner(connector, MPANM_Connector.classifierConnectorNM);
            List<EObject> connectorEnds = Util.getEList(connector, M2Element.Connector$end);
            for (EObject otherEnd : connectorEnds) {
                // Only the property's own end is skipped, so a property used by three two-ended
                // connectors yields three ends.
                if (connectorEnd.equals(otherEnd)) {
                    continue;
                }                
                result.add(otherEnd);
            }
        }
        return result;
    }

    /**
     * This is to add the other connector end to an existing end.
     * In order to add, a new connector for the two ends is created.
     */
    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Property) || !Util.isInstanceOf(value, M2Element.ConnectorEnd)) {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
        assert eObj != null || value != null;

        EObject connector = Util.instantiateEClass(M2Element.Connector);
        EObject end = Util.instantiateEClass(M2Element.ConnectorEnd);
        EObject otherEnd = (EObject) value;  
        
        // Constraint parameters and constraint properties are linked by a binding connector, so it
        // is marked as one before any end is attached.
        if (StereotypeUtil.isConstraintParameter(eObj) || StereotypeUtil.isConstraintProperty(eObj)) {
            StereotypeUtil.setBindingConnector(adapter, connector);
        }

        // The new end's role is this property, which places it first on the connector and puts the
        // given end second.
        doSet(end, M2Element.ConnectorEnd$role, eObj, null);
        doAdd(connector, M2Element.Connector$end, end);
        doAdd(connector, M2Element.Connector$end, otherEnd);  

        // The connector is owned by whatever contains the property, which is expected to be a
        // structured classifier.
        EObject ownerClass = eObj.eContainer();
        doAdd(ownerClass, M2Element.StructuredClassifier$ownedConnector, connector);
        // The classifier, the connector and the new end each get an observer, so later edits to
        // any of them are reported.
        addNotificationModifier(ownerClass, MPANM_Connector.classifierConnectorNM);
        addNotificationModifier(connector, MPANM_Connector.connectorConnectorEndNM);
        addNotificationModifier(end, MPANM_Connector.connectorEndRoleNM);
    }

    /**
     * When removing the other end, the connector is deleted
     */
    @Override
    public void remove(EObject owner, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(owner, M2Element.Property) || !Util.isInstanceOf(value, M2Element.ConnectorEnd)) {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
        EObject end = (EObject) value;
        EObject connector = end.eContainer();
        // An end with no connector is left as it is; otherwise the end is deleted first and then
        // its connector.
        if (connector != null) {
            adapter.delete(end);
            adapter.delete(connector);
        }
    }
}
