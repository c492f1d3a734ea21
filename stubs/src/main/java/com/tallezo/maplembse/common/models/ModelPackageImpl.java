/*
 * Stand-in for the host application's common models: the base of its EMF packages, which are
 * built in code here (EcoreFactory) rather than generated.
 */
package com.tallezo.maplembse.common.models;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public abstract class ModelPackageImpl extends EPackageImpl {

    protected ModelPackageImpl(String name, String nsURI, String nsPrefix) {
        setName(name);
        setNsURI(nsURI);
        setNsPrefix(nsPrefix);
        EPackage.Registry.INSTANCE.put(nsURI, this);
    }

    protected EClass addClass(String name, boolean isAbstract) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        eClass.setAbstract(isAbstract);
        getEClassifiers().add(eClass);
        return eClass;
    }

    /**
     * Adds one feature per name to the class: an EReference (non-containment) when the type is an
     * EClass, else an EAttribute. Reference lists are unique, attribute lists allow repeats.
     * Computed features (values worked out by the modifiers) are volatile and transient.
     */
    protected static void addFeatures(EClass owner, EClassifier type, int upperBound, boolean computed,
            String... names) {
        for (String name : names) {
            EStructuralFeature feature = type instanceof EClass ? EcoreFactory.eINSTANCE.createEReference()
                    : EcoreFactory.eINSTANCE.createEAttribute();
            feature.setName(name);
            feature.setEType(type);
            feature.setUpperBound(upperBound);
            feature.setUnique(feature instanceof EReference);
            feature.setVolatile(computed);
            feature.setTransient(computed);
            owner.getEStructuralFeatures().add(feature);
        }
    }
}
