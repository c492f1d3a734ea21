/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): base of the modifiers.
 * The defaults apply the operation to a real feature of the object and refuse a virtual one;
 * the do* helpers go to the adapter's primitives (recorded, never routed).
 */
package org.openmbee.mpspi.modifier;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public abstract class MPAbstractModifier implements MPModifier {
    protected final MPBaseAdapter adapter;

    protected MPAbstractModifier(MPBaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public abstract EModelElement getModificationCriteria();

    @Override
    public Object get(EObject eObj, EStructuralFeature feature) throws MPException {
        checkReal(eObj, feature, "read");
        return eObj.eGet(feature);
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
        checkReal(eObj, feature, "set");
        doSet(eObj, feature, value, oldValue);
    }

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        checkReal(eObj, feature, "add to");
        doAdd(eObj, feature, value, index);
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        checkReal(eObj, feature, "remove from");
        doRemove(eObj, feature, value);
    }

    @Override
    public void unset(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        checkReal(eObj, feature, "unset");
        doUnset(eObj, feature, value);
    }

    @Override
    public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
        set(eObj, initFeature, initFeatureValue, null);
        return eObj;
    }

    private static void checkReal(EObject eObj, EStructuralFeature feature, String what) throws MPInvalidException {
        if (eObj.eClass().getFeatureID(feature) < 0) {
            throw new MPInvalidException("Unable to " + what + " " + feature.getName() + " of " + eObj.eClass().getName());
        }
    }

    protected void doSet(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) {
        adapter.doSet(eObj, feature, value, oldValue);
    }

    protected void doAdd(EObject eObj, EStructuralFeature feature, Object value) {
        adapter.doAdd(eObj, feature, value);
    }

    protected void doAdd(EObject eObj, EStructuralFeature feature, Object value, int index) {
        adapter.doAdd(eObj, feature, value, index);
    }

    protected void doRemove(EObject eObj, EStructuralFeature feature, Object value) {
        adapter.doRemove(eObj, feature, value);
    }

    protected void doUnset(EObject eObj, EStructuralFeature feature, Object value) {
        adapter.doUnset(eObj, feature, value);
    }

    /** The host's configured parameter for this modifier's criteria (null when none). */
    protected Object getParameter() throws MPException {
        return adapter.getParameter(getModificationCriteria());
    }

    /** Puts nm on target, once; no-op when either is null. */
    public static void addNotificationModifier(EObject target, MPNotificationModifier nm) {
        if (target != null && nm != null && !target.eAdapters().contains(nm)) {
            target.eAdapters().add(nm);
        }
    }

    /** Puts nm on the container of element, once; no-op when there is none. */
    public static void addNotificationModifierOwner(EObject element, MPNotificationModifier nm) {
        if (element != null) {
            addNotificationModifier(element.eContainer(), nm);
        }
    }
}
