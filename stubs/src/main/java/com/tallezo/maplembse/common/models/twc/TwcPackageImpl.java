/*
 * Stand-in for the host application's common models: the built-in-code implementation of
 * TwcPackage.
 */
package com.tallezo.maplembse.common.models.twc;

import com.tallezo.maplembse.common.models.ModelPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;

public class TwcPackageImpl extends ModelPackageImpl implements TwcPackage {
    private final EClass twcClass;
    private final EClass multipleDependencies;

    private TwcPackageImpl() {
        super(eNAME, eNS_URI, eNS_PREFIX);
        setEFactoryInstance(new TwcFactoryImpl());
        EcorePackage ecore = EcorePackage.eINSTANCE;

        // Stored features of a group. A reference comes first: EMF reads feature 0 as the
        // containing feature (none) of a group, whose container is its owner.
        multipleDependencies = addClass("MultipleDependencies", false);
        addFeatures(multipleDependencies, ecore.getEObject(), 1, false, "client", "supplier", "owner");
        addFeatures(multipleDependencies, ecore.getEObject(), -1, false, "dependencies");
        addFeatures(multipleDependencies, ecore.getEString(), -1, false, "multipleDepStereotype");

        // Virtual features of the model elements, computed by the modifiers.
        twcClass = addClass("TwcClass", true);
        addFeatures(twcClass, ecore.getEString(), 1, true, "elementType", "metaclassName", "stereotypeNames",
                "unofficial_metaclassNames", "featureName", "attachedFile", "slotValue", "propertyDefaultValue",
                "arrayName", "multiplicityOfInstance", "multipleObjects", "targetBlockName", "enumerationName",
                "enumerationLabel", "diagramType", "downloadDiagram");
        addFeatures(twcClass, ecore.getEObject(), -1, true, "slots", "instanceTree", "instanceWithSlots",
                "recursiveInstanceWithSlots", "recursivePartProperties", "getAllProperties", "specificClass",
                "ownedComments", "otherConnectorEnd", "connectedPropertyOrPort", "nestedDirectedComposition",
                "supplierDependencies", "featureImpact");
        addFeatures(twcClass, ecore.getEObject(), 1, true, "associatedProperty", "directedAssociatedProperty",
                "client", "supplier");
        addFeatures(twcClass, multipleDependencies, -1, true, "multipleDependencies");
    }

    static TwcPackage init() {
        return new TwcPackageImpl();
    }

    @Override
    public EClass getTwcClass() {
        return twcClass;
    }

    @Override
    public EClass getMultipleDependencies() {
        return multipleDependencies;
    }
}
