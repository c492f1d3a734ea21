/*
 * Stand-in for the host application's common models: the built-in-code implementation of
 * MSEPackage.
 */
package com.tallezo.maplembse.common.models;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;

public class MSEPackageImpl extends ModelPackageImpl implements MSEPackage {
    private final EClass internalClass;

    private MSEPackageImpl() {
        super(eNAME, eNS_URI, eNS_PREFIX);
        internalClass = addClass("InternalClass", true);
        EcorePackage ecore = EcorePackage.eINSTANCE;
        addFeatures(internalClass, ecore.getEBoolean(), 1, true,
                "sharedInstanceTypeCheck", "supportedType", "connectedFormulaElement");
        addFeatures(internalClass, ecore.getEJavaObject(), 1, true, "shareInstance", "unsharedInstance",
                "setSlotOwner", "elementPath", "formulaVariableMap", "variableStorageMap");
        addFeatures(internalClass, ecore.getEString(), 1, true, "elementName", "elementQualifiedName",
                "formulaLanguage", "formulaString", "variableValue");
        addFeatures(internalClass, ecore.getEObject(), -1, true,
                "elementReach", "elementReachScope", "formulaScope", "formulaInstance");
        addFeatures(internalClass, ecore.getEObject(), 1, true, "formulaEvaluationContext");
    }

    static MSEPackage init() {
        return new MSEPackageImpl();
    }

    @Override
    public EClass getInternalClass() {
        return internalClass;
    }
}
