/*
 * Stand-in for the host application's generic UML adapter: the notification modifiers of properties
 * at association ends. Each watches the feature its name says and relays a change to the member
 * ends concerned, as a change of the type they show as associated property (TwcClass
 * AssociatedProperty and DirectedAssociatedProperty).
 */
package com.tallezo.maplembse.generic.uml.adapter.mpa;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.modifier.MPNotificationModifier;

public class MPANM_Property {

    /** On a property: the association owning it as an end set or unset. */
    public static final MPNotificationModifier owningAssociationNM = new EndNM(M2Element.Property$owningAssociation) {
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            relayEnds(obj, null, isAdded);
        }
    };

    /** On a property: its type set, replaced or unset. */
    public static final MPNotificationModifier typeNM = new EndNM(M2Element.TypedElement$type) {
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject property = (EObject) msg.getNotifier();
            if (!Util.isInstanceOf(property, M2Element.Property)) {
                return;
            }
            if (isAdded && msg.getOldValue() != null) {
                relay(property, msg.getOldValue(), false);
            }
            relay(property, obj, isAdded);
            relayEnds(property.eGet(M2Element.Property$association), property, isAdded);
        }
    };

    abstract static class EndNM extends MPAbstractNotificationModifier {
        EndNM(EStructuralFeature feature) {
            super(feature);
        }

        /** Tells the property that the type it shows as associated property changed. */
        void relay(EObject property, Object type, boolean isAdded) {
            send(property, TwcPackage.eINSTANCE.getTwcClass_AssociatedProperty(), type, isAdded);
            send(property, TwcPackage.eINSTANCE.getTwcClass_DirectedAssociatedProperty(), type, isAdded);
        }

        /** Relays to every member end of the association (nothing for another object), except skipped. */
        void relayEnds(Object association, EObject skipped, boolean isAdded) {
            EObject a = Util.isInstanceOf(association, M2Element.Association) ? (EObject) association : null;
            for (EObject end : Util.getEList(a, M2Element.Association$memberEnd)) {
                if (end != skipped) {
                    relay(end, end.eGet(M2Element.TypedElement$type), isAdded);
                }
            }
        }
    }
}
