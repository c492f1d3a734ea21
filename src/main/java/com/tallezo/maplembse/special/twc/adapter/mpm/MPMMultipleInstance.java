package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Special modifier that produces the name based on the classifier, parent and order inside the parent.
 * i.e. classifier[2]
 *
 */
public class MPMMultipleInstance {


    private MPMMultipleInstance() {
        // not meant to be instantiated
    }

    /**
     * Read-only name for an instance specification held by a slot. It is derived from its single
     * classifier and its position in that slot.
     */
    public static class ArrayName extends MPAbstractModifier {

        protected ArrayName(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_ArrayName();
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            if(!Util.isInstanceOf(eobj, TwcConstants.InstanceSpecification)) {
                throw new MPInvalidException(eobj + " is not the compatible with " + feature);
            }
            // Exactly one classifier and exactly one referencing instance value are required, and
            // the instance value must be contained in a slot.
            List<EObject> classifiers = Util.getEList(eobj, TwcConstants.InstanceSpecification$classifier);
            if(classifiers == null || classifiers.isEmpty() || classifiers.size() > 1) {
                throw new MPInvalidException(eobj + " should have one and only one classifier");
            }
            List<EObject> instanceValues = Util.getEList(eobj, TwcConstants.InstanceSpecification$_instanceValueOfInstance);
            if(instanceValues == null || instanceValues.isEmpty() || instanceValues.size() > 1) {
                throw new MPInvalidException("The dummy instance used has the wrong format. " + eobj
                        + " does not follow the single instance parent convention");
            }
            EObject slot = instanceValues.get(0).eContainer();
            if(!Util.isInstanceOf(slot, TwcConstants.Slot)) {
                throw new MPInvalidException(eobj + " should be the child of a slot instead of " + slot);
            }

            // Only instance values count toward the position, so other kinds of value in the slot
            // do not shift the index.
            List<EObject> subInstances = Util.getEList(slot, TwcConstants.Slot$value)
                    .stream()
                    .filter(v -> Util.isInstanceOf(v, TwcConstants.InstanceValue))
                    .map(iv -> (EObject)iv.eGet(TwcConstants.InstanceValue$instance))
                    .collect(Collectors.toList());

            /* the part below tries to make a shorter name: a part property without an upper
             multiplicity value and with at most one instance just returns the classifier.
             Otherwise the naming is produced with the index.
             */
            Object classifierName = classifiers.get(0).eGet(M2Element.NamedElement$name);
            EObject definingfeature = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
            //the short name only applies to part properties
            if(StereotypeUtil.isPartProperty(definingfeature) ) {
                // Short form: a part property with no upper value and at most one instance gives
                // just the classifier name, e.g. "Wheel".
                if(definingfeature.eGet(M2Element.MultiplicityElement$upperValue) == null && subInstances.size() <= 1) {
                    return classifierName;
                }
            }

            //otherwise the name has to be made by adding the index
            int idx = subInstances.indexOf(eobj);
            // The position is 1-based: the second instance in a slot with classifier "Wheel" gives
            // "Wheel[2]".
            return String.format("%s[%d]", classifierName, idx + 1);
        }

    }

}
