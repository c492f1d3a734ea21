/*
 * Supplies two InternalClass modifiers that describe Twc slots in a neutral way: whether an
 * element is supported, and the name paths that lead to it. Support is decided by the
 * PathStrategies enum, which pairs an EClass with a function building paths; its single constant
 * covers slots. A slot's paths start with its defining feature's name, then climb through the
 * instances that contain it, adding each instance's classifier name, and branch whenever an
 * instance is referenced from several InstanceValues. Paths are gathered in a set, so identical
 * paths appear once.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Contains all the modifiers required to support representing Twc data
 * in a neutral manner
 */
public abstract class MPMForeignFieldGroup {

    /**
     * InternalClass.supportedtype modifier
     */
    public static class SupportedType extends MPAbstractModifier {

        public SupportedType(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return MSEPackage.eINSTANCE.getInternalClass_SupportedType();
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {

            // Supported if any path strategy matches the element type
            for (PathStrategies ps : PathStrategies.values()) {
                // With one strategy defined, only slots are reported as supported.
                if (Util.isInstanceOf(eobj, ps.eClass)) {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * InternalClass.elementpath modifier
     */
    public static class ElementPath extends MPAbstractModifier {

        public ElementPath(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return MSEPackage.eINSTANCE.getInternalClass_ElementPath();
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            // The slot strategy is applied without a type check, so eobj is expected to be a slot.
            return PathStrategies.SLOT.strategy.apply(eobj);
        }

    }

    /**
     * List of path strategies
     */
    private enum PathStrategies {
        /**
         * Each constant pairs the EClass it handles with the function that computes paths for
         * elements of that class.
         */
        SLOT(TwcConstants.Slot, MPMForeignFieldGroup::findSlotPaths);

        // The eclass the strategy corresponds to
        private EClass eClass;

        // The strategy to use
        private Function<EObject, List<List<String>>> strategy;

        private PathStrategies(EClass eClass, Function<EObject, List<List<String>>> strategy) {
            this.eClass = eClass;
            this.strategy = strategy;
        }

    }

    /**
     * Returns all paths leading to the given slot
     */
    private static List<List<String>> findSlotPaths(EObject eObject) {

        Set<List<String>> paths = new HashSet<>();

        // The slot must have a defining feature, since its name is read unchecked as the first
        // path entry.
        EObject slot = eObject;
        List<String> path = new ArrayList<>();

        // Start with slot
        path.add((String) ((EObject) slot.eGet(TwcConstants.Slot$definingFeature)).eGet(M2Element.NamedElement$name));

        // calculatePaths fills the set; the HashSet drops duplicate paths, and the order of the
        // returned list is not defined.
        calculatePaths(slot, path, paths);

        List<List<String>> result = new ArrayList<>();
        result.addAll(paths);
        return result;
    }

    /**
     * Calculates paths based on the slot eobject
     */
    private static void calculatePaths(EObject slot, List<String> path, Set<List<String>> paths) {

        // The slot's owning instance is the current level, and each InstanceValue referencing it
        // leads to a parent slot and one branch.
        EObject instance = slot.eContainer();

        List<EObject> instanceValues = Util.getEList(instance, TwcConstants.InstanceSpecification$_instanceValueOfInstance);

        // An instance that nothing references is a root: its first classifier's name closes the
        // path, so a slot mass in an unreferenced Wheel instance yields [mass, Wheel].
        if (instanceValues.isEmpty()) {
            // No more paths from here
            // Add classifier path and finish
            path.add((String)(Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0)).eGet(M2Element.NamedElement$name));
            paths.add(path);
            return;
        }

        for (EObject el : instanceValues) {

            // Each branch gets its own copy so sibling branches do not add entries to each other's
            // paths.
            List<String> branchPath = new ArrayList<>();
            branchPath.addAll(path);

            EObject s = el.eContainer();

            // The instances held by the parent slot, in order, give this instance's position when
            // the feature is multi-valued.
            List<EObject> subInstances = Util.getEList(s, TwcConstants.Slot$value).stream()
                    .filter(v -> Util.isInstanceOf(v, TwcConstants.InstanceValue))
                    .map(iv -> (EObject) iv.eGet(TwcConstants.InstanceValue$instance)).collect(Collectors.toList());

            EObject definingFeature = (EObject) s.eGet(TwcConstants.Slot$definingFeature);

            // Parent slots without a defining feature are skipped and produce no path.
            if (definingFeature == null) {
                continue;
            }

            Object upper = definingFeature.eGet(M2Element.MultiplicityElement$upperValue);

            // Any upper bound other than 1 counts as multi-valued; a missing upper value, or one
            // that is not an EObject, counts as single-valued.
            if (upper instanceof EObject && Integer.compare((int) ((EObject) upper).eGet(M2Element.LiteralUnlimitedNatural$value), 1) != 0) {
                // Multi-valued feature: add the index to the name
                int idx = subInstances.indexOf(instance);

                String name;
                Object classifierName = (Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0)).eGet(M2Element.NamedElement$name);

                // An instance not found among the parent slot's values falls back to the plain
                // classifier name.
                if (idx == -1) {
                    name = (String) classifierName;
                } else {
                    // The index is 1-based: if a Wheel instance is the second value of a
                    // multi-valued slot in an unreferenced Car instance, the entry is Wheel[2] and
                    // a slot mass in it yields [mass, Wheel[2], Car].
                    name = String.format("%s[%d]", classifierName, idx + 1);
                }

                branchPath.add(name);
            } else {
                Object classifierName = (Util.getEList(instance, TwcConstants.InstanceSpecification$classifier).get(0)).eGet(M2Element.NamedElement$name);

                branchPath.add((String) classifierName);
            }

            if (instanceValues.isEmpty()) {
                break;
            }

            // Recurse into the slot
            slot = el.eContainer();
            // Recursion continues from the parent slot, whose container is the next instance up,
            // and ends at instances that nothing references.
            calculatePaths(slot, branchPath, paths);
        }
    }

}
