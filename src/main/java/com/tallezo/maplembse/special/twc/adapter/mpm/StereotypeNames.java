package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_GetRecursively;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * the stereotypeNames is the JSON attributes, eventually it is based on 1) the appliedStereotype or 2) the
 * appliedStereotypeInstance
 */
public class StereotypeNames extends MPAbstractModifier {
    public static final Logger LOGGER = Logger.getLogger(StereotypeNames.class);

    public StereotypeNames(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_StereotypeNames();
    }


    /**
     * Returns the applied stereotypes' qualified names joined by commas, or an empty string when
     * none apply.
     */
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        return StereotypeUtil.getStereotypeNames(eobj);
    }

    /**
     * The value is split on commas without trimming, so each entry must be an exact qualified
     * name; names not found in the model are skipped. Non-String values and non-Elements leave
     * eObj unchanged, and eObj is always returned.
     */
    @Override
    public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
        if (Util.isInstanceOf(eObj, M2Element.Element) && initFeatureValue instanceof String) {
            String[] names = ((String) initFeatureValue).split(",");
            StereotypeUtil.addStereotypes(adapter, eObj, names);
        }
        return eObj;
    }

    /**
     * Requires eObj to already have an owner. Names are only added here, never removed.
     */
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
        assert eObj.eContainer() != null;
        init(eObj, feature, value);
        // Without an applied-stereotype-instance feature nothing is listened to after the names
        // are added.
        if (TwcConstants.Element$appliedStereotypeInstance == null) return;

        EObject instance = (EObject) eObj.eGet(TwcConstants.Element$appliedStereotypeInstance);
        if (instance == null) {
            // register the listeners once the instance specification is set, then detach this one-shot listener
            eObj.eAdapters().add(new MPAbstractNotificationModifier(TwcConstants.Element$appliedStereotypeInstance) {
                protected void changed(Object obj, Notification msg, boolean isAdded) {
                    EList<Adapter> eAdapters = ((EObject) obj).eAdapters();
                    // Each earlier set left its own one-shot listener; only the first attaches.
                    if (!eAdapters.contains(InstanceSpecificationClassifierMN.instance)) {
                        eAdapters.add(InstanceSpecificationClassifierMN.instance);
                        eAdapters.add(MPANM_GetRecursively.nestedElementNotification);
                    }
                    ((EObject) msg.getNotifier()).eAdapters().remove(this);
                }
            });
        } else if (!instance.eAdapters().contains(InstanceSpecificationClassifierMN.instance)) {
            // The contains check keeps the shared listener from being attached twice.
            instance.eAdapters().add(InstanceSpecificationClassifierMN.instance);
        }
    }

    /**
     * Same get, init and set, exposed under unofficial_metaclassNames.
     */
    public static class MPMUnofficialMetaclassName extends StereotypeNames {

        public MPMUnofficialMetaclassName(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_Unofficial_metaclassNames();
        }
    }

    /**
     * Single shared listener on InstanceSpecification::classifier that reports the owner's full
     * stereotype-name string.
     */
    private final static class InstanceSpecificationClassifierMN extends MPAbstractNotificationModifier {
        private static InstanceSpecificationClassifierMN instance = new InstanceSpecificationClassifierMN();

        private InstanceSpecificationClassifierMN() {
            super(TwcConstants.InstanceSpecification$classifier);
        }

        // caches the owner of each instance specification, so that change events can still be sent
        // after the instance specification has been removed from its owner; an entry goes once
        // its instance specification is no longer referenced elsewhere
        private static Map<EObject, EObject> instanceOwners = new WeakHashMap<>();

        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject instance = (EObject) msg.getNotifier();
            EObject clz = instance.eContainer();
            // if the instance is deleted, the clz will be null, so the instance/clz tuple is stored
            if (!isAdded) {
                // Removals send nothing. The first owner recorded for an instance is kept.
                instanceOwners.putIfAbsent(instance, clz);
                return;
            } else {
                if (clz == null) {
                    clz = instanceOwners.get(instance);
                }
            }
            // The payload is the owner's whole recomputed names string, not the single classifier
            // that changed.
            String str = StereotypeUtil.getStereotypeNames(clz);
            this.send(clz, TwcPackage.eINSTANCE.getTwcClass_StereotypeNames(), str, isAdded);
        }

    }


}
