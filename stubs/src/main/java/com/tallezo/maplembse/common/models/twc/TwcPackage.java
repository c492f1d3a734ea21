/*
 * Stand-in for the host application's common models: the EMF package of the TWC virtual features
 * (class TwcClass) and of the MultipleDependencies groups. Built in code; the feature name is the
 * getter's suffix in lower camel case.
 */
package com.tallezo.maplembse.common.models.twc;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface TwcPackage extends EPackage {
    String eNAME = "twc";
    String eNS_URI = "urn:tallezo:maplembse:models:twc";
    String eNS_PREFIX = "twc";

    TwcPackage eINSTANCE = TwcPackageImpl.init();

    EClass getTwcClass();

    EClass getMultipleDependencies();

    default EAttribute getTwcClass_ElementType() { return attribute("elementType"); }
    default EAttribute getTwcClass_MetaclassName() { return attribute("metaclassName"); }
    default EAttribute getTwcClass_StereotypeNames() { return attribute("stereotypeNames"); }
    default EAttribute getTwcClass_Unofficial_metaclassNames() { return attribute("unofficial_metaclassNames"); }
    default EAttribute getTwcClass_FeatureName() { return attribute("featureName"); }
    default EAttribute getTwcClass_AttachedFile() { return attribute("attachedFile"); }
    default EAttribute getTwcClass_SlotValue() { return attribute("slotValue"); }
    default EAttribute getTwcClass_PropertyDefaultValue() { return attribute("propertyDefaultValue"); }
    default EReference getTwcClass_Slots() { return reference("slots"); }
    default EReference getTwcClass_InstanceTree() { return reference("instanceTree"); }
    default EReference getTwcClass_InstanceWithSlots() { return reference("instanceWithSlots"); }
    default EReference getTwcClass_RecursiveInstanceWithSlots() { return reference("recursiveInstanceWithSlots"); }
    default EAttribute getTwcClass_ArrayName() { return attribute("arrayName"); }
    default EAttribute getTwcClass_MultiplicityOfInstance() { return attribute("multiplicityOfInstance"); }
    default EAttribute getTwcClass_MultipleObjects() { return attribute("multipleObjects"); }
    default EReference getTwcClass_RecursivePartProperties() { return reference("recursivePartProperties"); }
    default EReference getTwcClass_GetAllProperties() { return reference("getAllProperties"); }
    default EReference getTwcClass_SpecificClass() { return reference("specificClass"); }
    default EReference getTwcClass_OwnedComments() { return reference("ownedComments"); }
    default EReference getTwcClass_OtherConnectorEnd() { return reference("otherConnectorEnd"); }
    default EReference getTwcClass_ConnectedPropertyOrPort() { return reference("connectedPropertyOrPort"); }
    default EReference getTwcClass_AssociatedProperty() { return reference("associatedProperty"); }
    default EReference getTwcClass_DirectedAssociatedProperty() { return reference("directedAssociatedProperty"); }
    default EReference getTwcClass_NestedDirectedComposition() { return reference("nestedDirectedComposition"); }
    default EAttribute getTwcClass_TargetBlockName() { return attribute("targetBlockName"); }
    default EAttribute getTwcClass_EnumerationName() { return attribute("enumerationName"); }
    default EAttribute getTwcClass_EnumerationLabel() { return attribute("enumerationLabel"); }
    default EReference getTwcClass_Client() { return reference("client"); }
    default EReference getTwcClass_Supplier() { return reference("supplier"); }
    default EReference getTwcClass_SupplierDependencies() { return reference("supplierDependencies"); }
    default EReference getTwcClass_MultipleDependencies() { return reference("multipleDependencies"); }
    default EReference getTwcClass_FeatureImpact() { return reference("featureImpact"); }
    default EAttribute getTwcClass_DiagramType() { return attribute("diagramType"); }
    default EAttribute getTwcClass_DownloadDiagram() { return attribute("downloadDiagram"); }

    default EReference getMultipleDependencies_Client() { return groupFeature("client"); }
    default EReference getMultipleDependencies_Supplier() { return groupFeature("supplier"); }
    default EReference getMultipleDependencies_Owner() { return groupFeature("owner"); }
    default EReference getMultipleDependencies_Dependencies() { return groupFeature("dependencies"); }
    default EAttribute getMultipleDependencies_MultipleDepStereotype() { return groupFeature("multipleDepStereotype"); }

    private EAttribute attribute(String name) {
        return (EAttribute) getTwcClass().getEStructuralFeature(name);
    }

    private EReference reference(String name) {
        return (EReference) getTwcClass().getEStructuralFeature(name);
    }

    @SuppressWarnings("unchecked")
    private <T extends EStructuralFeature> T groupFeature(String name) {
        return (T) getMultipleDependencies().getEStructuralFeature(name);
    }
}
