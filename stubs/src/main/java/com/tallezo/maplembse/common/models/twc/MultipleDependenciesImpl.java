/*
 * Stand-in for the host application's common models: the implementation of MultipleDependencies,
 * a notifying EObject whose values are held reflectively by its EClass.
 */
package com.tallezo.maplembse.common.models.twc;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class MultipleDependenciesImpl extends EObjectImpl implements MultipleDependencies {
    private static final TwcPackage PACKAGE = TwcPackage.eINSTANCE;

    protected MultipleDependenciesImpl() {
        eSetClass(PACKAGE.getMultipleDependencies());
    }

    @Override
    public EObject getClient() {
        return (EObject) eGet(PACKAGE.getMultipleDependencies_Client());
    }

    @Override
    public void setClient(EObject value) {
        eSet(PACKAGE.getMultipleDependencies_Client(), value);
    }

    @Override
    public EObject getSupplier() {
        return (EObject) eGet(PACKAGE.getMultipleDependencies_Supplier());
    }

    @Override
    public void setSupplier(EObject value) {
        eSet(PACKAGE.getMultipleDependencies_Supplier(), value);
    }

    @Override
    public EObject getOwner() {
        return (EObject) eGet(PACKAGE.getMultipleDependencies_Owner());
    }

    @Override
    public void setOwner(EObject value) {
        eSet(PACKAGE.getMultipleDependencies_Owner(), value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public EList<EObject> getDependencies() {
        return (EList<EObject>) eGet(PACKAGE.getMultipleDependencies_Dependencies());
    }

    @SuppressWarnings("unchecked")
    @Override
    public EList<String> getMultipleDepStereotype() {
        return (EList<String>) eGet(PACKAGE.getMultipleDependencies_MultipleDepStereotype());
    }

    /**
     * A package has no feature that could contain the group, so the owner stands as its container,
     * whichever way the owner was set or unset.
     */
    @Override
    public InternalEObject eInternalContainer() {
        return (InternalEObject) eGet(PACKAGE.getMultipleDependencies_Owner(), false);
    }
}
