/*
 * Maps the derived specificClass feature of a class onto UML generalizations. Reading returns the
 * class's Class$_classOfSuperClass list and hangs two shared listeners on the class's own
 * generalizations. Adding B to A creates a generalization in B's generalization list whose general
 * is A. Removing looks that generalization up and deletes it through the TwcAdapter. The listeners
 * turn later changes to a generalization's general or specific into specificClass add and remove
 * notifications on the general class, and GeneralizationGeneral attaches the same listeners
 * whenever Generalization::general is read.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * This class provides modification for the feature UML::Class::specificClass
 */
public class MPMSpecificClass extends MPAbstractModifier {

    public MPMSpecificClass(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    /**
     * The feature whose get, add and remove are implemented by this modifier.
     */
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_SpecificClass();
    }


    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, M2Element.Class)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        // The result comes from the opposite list Class$_classOfSuperClass. The class's own
        // generalizations, where eobj is the specific, are read only so that listeners can be hung
        // on them.
        List<EObject> specificClasses = Util.getEList(eobj, M2Element.Class$_classOfSuperClass);
        List<EObject> generalizations = Util.getEList(eobj, M2Element.Classifier$generalization);
        // A later change to one of these generalizations' general or specific is then reported as
        // a specificClass change on the general class involved.
        generalizations.forEach(g -> {
            addNotificationModifier(g, generalizationGeneralNM);
            addNotificationModifier(g, generalizationSpecificNM);

        });
        // A new list, so callers editing it do not touch the model list.
        return new BasicEList(specificClasses);
    }

    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Class)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        if (!Util.isInstanceOf(value, M2Element.Class)) {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }

        // eObj becomes the general and value the specific. For A.specificClass += B, the
        // generalization goes into B's generalization list with general A, which is the pair
        // remove later searches for.
        EObject generalization = Util.instantiateEClass(M2Element.Generalization);
        EObject specific = (EObject) value;
        doAdd(specific, M2Element.Classifier$generalization, generalization);
        doSet(generalization, M2Element.Generalization$general, eObj, null);

        // Attached once the generalization is wired, so its later edits keep A's specificClass in
        // step.
        addNotificationModifier(generalization, generalizationGeneralNM);
        addNotificationModifier(generalization, generalizationSpecificNM);
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Class)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        EObject specific = (EObject) value;
        if (!Util.isInstanceOf(specific, M2Element.Class)) {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
        // Throws MPInvalidException if B has no generalization towards A. Deleting it through the
        // TwcAdapter drops B from A's specificClass.
        EObject generalization = getGeneralization(eObj, specific);
        ((TwcAdapter) adapter).deleteElement(generalization);
    }

    /**
     * Linear search of the specific's generalizations. With several generalizations to the same
     * general, only the first found is returned, so one remove deletes one of them.
     */
    private EObject getGeneralization(EObject general, EObject specific) throws MPInvalidException {
        List<EObject> generalizations = Util.getEList(specific, M2Element.Classifier$generalization);
        for (EObject gen : generalizations) {
            if (general.equals(gen.eGet(M2Element.Generalization$general))) {
                return gen;
            }
        }
        // not found, throw exception
        throw new MPInvalidException("unable to find the generalization with " + specific + " " + general);
    }

    /**
     * One instance shared by every generalization. It keeps no per-generalization state and reads
     * everything from the notification.
     */
    private static final GeneralizationGeneralNM generalizationGeneralNM = new GeneralizationGeneralNM();

    private static class GeneralizationGeneralNM extends MPAbstractNotificationModifier {
        public GeneralizationGeneralNM() {
            super(M2Element.Generalization$general);
        }

        protected void changed(Object general, Notification msg, boolean isAdded) {
            EObject generalization = (EObject) msg.getNotifier();
            Object specific = generalization.eGet(M2Element.Generalization$specific);
            // Example: a generalization with specific S moves from general A to B with isAdded
            // true; A is sent S with false, then B is sent S with true.
            if (msg.getOldValue() != null && specific != null) {
                send((EObject) msg.getOldValue(), TwcPackage.eINSTANCE.getTwcClass_SpecificClass(), specific, !isAdded);
            }
            if (specific != null && general != null) {
                send((EObject) general, TwcPackage.eINSTANCE.getTwcClass_SpecificClass(), specific, isAdded);
            }
        }
    }

    private static final GeneralizationSpecificNM generalizationSpecificNM = new GeneralizationSpecificNM();

    private static class GeneralizationSpecificNM extends MPAbstractNotificationModifier {
        public GeneralizationSpecificNM() {
            super(M2Element.Generalization$specific);
        }

        /**
         * Only the current general is told, first of the removal of the previous specific, if
         * any; nothing is sent while general is null.
         */
        protected void changed(Object specific, Notification msg, boolean isAdded) {
            EObject generalization = (EObject) msg.getNotifier();
            Object general = generalization.eGet(M2Element.Generalization$general);
            if (isAdded && msg.getOldValue() != null && general != null) {
                send((EObject) general, TwcPackage.eINSTANCE.getTwcClass_SpecificClass(), msg.getOldValue(), false);
            }
            if (specific != null && general != null) {
                send((EObject) general, TwcPackage.eINSTANCE.getTwcClass_SpecificClass(), specific, isAdded);
            }
        }
    }


    /**
     * Handles Generalization::general itself. Reading that feature attaches both listeners, so a
     * generalization first reached here also starts feeding specificClass events.
     */
    public static class GeneralizationGeneral extends MPAbstractModifier{

        public GeneralizationGeneral(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return M2Element.Generalization$general;
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            addNotificationModifier(eobj,generalizationGeneralNM);
            addNotificationModifier(eobj,generalizationSpecificNM);
            return eobj.eGet(feature);
        }

        @Override
        public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
            doSet(eObj, feature, value, oldValue);
        }
    }

}
