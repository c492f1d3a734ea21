/*
 * Stand-in for the host application's generic UML adapter: the notification modifier of the
 * associations of a package. It watches packagedElement and relays an association added or removed
 * to its member ends, as a change of the type they show as associated property (see MPANM_Property).
 */
package com.tallezo.maplembse.generic.uml.adapter.mpa;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;

import org.eclipse.emf.common.notify.Notification;
import org.openmbee.mpspi.modifier.MPNotificationModifier;

public class MPANM_Association {

    /** On a package: an element added to or removed from its packagedElement. */
    public static final MPNotificationModifier packageAssociationNM = new MPANM_Property.EndNM(M2Element.Package$packagedElement) {
        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            relayEnds(obj, null, isAdded);
        }
    };
}
