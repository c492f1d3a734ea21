/*
 * Stand-in for the host application's common models: the EMF package of the internal virtual
 * features (class InternalClass) that the formula and instance modifiers give the host.
 * Built in code; the feature name is the getter's suffix in lower camel case.
 */
package com.tallezo.maplembse.common.models;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface MSEPackage extends EPackage {
    String eNAME = "mse";
    String eNS_URI = "urn:tallezo:maplembse:models:mse";
    String eNS_PREFIX = "mse";

    MSEPackage eINSTANCE = MSEPackageImpl.init();

    EClass getInternalClass();

    default EAttribute getInternalClass_SharedInstanceTypeCheck() { return attribute("sharedInstanceTypeCheck"); }
    default EAttribute getInternalClass_ShareInstance() { return attribute("shareInstance"); }
    default EAttribute getInternalClass_UnsharedInstance() { return attribute("unsharedInstance"); }
    default EAttribute getInternalClass_SetSlotOwner() { return attribute("setSlotOwner"); }
    default EAttribute getInternalClass_SupportedType() { return attribute("supportedType"); }
    default EAttribute getInternalClass_ElementPath() { return attribute("elementPath"); }
    default EAttribute getInternalClass_ElementName() { return attribute("elementName"); }
    default EAttribute getInternalClass_ElementQualifiedName() { return attribute("elementQualifiedName"); }
    default EAttribute getInternalClass_ConnectedFormulaElement() { return attribute("connectedFormulaElement"); }
    default EReference getInternalClass_ElementReach() { return reference("elementReach"); }
    default EReference getInternalClass_ElementReachScope() { return reference("elementReachScope"); }
    default EAttribute getInternalClass_FormulaLanguage() { return attribute("formulaLanguage"); }
    default EReference getInternalClass_FormulaScope() { return reference("formulaScope"); }
    default EAttribute getInternalClass_FormulaString() { return attribute("formulaString"); }
    default EReference getInternalClass_FormulaInstance() { return reference("formulaInstance"); }
    default EAttribute getInternalClass_FormulaVariableMap() { return attribute("formulaVariableMap"); }
    default EReference getInternalClass_FormulaEvaluationContext() { return reference("formulaEvaluationContext"); }
    default EAttribute getInternalClass_VariableStorageMap() { return attribute("variableStorageMap"); }
    default EAttribute getInternalClass_VariableValue() { return attribute("variableValue"); }

    private EAttribute attribute(String name) {
        return (EAttribute) getInternalClass().getEStructuralFeature(name);
    }

    private EReference reference(String name) {
        return (EReference) getInternalClass().getEStructuralFeature(name);
    }
}
