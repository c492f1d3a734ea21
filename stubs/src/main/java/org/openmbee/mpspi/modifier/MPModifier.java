/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): a modifier gives the host
 * a virtual (or re-routed) feature. The adapter routes get/set/add/remove/unset/instantiate on the
 * criteria feature to it.
 */
package org.openmbee.mpspi.modifier;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;

public interface MPModifier {

    /** The feature this modifier handles; the adapter routes by its identity. */
    EModelElement getModificationCriteria();

    Object get(EObject eObj, EStructuralFeature feature) throws MPException;

    void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException;

    void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException;

    void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException;

    void unset(EObject eObj, EStructuralFeature feature, Object value) throws MPException;

    /** Initializes the feature of a newly instantiated object; the adapter ignores the result. */
    EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException;
}
