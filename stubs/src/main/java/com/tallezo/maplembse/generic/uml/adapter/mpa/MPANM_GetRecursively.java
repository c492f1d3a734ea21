/*
 * Stand-in for the host application's generic UML adapter: the notification modifiers that follow
 * the tree of nested classifiers. Both watch Class.nestedClassifier; a classifier added is followed
 * (nestedElementNotification goes on it and on the classes nested in it), and the change is relayed
 * to the owning class as a change of its nested directed compositions (TwcClass
 * NestedDirectedComposition): the associations of its composite parts typed by that classifier.
 */
package com.tallezo.maplembse.generic.uml.adapter.mpa;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.modifier.MPNotificationModifier;

public class MPANM_GetRecursively {

    /** Put on a class whose nestedClassifier is about to change. */
    public static final MPNotificationModifier nestedClassifierNotification = new NestedNM();

    /** Put on nested classes, recursively. */
    public static final MPNotificationModifier nestedElementNotification = new NestedNM();

    private static class NestedNM extends MPAbstractNotificationModifier {
        NestedNM() {
            super(M2Element.Class$nestedClassifier);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject owner = (EObject) msg.getNotifier();
            // A class carrying both modifiers relays once.
            if (this == nestedElementNotification && owner.eAdapters().contains(nestedClassifierNotification)) {
                return;
            }
            if (isAdded) {
                follow((EObject) obj);
            }
            for (EObject part : Util.getEList(owner, M2Element.StructuredClassifier$ownedAttribute)) {
                Object association = part.eGet(M2Element.Property$association);
                if (part.eGet(M2Element.TypedElement$type) == obj && association != null && Util.isPartProperty(part)) {
                    send(owner, TwcPackage.eINSTANCE.getTwcClass_NestedDirectedComposition(), association, isAdded);
                }
            }
        }

        private static void follow(EObject classifier) {
            if (Util.isInstanceOf(classifier, M2Element.Class)) {
                Util.addNotificationModifier(classifier, nestedElementNotification);
                Util.getEList(classifier, M2Element.Class$nestedClassifier).forEach(NestedNM::follow);
            }
        }
    }
}
