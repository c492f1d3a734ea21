/*
 * Stand-in for the host application's common models: the implementation of TwcFactory.
 */
package com.tallezo.maplembse.common.models.twc;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class TwcFactoryImpl extends EFactoryImpl implements TwcFactory {

    TwcFactoryImpl() {
    }

    @Override
    public EObject create(EClass eClass) {
        if (eClass == TwcPackage.eINSTANCE.getMultipleDependencies()) {
            return createMultipleDependencies();
        }
        return super.create(eClass);
    }

    @Override
    public MultipleDependencies createMultipleDependencies() {
        return new MultipleDependenciesImpl();
    }
}
