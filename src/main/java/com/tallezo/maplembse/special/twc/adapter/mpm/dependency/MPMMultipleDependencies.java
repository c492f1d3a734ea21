/*
 * Presents, for a UML package, a derived list of MultipleDependencies groups, each gathering the
 * package's Dependency elements that share the same package, first client and first supplier.
 * Edits to those groups become real model changes. get builds the groups through a static map
 * keyed by MultipleDependencyInternal. add sets a group's owner, and remove deletes every member
 * dependency. The nested MultipledepStereotype modifier serves each group's stereotype strings
 * and, on set, compares old and new strings to delete or create dependencies. The static map is
 * shared by all instances and is replaced with an empty one whenever the outer modifier is
 * constructed.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm.dependency;

import com.tallezo.maplembse.common.models.twc.MultipleDependencies;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.mpm.ElementUtil;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMMultipleDependencies extends MPAbstractModifier {
    /**
     * Constructing a modifier calls initialize, which empties the shared group map, so groups
     * remembered for earlier instances are no longer found.
     */
    public MPMMultipleDependencies(MPBaseAdapter adapter) throws MPException {
        super(adapter);
        initialize();
    }

    public static void initialize() {
        dependenciesForAdapters = new HashMap<>();
    }

    

    @Override
    public EModelElement getModificationCriteria() {
        // The feature this modifier answers for is the MultipleDependencies feature of a TwcClass.
        return TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies();
    }

    

    /**
     * A class that overrides the equals and hash code for a single triple of package, client, and supplier.
     */
    public static class MultipleDependencyInternal {

        /**
         * None of the three may be null, because hashCode and equals call methods on each of them
         * directly.
         */
        private final EObject _package, client, supplier;

        public MultipleDependencyInternal(EObject _package, EObject client, EObject supplier) {
            this._package = _package;
            this.client = client;
            this.supplier = supplier;
        }

        /**
         * Zero means not yet computed; a key whose real hash is zero just recomputes the same
         * value on every call.
         */
        private int cachedHashCode = 0;

        @Override
        public int hashCode() {

            if (cachedHashCode == 0) {
                int hash = 7;
                // Gives 7 + 31·(p + c + s), so the three parts weigh the same. Hashes 1, 2 and 3
                // give 7 + 31 + 62 + 93 = 193, and swapping client and supplier gives the same
                // hash; equals still tells such keys apart.
                hash = hash + (this._package.hashCode() * 31);
                hash = hash + (this.client.hashCode() * 31);
                hash = hash + (this.supplier.hashCode() * 31);
                this.cachedHashCode = hash;
            }
            return this.cachedHashCode;

        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MultipleDependencyInternal)){
                return false;
            }
            MultipleDependencyInternal other = (MultipleDependencyInternal) obj;
            if (this._package.equals(other._package)  &&
                   this.client.equals(other.client) &&
                this.supplier.equals(other.supplier)) {
               return true; 
            }
            return false;
        }
    }

    /**
     * Shared by every instance and by MultipledepStereotype.set, which registers groups it edits;
     * getValues hands it to ElementUtil.lookupDepOrCreate with each triple.
     */
    protected static Map<MultipleDependencyInternal, MultipleDependencies> dependenciesForAdapters = new HashMap<>();

    /**
     * Orders qualified names by their last "::" segment, ignoring case, with null or empty strings
     * placed after the others. For example, "A::Zeta" versus "B::alpha" compares "Zeta" with
     * "alpha", so "B::alpha" sorts first.
     */
    private final static Comparator<String> stringComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            if (o1 == o2){
                return 0;
            }
            if (o1 == null || o1.isEmpty()) {
                return 1;
            }
            if (o2 == null || o2.isEmpty()) {
                return -1;
            }
            // A name without "::" splits into one part, so the whole string is compared.
            String[] parts1 = o1.split("::");
            String[] parts2 = o2.split("::");

            String last1 = parts1[parts1.length - 1];
            String last2 = parts2[parts2.length - 1];

            return last1.compareToIgnoreCase(last2);
        }
    };

    public static List<String> getStereotypes(EObject eo) {

        // Qualified names of the applied stereotypes are sorted, so the joined string does not
        // depend on the order in which stereotypes were applied.
        List<String> sts = StereotypeUtil.getStereotypes(eo).stream()
                .map(e -> (String) e.eGet(M2Element.NamedElement$qualifiedName)).collect(Collectors.toList());
        Collections.sort(sts, stringComparator);
        return sts;
    }

    public static String stereotypeJoiner(List<String> sts) {
        // An empty list joins to "", and ["P::A","P::B"] joins to "P::A|P::B".
        return String.join("|", sts);
    }

    /**
     * With no filters every dependency passes; otherwise at least one of its stereotype names must
     * equal a filter exactly.
     */
    public static boolean isfilterHasStereotype(List<String> filters, List<String> sts) {
        if (filters.isEmpty()) {
            return true;
        }
        for (String st : sts) {
            if (filters.contains(st)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks only the package's direct packagedElement entries, keeps the Dependencies whose
     * stereotypes pass the filters, and adds each one to its group.
     */
    private Object getValues(EObject _package, Object parameters) throws MPException {

        List<EObject> dependencies = Util.getEList(_package, M2Element.Package$packagedElement).stream()
                .filter(obj -> Util.isInstanceOf(obj, M2Element.Dependency)).collect(Collectors.toList());
        List<String> filters = new ArrayList<>();
        // parameters must be a Collection of strings; getListParameters supplies one.
        filters.addAll((Collection<? extends String>) parameters);
        // Each group found in this package, once; the shared static map also holds the groups of
        // other packages.
        BasicEList<EObject> result = new UniqueEList<EObject>();
        for (EObject dependency : dependencies) {
            List<String> sts = getStereotypes(dependency);
            if (!isfilterHasStereotype(filters, sts)) {
                continue;
            }

            List<EObject> clients = Util.getEList(dependency, M2Element.Dependency$client);
            List<EObject> suppliers = Util.getEList(dependency, M2Element.Dependency$supplier);
            // Dependencies lacking a client or a supplier cannot form a key and are left out of
            // every group.
            if (clients.isEmpty() || suppliers.isEmpty()) {
                continue;
            }
            // Only the first client and first supplier take part in grouping, so a dependency with
            // several clients is grouped under its first one.
            EObject client = clients.get(0);
            EObject supplier = suppliers.get(0);
            MultipleDependencies multipleDep = ElementUtil.lookupDepOrCreate(dependenciesForAdapters, client,
                    supplier, _package);
            try {
                // Delivery is switched off so filling the group sends no notifications to its
                // listeners; the finally block restores delivery even if an addition fails.
                multipleDep.eSetDeliver(false);
                multipleDep.getDependencies().add(dependency);
                String st = stereotypeJoiner(sts);
                // Each member dependency contributes one joined stereotype string, kept in step
                // with the dependency list.
                multipleDep.getMultipleDepStereotype().add(st);
            } finally {
                multipleDep.eSetDeliver(true);
            }
            // A UniqueEList is used, so a group reached by several dependencies appears once in
            // the result.
            result.add(multipleDep);
        }
        return result;

    }

    /**
     * A null parameter means no filter, a List is taken as is, and any other value is treated as
     * one string; a value of another type fails the String cast.
     */
    public static List<String> getListParameters(Object para) {
        if (para == null) {
            return Collections.emptyList();
        }
        if (para instanceof List<?>) {
            return (List<String>) para;
        }
        return Arrays.asList((String) para);
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        // The feature exists only on packages, so any other element is rejected.
        if (!Util.isInstanceOf(eobj, M2Element.Package)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        return getValues(eobj, getListParameters(getParameter()));
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Package) || !(value instanceof MultipleDependencies)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        MultipleDependencies multipleDependencies = (MultipleDependencies) value;
        // The loop runs over a copy, so changes to the group's own list during deletion cannot
        // disturb it.
        List<EObject> deps = new ArrayList<>(multipleDependencies.getDependencies());
        Iterator<EObject> iterator = deps.iterator();
        while (iterator.hasNext()) {
            EObject dep = iterator.next();
            // Notification modifiers are attached to each dependency before it is deleted.
            addNotification(dep);
            adapter.delete(dep);

        }
        multipleDependencies.getMultipleDepStereotype().clear();

        doUnset(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_Owner(), eObj);
        doUnset(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_Client(),
                multipleDependencies.getClient());
        doUnset(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_Supplier(),
                multipleDependencies.getSupplier());
    }


    /**
     * Attaches the client, supplier and packaged-element notification modifiers from
     * MPMDependencyClientSupplier to one dependency.
     */
    private void addNotification(EObject dependency) {
        addNotificationModifier(dependency, MPMDependencyClientSupplier.ClientNM.getInstance(adapter));
        addNotificationModifier(dependency, MPMDependencyClientSupplier.SupplierNM.getInstance(adapter));
        addNotificationModifier(dependency,
                MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));
    }

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        // Adding a group only sets its owner; member dependencies are created later when
        // stereotypes are set through MultipledepStereotype.
        if (!Util.isInstanceOf(eObj, M2Element.Package) || !(value instanceof MultipleDependencies)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }
        MultipleDependencies multipleDependencies = (MultipleDependencies) value;
        doSet(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_Owner(), eObj, null);
        // Once the owner is set, this modifier reports owner changes as changes to the package's
        // groups.
        addNotificationModifier(multipleDependencies, MultipleDependencies_OwnerNM.getInstance());
    }

    /**
     * A single instance is created on first request and shared. It turns a change to a group's
     * owner into an add or remove of that group in the owner's MultipleDependencies feature.
     */
    public static class MultipleDependencies_OwnerNM extends MPAbstractNotificationModifier {
        private static MultipleDependencies_OwnerNM dependencies_OwnerNM;

        public static MultipleDependencies_OwnerNM getInstance() {
            if (dependencies_OwnerNM == null) {
                dependencies_OwnerNM = new MultipleDependencies_OwnerNM();
            }
            return dependencies_OwnerNM;
        }

        private MultipleDependencies_OwnerNM() {
            super(TwcPackage.eINSTANCE.getMultipleDependencies_Owner());
        }

        @Override
        protected void changed(Object obj, Notification msg, boolean isAdded) {
            EObject owner = (EObject) obj;
            MultipleDependencies dependencies = (MultipleDependencies) msg.getNotifier();
            // With no owner or no group there is nothing to report, so no message is sent.
            if (owner == null || dependencies == null) {
                return;
            }

            send(owner, TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies(), dependencies, isAdded);

        }
    }

    /**
     * Serves the sorted stereotype strings of one group and turns edits to them into created or
     * deleted dependencies.
     */
    public static class MultipledepStereotype extends MPAbstractModifier {

        protected MultipledepStereotype(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getMultipleDependencies_MultipleDepStereotype();
        }

        @Override
        public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
            if (!(eobj instanceof MultipleDependencies)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eobj);
            }
            MultipleDependencies dependencies = (MultipleDependencies) eobj;
            // Fetches the package's current groups from the adapter, so this group can take the
            // dependency list of the matching group when their sizes differ.
            List<MultipleDependencies> list = (List<MultipleDependencies>) adapter.get(dependencies.eContainer(),
                    TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies());
            EList<EObject> ownedDependencies = dependencies.getDependencies();
            if (list.contains(dependencies)) {
                int indexOf = list.indexOf(dependencies);
                MultipleDependencies multipleDependencies = list.get(indexOf);
                if (ownedDependencies.size() != multipleDependencies.getDependencies().size()) {
                    // The copy is made with delivery off, so refreshing the group sends no
                    // notifications.
                    try {
                        dependencies.eSetDeliver(false);
                        dependencies.getDependencies().clear();
                        dependencies.getDependencies().addAll(multipleDependencies.getDependencies());
                    } finally {
                        dependencies.eSetDeliver(true);
                    }
                }
            }

            EList<String> multipleDepStereotype = dependencies.getMultipleDepStereotype();
            // When the stored strings are empty or their count differs from the dependencies, they
            // are rebuilt from each dependency's stereotypes. For example, three dependencies with
            // two stored strings yield three fresh strings; the rebuilt list is not stored back.
            if (multipleDepStereotype.isEmpty() || ownedDependencies.size() != multipleDepStereotype.size()) {
                multipleDepStereotype = new BasicEList<>();
                for (EObject dep : ownedDependencies) {
                    String joined = stereotypeJoiner(getStereotypes(dep));
                    if (joined == null) {
                        joined = "";
                    }
                    multipleDepStereotype.add(joined);
                }
            }

            // A sorted copy is returned and the group's own list keeps its order. Joined strings
            // sort by their last segment, so "P::Alpha|P::Beta" sorts by "Beta".
            EList<String> copyMultipleDepStereotype = new BasicEList<>(multipleDepStereotype);
            Collections.sort(copyMultipleDepStereotype, stringComparator);

            return copyMultipleDepStereotype;
        }

        @Override
        public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
            if (!(eObj instanceof MultipleDependencies) || !(value instanceof List)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eObj);
            }
            List<String> oldValues = (List<String>) oldValue;
            List<String> values = (List<String>) value;
            // Every new value must appear in the parameter list configured for the
            // MultipleDependencies feature. An unknown one shows a message and throws before
            // anything changes.
            List<String> properties = getListParameters(
                    adapter.getParameter(TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies()));
            for (String prop : values) {
                if (!properties.contains(prop)) {
                    TwcAdapter.getDialogManager().messageBox(
                            "Invalid Stereotype. Enter the stereotype's alias as defined in the configuration file.",
                            33);
                    throw new MPInvalidException("cannot find the Stereotype " + prop);
                }
            }
            MultipleDependencies multipleDependencies = (MultipleDependencies) eObj;

            // Only the differences act: old [A, B] and new [B, C] delete the dependency for A and
            // create one for C, leaving B alone.
            for (String oldStereotype : oldValues) {
                if (values.contains(oldStereotype)) {
                    continue;
                }
                deleteDependency(oldStereotype, multipleDependencies);

            }

            for (String newStereotype : values) {

                if (oldValues.contains(newStereotype)) {
                    continue;
                }
                EObject owner = multipleDependencies.getOwner();
                EObject client = multipleDependencies.getClient();
                EObject supplier = multipleDependencies.getSupplier();

                // The group is registered under its triple if absent, so later reads of the
                // package find this group for the new dependency.
                MultipleDependencyInternal key = new MultipleDependencyInternal(owner,client, supplier);
                if (!dependenciesForAdapters.containsKey(key)) {
                    dependenciesForAdapters.put(key, multipleDependencies);
                }
                createDependency(owner,client, supplier, multipleDependencies, newStereotype);

            }

        }

        /**
         * Removes the first member whose joined stereotypes equal the string, along with one copy
         * of that string; with duplicates, each call removes one.
         */
        private void deleteDependency(String stereotype, MultipleDependencies multipleDependencies)
                throws MPException {
            EList<EObject> dependencies = multipleDependencies.getDependencies();
            Iterator<EObject> iterator = dependencies.iterator();
            while (iterator.hasNext()) {
                EObject dep = iterator.next();
                List<String> sts = getStereotypes(dep);
                if (stereotype.equals(stereotypeJoiner(sts))) {
                    adapter.delete(dep);
                    doRemove(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_Dependencies(), dep);
                    doRemove(multipleDependencies,
                            TwcPackage.eINSTANCE.getMultipleDependencies_MultipleDepStereotype(),
                            stereotypeJoiner(sts));
                    // Leaving at once avoids continuing over a list that has just changed.
                    break;
                }
            }
        }

        /**
         * Builds a stereotyped Dependency in the owner package, attaches the notification
         * modifiers, sets client and supplier, then records the dependency and its string in the
         * group.
         */
        private void createDependency(EObject owner, EObject client, EObject supplier,
                MultipleDependencies multipleDependencies, String st)
                throws MPException {
            EObject dependency = Util.instantiateEClass(M2Element.Dependency);
            StereotypeUtil.addStereotype(adapter, dependency, st);

            // Index -1 is passed for each addition here.
            adapter.add(owner, M2Element.Package$packagedElement, dependency, -1);
            addNotification(dependency);
            adapter.add(dependency, M2Element.Dependency$client, client, -1);

            adapter.add(dependency, M2Element.Dependency$supplier, supplier, -1);

            doAdd(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_Dependencies(), dependency);
            doAdd(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_MultipleDepStereotype(), st);

        }

        /**
         * Same three modifiers as the outer class's addNotification, attached here with this
         * modifier's own adapter.
         */
        private void addNotification(EObject dependency) {
            addNotificationModifier(dependency, MPMDependencyClientSupplier.ClientNM.getInstance(adapter));
            addNotificationModifier(dependency, MPMDependencyClientSupplier.SupplierNM.getInstance(adapter));
            addNotificationModifier(dependency,
                    MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));
        }

    }

}
