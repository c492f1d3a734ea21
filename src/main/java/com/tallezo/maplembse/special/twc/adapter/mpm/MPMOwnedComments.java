/*
 * Shows the comments owned by a model element and lets new ones be attached. Adding a comment
 * links it both ways: the element owns the comment, and the comment annotates the element. It then
 * registers an observer on the element, which forwards later ownedComment changes as notifications
 * on the OwnedComments feature.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * The owned comment.
 */
public class MPMOwnedComments extends MPAbstractModifier {

    /**
     * One observer per modifier instance, shared by every element this modifier attaches it to.
     */
    private MPANMOwnedComments ownedCommentsNM = new MPANMOwnedComments();

    public MPMOwnedComments(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_OwnedComments();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        // Reads return the element's ownedComment list directly, with no type check.
        return eobj.eGet(M2Element.Element$ownedComment);
    }

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Element) || !Util.isInstanceOf(value, M2Element.Comment)) {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
        doAdd(eObj, M2Element.Element$ownedComment, value);
        // The back reference keeps the comment pointing at the element that now owns it.
        doAdd((EObject) value, M2Element.Comment$annotatedElement, eObj);
        addNotificationModifier(eObj, ownedCommentsNM);
    }

    private class MPANMOwnedComments extends MPAbstractNotificationModifier {
        public MPANMOwnedComments() {
            super(M2Element.Element$ownedComment);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            if (!Util.isInstanceOf(obj, M2Element.Comment)) {
                return;
            }
            if (obj == null || msg == null) {
                return;
            }
            // The notifier is the element whose ownedComment list changed, and the change is
            // re-sent under the OwnedComments feature that views bind to.
            EObject eobj = (EObject) msg.getNotifier();
            send(eobj, TwcPackage.eINSTANCE.getTwcClass_OwnedComments(), obj, isAdded);
        }
    }
}
