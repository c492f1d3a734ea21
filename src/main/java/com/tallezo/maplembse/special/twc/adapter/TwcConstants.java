/*
 * Holds public static slots for EMF metamodel classes, structural features and packages that the
 * TWC adapter code reads directly, such as ModelObject$ID in MagicDrawServiceUtil. No field is
 * initialized or assigned in this class, so each one stays null until it is set from outside. The
 * members marked TwcJavaPackage(isOptional = true) carry that flag for whatever processes the
 * annotation.
 */
package com.tallezo.maplembse.special.twc.adapter;

import com.tallezo.maplembse.special.twc.adapter.annotation.TwcJavaPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The fields are mutable and static, so a value set once is seen by every user of this class in
 * the same class loader.
 */
public class TwcConstants
{
    // @formatter:off

    public static EClass Diagram;
    public static EClass ElementValue;
    public static EClass LiteralSpecification;
    public static EClass InstanceSpecification;
    public static EClass InstanceValue;
    public static EClass Slot;
    public static EClass Stereotype;

    // optional members are not present in every metamodel version
    @TwcJavaPackage(isOptional = true)
    public static EClass ElementTaggedValue;
    @TwcJavaPackage(isOptional = true)
    public static EClass TaggedValue;

    @TwcJavaPackage(isOptional = true)
    public static EStructuralFeature Element$taggedValue;

    @TwcJavaPackage(isOptional = true)
    public static EStructuralFeature ElementTaggedValue$value;

    @TwcJavaPackage(isOptional = true)
    public static EStructuralFeature TaggedValue$taggedValueOwner;
    @TwcJavaPackage(isOptional = true)
    public static EStructuralFeature TaggedValue$tagDefinition;
    public static EStructuralFeature Classifier$_instanceSpecificationOfClassifier;
    @TwcJavaPackage(isOptional = true)
    public static EStructuralFeature Element$appliedStereotypeInstance;
    @TwcJavaPackage(isOptional = true)
    public static EStructuralFeature Element$appliedStereotype;
    // @formatter:on

    public static EStructuralFeature ElementValue$element;
    public static EStructuralFeature Element$_constraintOfConstrainedElement;
    public static EStructuralFeature InstanceSpecification$classifier;
    public static EStructuralFeature InstanceSpecification$slot;
    public static EStructuralFeature InstanceSpecification$_instanceValueOfInstance;
    public static EStructuralFeature InstanceValue$instance;
    /**
     * Read by MagicDrawServiceUtil.downloadDiagram to get the id it passes to the diagram
     * download.
     */
    public static EStructuralFeature ModelObject$ID;
    public static EStructuralFeature Slot$definingFeature;
    public static EStructuralFeature Slot$owningInstance;
    public static EStructuralFeature Slot$value;
    public static EStructuralFeature StructuralFeature$_slotOfDefiningFeature;
    public static EStructuralFeature Type$_typedElementOfType;
    public static EStructuralFeature ValueSpecification$owningSlot;

    /**
     * EPackage slots, null until assigned, like the fields above.
     */
    public static EPackage esiProjectEPackage;
    public static EPackage mdFoundationPackage;
    public static EPackage diagramPackage;
    public static EPackage coreDiagramPackage;

    public static EPackage BinaryPackage;
    public static EPackage BinaryPackage1;
}
