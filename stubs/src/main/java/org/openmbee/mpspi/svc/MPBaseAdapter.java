/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): the base adapter. It routes
 * get/set/add/remove/unset/instantiate on a feature to the modifier registered for it (by identity),
 * else to plain EMF; the do* primitives change the model at once and, when transactions are on, are
 * recorded in the current transaction, which commit/addUndoLog move to the undo stack.
 */
package org.openmbee.mpspi.svc;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPModifier;

public abstract class MPBaseAdapter implements MPAdapter {

    /** One recorded change, replayed with raw EMF by undo and redo. */
    private interface Change {
        void undo();

        void redo();
    }

    private static final Object UNSET = new Object();

    /** The state of one feature of one object before and after a primitive. */
    private static final class FeatureChange implements Change {
        final EObject eObj;
        final EStructuralFeature feature;
        final Object before;
        Object after;

        FeatureChange(EObject eObj, EStructuralFeature feature) {
            this.eObj = eObj;
            this.feature = feature;
            this.before = state();
        }

        private Object state() {
            if (!eObj.eIsSet(feature)) {
                return UNSET;
            }
            Object value = eObj.eGet(feature);
            return feature.isMany() ? new ArrayList<Object>((Collection<?>) value) : value;
        }

        @SuppressWarnings("unchecked")
        private void restore(Object state) {
            if (state == UNSET) {
                eObj.eUnset(feature);
            } else if (feature.isMany()) {
                ECollections.setEList((EList<Object>) eObj.eGet(feature), (List<Object>) state);
            } else {
                eObj.eSet(feature, state);
            }
        }

        @Override
        public void undo() {
            restore(before);
        }

        @Override
        public void redo() {
            restore(after);
        }
    }

    private final Map<EModelElement, MPModifier> modifiers = new IdentityHashMap<>();
    private final Map<EModelElement, Object> parameters = new HashMap<>();
    private boolean transaction;
    private List<Change> current = new ArrayList<>();
    private Set<EObject> changed = new LinkedHashSet<>();
    private List<Change> sealed;
    private final Deque<List<Change>> undoStack = new ArrayDeque<>();
    private final Deque<List<Change>> redoStack = new ArrayDeque<>();
    private EPackage.Registry packageRegistry;

    protected MPBaseAdapter() {
    }

    // ---- modifiers and routing

    /** Registers m for its criteria; a later modifier for the same criteria replaces the earlier. */
    protected void registerMPModifier(MPModifier m) throws MPException {
        if (m == null || m.getModificationCriteria() == null) {
            throw new MPInvalidException("Modifier without criteria: " + m);
        }
        modifiers.put(m.getModificationCriteria(), m);
    }

    /** The modifier registered for feature, or null when feature is a plain feature of eObj. */
    private MPModifier modifier(EObject eObj, EStructuralFeature feature) throws MPInvalidException {
        MPModifier m = modifiers.get(feature);
        if (m == null && eObj.eClass().getFeatureID(feature) < 0) {
            throw new MPInvalidException("No feature " + feature.getName() + " in " + eObj.eClass().getName());
        }
        return m;
    }

    @Override
    public Object get(EObject eObj, EStructuralFeature feature) throws MPException {
        MPModifier m = modifier(eObj, feature);
        return m != null ? m.get(eObj, feature) : eObj.eGet(feature);
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        MPModifier m = modifier(eObj, feature);
        if (m != null) {
            m.set(eObj, feature, value, m.get(eObj, feature));
        } else {
            doSet(eObj, feature, value, eObj.eGet(feature));
        }
    }

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        MPModifier m = modifier(eObj, feature);
        if (m != null) {
            m.add(eObj, feature, value, index);
        } else {
            doAdd(eObj, feature, value, index);
        }
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        MPModifier m = modifier(eObj, feature);
        if (m != null) {
            m.remove(eObj, feature, value);
        } else {
            doRemove(eObj, feature, value);
        }
    }

    @Override
    public void unset(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        MPModifier m = modifier(eObj, feature);
        if (m != null) {
            m.unset(eObj, feature, value);
        } else {
            doUnset(eObj, feature, value);
        }
    }

    @Override
    public void delete(EObject eObj) throws MPException {
        doDelete(eObj, getResource());
    }

    /** Creates a detached eClass instance; inits on a modified feature go to its modifier's init. */
    @Override
    public EObject instantiate(EClass eClass, Map<EStructuralFeature, Object> inits) throws MPException {
        EObject eObj = EcoreUtil.create(eClass);
        for (Map.Entry<EStructuralFeature, Object> e : inits.entrySet()) {
            MPModifier m = modifiers.get(e.getKey());
            if (m != null) {
                m.init(eObj, e.getKey(), e.getValue());
            } else {
                doSet(eObj, e.getKey(), e.getValue(), null);
            }
        }
        return eObj;
    }

    // ---- primitives: applied at once, recorded, never routed

    /**
     * Snapshots the settings a change of feature on eObj touches: the feature itself and, for
     * containment moves, the former containment of the moved objects.
     */
    private List<FeatureChange> before(EObject eObj, EStructuralFeature feature, Object value) {
        if (!transaction) {
            return Collections.emptyList();
        }
        List<FeatureChange> touched = new ArrayList<>();
        if (feature instanceof EReference && ((EReference) feature).isContainment()) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            for (Object v : values) {
                if (v instanceof EObject) {
                    addContainment(touched, (EObject) v, eObj, feature);
                }
            }
        } else if (feature instanceof EReference && ((EReference) feature).isContainer()) {
            addContainment(touched, eObj, null, null);
            if (value instanceof EObject) {
                touched.add(new FeatureChange((EObject) value, ((EReference) feature).getEOpposite()));
            }
        }
        touched.add(new FeatureChange(eObj, feature));
        return touched;
    }

    private static void addContainment(List<FeatureChange> touched, EObject eObj, EObject owner, EStructuralFeature feature) {
        EObject container = eObj.eContainer();
        if (container != null && !(container == owner && eObj.eContainmentFeature() == feature)) {
            touched.add(new FeatureChange(container, eObj.eContainmentFeature()));
        }
    }

    private void after(List<FeatureChange> touched) {
        for (FeatureChange c : touched) {
            c.after = c.state();
            current.add(c);
            changed.add(c.eObj);
        }
    }

    public void doSet(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) {
        List<FeatureChange> touched = before(eObj, feature, value);
        eObj.eSet(feature, value);
        after(touched);
    }

    public void doAdd(EObject eObj, EStructuralFeature feature, Object value) {
        doAdd(eObj, feature, value, -1);
    }

    /** Adds value at index (appends when index is out of range); a value already there is left as is. */
    @SuppressWarnings("unchecked")
    public void doAdd(EObject eObj, EStructuralFeature feature, Object value, int index) {
        if (!feature.isMany()) {
            doSet(eObj, feature, value, null);
            return;
        }
        EList<Object> list = (EList<Object>) eObj.eGet(feature);
        if (feature.isUnique() && list.contains(value)) {
            return;
        }
        List<FeatureChange> touched = before(eObj, feature, value);
        if (index < 0 || index > list.size()) {
            list.add(value);
        } else {
            list.add(index, value);
        }
        after(touched);
    }

    public void doRemove(EObject eObj, EStructuralFeature feature, Object value) {
        if (feature.isMany() ? !((List<?>) eObj.eGet(feature)).contains(value)
                : !(eObj.eIsSet(feature) && Objects.equals(eObj.eGet(feature), value))) {
            return;
        }
        List<FeatureChange> touched = before(eObj, feature, null);
        if (feature.isMany()) {
            ((List<?>) eObj.eGet(feature)).remove(value);
        } else {
            eObj.eUnset(feature);
        }
        after(touched);
    }

    public void doUnset(EObject eObj, EStructuralFeature feature, Object value) {
        List<FeatureChange> touched = before(eObj, feature, null);
        eObj.eUnset(feature);
        after(touched);
    }

    /**
     * Removes eObj from its container (or its resource) and removes the references to it and to its
     * contents held in the resource set of resource (or resource, or eObj's tree).
     */
    protected void doDelete(EObject eObj, Resource resource) {
        List<EObject> gone = new ArrayList<>();
        gone.add(eObj);
        eObj.eAllContents().forEachRemaining(gone::add);
        Object scope = resource == null ? EcoreUtil.getRootContainer(eObj)
                : resource.getResourceSet() != null ? resource.getResourceSet() : resource;
        Map<EObject, Collection<EStructuralFeature.Setting>> usages =
                EcoreUtil.UsageCrossReferencer.findAll(gone, Collections.singleton(scope));
        List<FeatureChange> touched = new ArrayList<>();
        if (transaction) {
            addContainment(touched, eObj, null, null);
            for (Collection<EStructuralFeature.Setting> settings : usages.values()) {
                for (EStructuralFeature.Setting s : settings) {
                    EStructuralFeature f = s.getEStructuralFeature();
                    if (f.isChangeable() && touched.stream().noneMatch(c -> c.eObj == s.getEObject() && c.feature == f)) {
                        touched.add(new FeatureChange(s.getEObject(), f));
                    }
                }
            }
        }
        for (Map.Entry<EObject, Collection<EStructuralFeature.Setting>> e : usages.entrySet()) {
            for (EStructuralFeature.Setting s : e.getValue()) {
                if (s.getEStructuralFeature().isChangeable()) {
                    EcoreUtil.remove(s, e.getKey());
                }
            }
        }
        Resource root = eObj.eContainer() == null ? eObj.eResource() : null;
        int rootIndex = root == null ? -1 : root.getContents().indexOf(eObj);
        EcoreUtil.remove(eObj);
        after(touched);
        if (transaction) {
            changed.add(eObj);
            if (root != null) {
                current.add(new Change() {
                    @Override
                    public void undo() {
                        root.getContents().add(Math.min(rootIndex, root.getContents().size()), eObj);
                    }

                    @Override
                    public void redo() {
                        root.getContents().remove(eObj);
                    }
                });
            }
        }
    }

    // ---- transaction, undo log, undo/redo

    /** Turns recording of the primitives on or off. */
    protected void setTransaction(boolean enabled) {
        transaction = enabled;
        clearTransaction();
    }

    /** The objects changed by the current, uncommitted transaction. */
    protected Set<EObject> getLockTargets() {
        return new LinkedHashSet<>(changed);
    }

    /** Seals the current transaction (its changes are already applied). */
    protected void commit() {
        if (transaction) {
            sealed = current;
            current = new ArrayList<>();
            changed = new LinkedHashSet<>();
        }
    }

    /** Pushes the sealed transaction, if it changed anything, on the undo stack. */
    protected void addUndoLog() {
        if (sealed != null && !sealed.isEmpty()) {
            undoStack.push(sealed);
            redoStack.clear();
        }
        sealed = null;
    }

    /** Reverts what the current, uncommitted record changed and starts an empty one. */
    protected void clearTransaction() {
        for (int i = current.size() - 1; i >= 0; i--) {
            current.get(i).undo();
        }
        current = new ArrayList<>();
        changed = new LinkedHashSet<>();
        sealed = null;
    }

    protected void clearUndoRedoStacks() {
        undoStack.clear();
        redoStack.clear();
    }

    @Override
    public UndoResult undo() throws MPException {
        List<Change> tx = undoStack.poll();
        if (tx == null) {
            return UndoResult.NOTHING;
        }
        try {
            for (int i = tx.size() - 1; i >= 0; i--) {
                tx.get(i).undo();
            }
        } catch (RuntimeException e) {
            throw new MPIllegalStateException("Undo failed: " + e);
        }
        redoStack.push(tx);
        return UndoResult.DONE;
    }

    @Override
    public RedoResult redo() throws MPException {
        List<Change> tx = redoStack.poll();
        if (tx == null) {
            return RedoResult.NOTHING;
        }
        try {
            for (Change c : tx) {
                c.redo();
            }
        } catch (RuntimeException e) {
            throw new MPIllegalStateException("Redo failed: " + e);
        }
        undoStack.push(tx);
        return RedoResult.DONE;
    }

    // ---- parameters, information, roots

    /** The host-configured parameter for criteria: null, a String or a List of Strings. */
    public Object getParameter(EModelElement criteria) throws MPException {
        return parameters.get(criteria);
    }

    public void setParameter(EModelElement criteria, Object value) {
        parameters.put(criteria, value);
    }

    /** The adapter's model-URI specifications, one comma-separated record per entry. */
    protected Serializable specifications(String[] specs) {
        return new ArrayList<>(Arrays.asList(specs));
    }

    @Override
    public Serializable getInformation(InformationOption option) throws MPException {
        switch (option) {
        case NAME:
            return getClass().getSimpleName();
        case SPECIFICATIONS:
            return specifications(new String[0]);
        default:
            return null;
        }
    }

    @Override
    public List<EObject> getRoots(String name) throws MPException {
        if (getResource() == null) {
            throw new MPIllegalStateException("No model loaded");
        }
        return new ArrayList<>(getResource().getContents());
    }

    @Override
    public EPackage.Registry getPackageRegistry() {
        if (packageRegistry == null) {
            packageRegistry = new EPackageRegistryImpl(EPackage.Registry.INSTANCE);
        }
        return packageRegistry;
    }
}
