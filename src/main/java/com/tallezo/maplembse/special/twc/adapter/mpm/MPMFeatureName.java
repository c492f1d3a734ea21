/*
 * Maps the TwcClass FeatureName feature to the qualified name of the stereotype property behind a
 * tagged value or a slot. Reading takes the tagged value's tag definition or the slot's defining
 * feature and returns its qualified name, or null when there is none or the element is neither
 * kind. Initialising resolves a qualified name through the resource and stores that property on
 * the element, failing if the resource has no such property.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * The qualified name of the stereotype feature of a tagged value or slot
 */
public class MPMFeatureName extends MPAbstractModifier {

    public MPMFeatureName(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_FeatureName();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        EObject sf = null;
        // TaggedValue is tested for null first because TwcConstants may not define that class;
        // when it is absent, only slots are recognised.
        if (TwcConstants.TaggedValue != null && Util.isInstanceOf(eobj, TwcConstants.TaggedValue)) {
            sf = (EObject) eobj.eGet(TwcConstants.TaggedValue$tagDefinition);
        } else if (Util.isInstanceOf(eobj, TwcConstants.Slot)) {
            sf = (EObject) eobj.eGet(TwcConstants.Slot$definingFeature);
        }

        // Elements of other types, and tagged values or slots with no property set, read as null.
        if (sf == null) {
            return null;
        }

        return getQName(sf);
    }

    private String getQName(EObject eo) {
        return (String) eo.eGet(M2Element.NamedElement$qualifiedName);
    }

    /**
     * Initialize the feature value, by looking up the property named by the
     * initFeatureValue
     * <p>
     * InitFeatureValue - string, the qualified name of the property
     */
    @Override
    public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
        // A tagged value gets its tag definition where tagged values are supported; a slot gets
        // its defining feature.
        if (initFeatureValue instanceof String && TwcConstants.Element$appliedStereotype != null
                && Util.isInstanceOf(eObj, TwcConstants.TaggedValue)) {
            // The tagged-value branch also needs the appliedStereotype feature; without it the
            // slot branch is tried instead, so a tagged value is then left unchanged.
            EObject prop = getProperty((String) initFeatureValue);

            doSet(eObj, TwcConstants.TaggedValue$tagDefinition, prop, null);
        } else if (initFeatureValue instanceof String &&
                Util.isInstanceOf(eObj, TwcConstants.Slot)) {
            // A slot initialised with "Profile::Block::mass" gets that property as its defining
            // feature and afterwards reads back the same string.
            EObject prop = getProperty((String) initFeatureValue);

            doSet(eObj, TwcConstants.Slot$definingFeature, prop, null);
        }

        return eObj;
    }

    /**
     * Looks the property up by qualified name in the adapter's resource and turns a missing
     * property into an MPInvalidException instead of storing null.
     */
    private EObject getProperty(String qName) throws MPException {
        TwcResource r = (TwcResource) adapter.getResource();

        EObject prop = r.getProperty(qName);

        if (prop == null) {
            throw new MPInvalidException("No property of the specified name: " + qName);
        }

        return prop;
    }

    /**
     * Writes are accepted and have no effect; the property is only set through init.
     */
    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
    }
}
