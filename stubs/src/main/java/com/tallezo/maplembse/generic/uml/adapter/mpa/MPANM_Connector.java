/*
 * Stand-in for the host application's generic UML adapter: the notification modifiers of connectors.
 * Each watches the feature its name says and relays a change to the roles of the connector ends, as
 * changes of what a role shows: its other connector ends (TwcClass OtherConnectorEnd) and the roles
 * at those ends (TwcClass ConnectedPropertyOrPort).
 */
package com.tallezo.maplembse.generic.uml.adapter.mpa;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.modifier.MPNotificationModifier;

public class MPANM_Connector {

    /** On a classifier: a connector added to or removed from its ownedConnector. */
    public static final MPNotificationModifier classifierConnectorNM = new ConnectorNM(M2Element.StructuredClassifier$ownedConnector) {
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            List<EObject> ends = Util.getEList(obj instanceof EObject ? (EObject) obj : null, M2Element.Connector$end);
            for (EObject end : ends) {
                for (EObject other : ends) {
                    if (other != end) {
                        relay(role(end), other, role(other), isAdded);
                    }
                }
            }
        }
    };

    /** On a connector: an end added to or removed from its end list. */
    public static final MPNotificationModifier connectorConnectorEndNM = new ConnectorNM(M2Element.Connector$end) {
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject end = (EObject) obj;
            for (EObject other : Util.getEList((EObject) msg.getNotifier(), M2Element.Connector$end)) {
                if (other != end) {
                    relay(role(end), other, role(other), isAdded);
                    relay(role(other), end, role(end), isAdded);
                }
            }
        }
    };

    /** On a connector end: its role set, replaced or unset. */
    public static final MPNotificationModifier connectorEndRoleNM = new ConnectorNM(M2Element.ConnectorEnd$role) {
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject end = (EObject) msg.getNotifier();
            if (isAdded && msg.getOldValue() != null) {
                relayRole(end, msg.getOldValue(), false);
            }
            relayRole(end, obj, isAdded);
        }

        private void relayRole(EObject end, Object role, boolean isAdded) {
            for (EObject other : Util.getEList(end.eContainer(), M2Element.Connector$end)) {
                if (other != end) {
                    relay(role, other, role(other), isAdded);
                    relay(role(other), null, role, isAdded);
                }
            }
        }
    };

    private abstract static class ConnectorNM extends MPAbstractNotificationModifier {
        ConnectorNM(EStructuralFeature feature) {
            super(feature);
        }

        /** Tells role that otherEnd and otherRole joined or left its connections (null ones are skipped). */
        void relay(Object role, EObject otherEnd, Object otherRole, boolean isAdded) {
            if (!(role instanceof EObject)) {
                return;
            }
            if (otherEnd != null) {
                send((EObject) role, TwcPackage.eINSTANCE.getTwcClass_OtherConnectorEnd(), otherEnd, isAdded);
            }
            if (otherRole != null) {
                send((EObject) role, TwcPackage.eINSTANCE.getTwcClass_ConnectedPropertyOrPort(), otherRole, isAdded);
            }
        }

        static Object role(EObject end) {
            return end.eGet(M2Element.ConnectorEnd$role);
        }
    }
}
