/*
 * Stand-in for the host application's common models: the factory of TwcPackage, which makes the
 * MultipleDependencies groups.
 */
package com.tallezo.maplembse.common.models.twc;

import org.eclipse.emf.ecore.EFactory;

public interface TwcFactory extends EFactory {
    TwcFactory eINSTANCE = (TwcFactory) TwcPackage.eINSTANCE.getEFactoryInstance();

    MultipleDependencies createMultipleDependencies();
}
