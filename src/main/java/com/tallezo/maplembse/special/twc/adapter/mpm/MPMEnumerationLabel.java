/*
 * Maps the TwcClass EnumerationLabel feature onto a UML InstanceValue that references an
 * enumeration literal. Reading yields the literal's name, writing swaps the reference to the
 * sibling literal with the given name, and writing null deletes the InstanceValue. Each read
 * registers a shared notification modifier on the InstanceValue, which turns later changes of its
 * referenced instance into label change events.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMEnumerationLabel extends MPAbstractModifier {

    public MPMEnumerationLabel(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_EnumerationLabel();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {

        // Only InstanceValues carry a label; any other element is rejected before the notifier is
        // attached.
        if (!Util.isInstanceOf(eobj, M2Element.InstanceValue)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }

        EObject literal = (EObject) eobj.eGet(M2Element.InstanceValue$instance);

        // Prepare notifier
        addNotificationModifier(eobj, EnumNM.INSTANCE);

        // The notifier is already registered at this point, so an InstanceValue without a literal
        // is still watched and a later assignment reports its label.
        if (literal == null) {
            return null;
        }

        return literal.eGet(M2Element.NamedElement$name);
    }

    /**
     * Sets the label of the enumeration
     */
    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldvalue) throws MPException {

        if (!Util.isInstanceOf(eObj, M2Element.InstanceValue)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }

        // A null label removes the whole InstanceValue through the adapter rather than clearing
        // its reference.
        if (value == null) {
            // Treat as a delete operation
            ((TwcAdapter) adapter).deleteElement(eObj);
            return;
        }

        EObject literal = (EObject) eObj.eGet(M2Element.InstanceValue$instance);
        // A new label is resolved relative to the current literal, so an InstanceValue with no
        // literal cannot be relabelled.
        if (literal == null) {
            throw new MPInvalidException("No enumeration literal assigned to " + eObj);
        }
        EObject enumeration = (EObject) literal.eGet(M2Element.EnumerationLiteral$enumeration);

        // Find match
        List<EObject> literals = Util.getEList(enumeration, M2Element.Enumeration$ownedLiteral);

        // Candidates come from the enumeration owning the current literal, so a label can only
        // move the value within the same enumeration; for literals RED and GREEN, the value
        // "GREEN" selects GREEN and "Blue" reaches the exception below.
        for (EObject l : literals) {
            // Names are compared with equals, so matching is exact and case-sensitive, and the
            // first literal with that name wins.
            if (value.equals(l.eGet(M2Element.NamedElement$name))) {
                // The current literal is passed as the old value of the change.
                doSet(eObj, M2Element.InstanceValue$instance, l, literal);
                return;
            }
        }

        throw new MPInvalidException("Invalid enumeration literal");
    }

    /**
     * Single shared instance listening on InstanceValue.instance; obj is the literal added or
     * removed and the notifier is the InstanceValue, so the literal's name is forwarded as that
     * InstanceValue's label together with the added flag.
     */
    private static class EnumNM extends MPAbstractNotificationModifier {

        private static EnumNM INSTANCE = new EnumNM();

        private EnumNM() {
            super(M2Element.InstanceValue$instance);
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject literal = (EObject) obj;

            EObject target = (EObject) msg.getNotifier();

            send(target, TwcPackage.eINSTANCE.getTwcClass_EnumerationLabel(),
                    literal.eGet(M2Element.NamedElement$name), isAdded);

        }
    }
}
