/*
 * Stand-in for the host application's common models: a group of the dependencies of one package
 * that share a client and a supplier, with the stereotypes of each ("|"-joined, in the same order).
 */
package com.tallezo.maplembse.common.models.twc;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface MultipleDependencies extends EObject {

    EObject getClient();

    void setClient(EObject value);

    EObject getSupplier();

    void setSupplier(EObject value);

    /** The package of the group; it is also the group's eContainer(). */
    EObject getOwner();

    void setOwner(EObject value);

    EList<EObject> getDependencies();

    EList<String> getMultipleDepStereotype();
}
