/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): the model adapter the host
 * gets from an MPFactory and drives (load, get/set/add/remove/unset/delete, save, reload, undo/redo, unload).
 */
package org.openmbee.mpspi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.openmbee.mpspi.exceptions.MPException;

public interface MPAdapter {

    /** DONE: nothing changed, undo history kept; NEED_REACTIVATE: the host must re-read the model. */
    enum ReloadResult {
        DONE, NEED_REACTIVATE
    }

    /** DONE: a change was undone; NOTHING: there was nothing to undo. */
    enum UndoResult {
        DONE, NOTHING
    }

    /** DONE: a change was redone; NOTHING: there was nothing to redo. */
    enum RedoResult {
        DONE, NOTHING
    }

    enum SaveOption {
    }

    enum LoadOption {
    }

    enum InformationOption {
        /** the adapter's display name */
        NAME,
        /** the model URIs the adapter accepts, as comma-separated records */
        SPECIFICATIONS
    }

    void load(URI uri, Map<LoadOption, Object> options) throws MPException;

    void save(Map<SaveOption, Object> options) throws MPException;

    ReloadResult reload() throws MPException;

    void unload() throws MPException;

    Object get(EObject eObj, EStructuralFeature feature) throws MPException;

    void set(EObject eObj, EStructuralFeature feature, Object value) throws MPException;

    /** Adds value at index; -1 appends. */
    void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException;

    void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException;

    void unset(EObject eObj, EStructuralFeature feature, Object value) throws MPException;

    void delete(EObject eObj) throws MPException;

    /** Creates a detached instance of eClass with the given initial feature values. */
    EObject instantiate(EClass eClass, Map<EStructuralFeature, Object> inits) throws MPException;

    UndoResult undo() throws MPException;

    RedoResult redo() throws MPException;

    Serializable getInformation(InformationOption option) throws MPException;

    List<EObject> getRoots(String name) throws MPException;

    Resource getResource();

    EPackage.Registry getPackageRegistry();
}
