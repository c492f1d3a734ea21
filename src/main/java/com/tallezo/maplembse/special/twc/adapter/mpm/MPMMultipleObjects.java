package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Modifiers that map a single encoded value onto several model objects.
 *
 */
public abstract class MPMMultipleObjects extends MPAbstractModifier {
    public MPMMultipleObjects(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    /**
     * split the string by the terminator
     * @param str string to split
     * @param terminator terminator character
     * @return list of string, split by the terminator
     */
    private static List<String> splitByTerminator(String str, int terminator){
        // Unlike String.split, a leading empty piece and interior empty pieces are kept, but a
        // single trailing terminator is dropped. "a;;b" gives [a, "", b], "a;b;" gives [a, b], and
        // both "" and ";" give [""].
        int beginIndex = 0;
        boolean lastOneFound = false;
        List<String> result = new LinkedList<>();
        while (!lastOneFound) {
            int index = str.indexOf(terminator, beginIndex);

            if (index == -1) {
                lastOneFound = true;
                index = str.length();
            } else {
                if (index == str.length() - 1) {
                    lastOneFound = true;
                }
            }
            result.add(str.substring(beginIndex, index));
            beginIndex = index + 1;
        }
        return result;
    }

    /**
     * parse a stereotype string encoding. Then convert it to   list of stereotype and contract entry. This method also sorts the entries
     * @param encodedStereotypesAndContracts encoding for stereotypes
     * @return list of stereotypes. Where [stereotype, contract] have been in-place encoded
     */
    private static List<String> getStereotypeList(String encodedStereotypesAndContracts) {
        // Entries, and the comma-separated names inside each entry, are sorted so that encodings
        // with the same content compare equal in any order. For example "C;B,A" becomes ["A,B",
        // "C"].
        List<String> result = splitByTerminator(encodedStereotypesAndContracts, ';');
        for(int i = 0; i < result.size(); i++) {
            if(result.get(i).contains(",")) {
                List<String> subSplits = Arrays.asList(result.get(i).split(","));
                //insure order
                subSplits.sort(String::compareTo);
                result.set(i, String.join(",", subSplits));
            }
        }
        //insure order
        result.sort(String::compareTo);
        return result;
    }

    /**
     * Compare the oldValue and value and compute the added set of string and the removed set of string.
     * oldValue and newValue do not have to be present in order of the GUI, or be sorted.
     * @param oldValue existing list of stereotype
     * @param newValue desired list of stereotype
     * @param toAdd is where the results will start from (i.e. toAdd will be cleared, and filled with items to add)
     * @param toRemove is where the results will start from (i.e. toRemove will be cleared, and filled with items to remove)
     */
    private static void diff(String oldValue, String newValue
            , List<String> toAdd, List<String> toRemove){
        toAdd.clear();toRemove.clear();
        // Identical strings skip parsing, and both output lists stay empty.
        if(oldValue.equals(newValue)) {
            return;
        }
        //both lists are sorted so they can be walked in parallel
        List<String> oldList = getStereotypeList(oldValue);
        List<String> newList = getStereotypeList(newValue);
        Iterator<String> oldIt = oldList.iterator();
        Iterator<String> newIt = newList.iterator();
        String currentOld = oldIt.hasNext() ? oldIt.next() : null;
        String currentNew = newIt.hasNext() ? newIt.next() : null;
        // Merge walk over two sorted lists: equal entries are kept, and the smaller one is either
        // a removal or an addition. Duplicates are matched one by one, so [A, A] against [A]
        // removes one A.
        while (currentOld != null && currentNew != null) {
            int c = currentOld.compareTo(currentNew);
            if(c == 0) {
                //they are the same
                currentOld = oldIt.hasNext() ? oldIt.next() : null;
                currentNew = newIt.hasNext() ? newIt.next() : null;
            } else if(c < 0) {
                //current old not present in current new, so it has been removed
                toRemove.add(currentOld);
                currentOld = oldIt.hasNext() ? oldIt.next() : null;
            } else {
                //currentNew not present in the current old
                toAdd.add(currentNew);
                currentNew = newIt.hasNext() ? newIt.next() : null;
            }
        }

        //add the last remove into items to remove
        if(currentOld != null) toRemove.add(currentOld);
        //if left populate the remove list
        while(oldIt.hasNext()) toRemove.add(oldIt.next());

        //add the last into items to add
        if(currentNew != null) toAdd.add(currentNew);
        //if left populate the add list
        while(newIt.hasNext()) toAdd.add(newIt.next());
    }



    /**
     * Returns the given dependency first, then every other client dependency of its client that
     * also points at the same supplier. Only the first client and supplier are read, and any
     * failure gives an empty list.
     */
    private static List<EObject> getSisterDependencies(EObject dependency) {
        try {
            EObject client = Util.getEList(dependency, M2Element.Dependency$client).get(0);
            EObject supplier = Util.getEList(dependency, M2Element.Dependency$supplier).get(0);
            List<EObject> sisters =  new LinkedList<>();
            sisters.add(dependency);

            for(EObject d : Util.getEList(client, M2Element.NamedElement$clientDependency)) {
                if(d != dependency) {
                    if(Util.getEList(d, M2Element.Dependency$supplier).contains(supplier)) {
                        sisters.add(d);
                    }
                }
            }
            return sisters;
        } catch( Exception e) {
            //something went wrong, we migth have a corrupted dependency object
            return Collections.emptyList();
        }
    }

    /**
     * This is to facilitate the combination of multiple stereotype. We have a single dependency/trace link that groups all
     * of the information (i.e. multiple stereotypes) and this class splits it into multiple dependency and multiple stereotypes.
     */
    static public class ClientDependency extends MPMMultipleObjects {

        public ClientDependency(MPBaseAdapter adapter) throws MPException {
            super(adapter);
        }

        @Override
        public EModelElement getModificationCriteria() {
            return TwcPackage.eINSTANCE.getTwcClass_MultipleObjects();
        }

        @Override
        public Object get(EObject eObj, EStructuralFeature feature) throws MPException {
            if(!Util.isInstanceOf(eObj, M2Element.Dependency)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eObj);
            }
            // Each sister dependency contributes one entry made of its own stereotype names, and
            // the entries are joined with ";".
            List<EObject> deps = getSisterDependencies(eObj);
            List<String> stereotypes = new ArrayList<>(deps.size());
            for(EObject dep : deps) {
                stereotypes.add(adapter.get(dep, TwcPackage.eINSTANCE.getTwcClass_StereotypeNames()).toString());
            }
            int size = stereotypes.size();
            // A trailing empty entry is written as ";" so that it survives splitByTerminator,
            // which drops one trailing terminator. ["A", ""] gives "A;;", which parses back to
            // ["A", ""], and [""] gives ";".
            if (size >= 1 && stereotypes.get(size - 1).isEmpty()) {
                stereotypes.set(size - 1, ";");
            }
            return String.join(";", stereotypes);

        }

        @Override
        public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
            if(!Util.isInstanceOf(eObj, M2Element.Dependency)) {
                throw new MPInvalidException("Invalid for " + feature + " " + eObj);
            }
            if(!(value instanceof String)) {
                throw new MPInvalidException("A string encoding stereotypes was expected here");
            }
            // ";" as the old value marks the first population of this dependency.
            if(";".equals(oldValue)) {
                //first time populating
                //so lets add the required stereotypes if some were described.
                String[] depsSplit = value.toString().split(";");
                // String.split drops trailing empty strings, so ";" yields no pieces. The single
                // empty entry keeps depsSplit[0] valid.
                if(depsSplit.length == 0) {
                    depsSplit = new String[]{""};
                }
                // Only the first entry is applied to this dependency itself. Using it as the old
                // value means the diff below creates separate dependencies only for the other
                // entries.
                String multipleStereotypes = depsSplit[0];
                if(!multipleStereotypes.trim().isEmpty()) {
                    String[] stereotypes = multipleStereotypes.split(",");
                    for (int i = 0; i < stereotypes.length; i++) {
                        StereotypeUtil.addStereotype(adapter, eObj, stereotypes[i]);
                    }
                    //the stereotypes of this dependency are now applied
                    oldValue = multipleStereotypes;
                }
            }

            //the Dependencies should have exactly one client and one supplier
            List<EObject> ends = Util.getEList(eObj, M2Element.Dependency$client);
            // Both ends must be unique, since every added dependency copies this client and this
            // supplier.
            if(ends.size() != 1 ) {
                throw new MPInvalidException("Invalid for corrupted element " + eObj);
            }
            EObject client = ends.get(0);
            ends = Util.getEList(eObj, M2Element.Dependency$supplier);
            if(ends.size() != 1 ) {
                throw new MPInvalidException("Invalid for corrupted element " + eObj);
            }

            EObject supplier = ends.get(0);
            List<String> toAdd =  new ArrayList<>();
            List<String> toRemove =  new ArrayList<>();
            //not super performant but were not removing that often streotypes so, not a big deal
            diff(oldValue.toString(), value.toString(), toAdd, toRemove);
            // Each added entry becomes a new dependency in the client's owning package, with the
            // same client and supplier, so it is later found as a sister.
            for(String str : toAdd) {
                EObject dep = adapter.instantiate(M2Element.Dependency
                        , Collections.singletonMap(TwcPackage.eINSTANCE.getTwcClass_StereotypeNames(), str));
                doAdd(client.eContainer(), M2Element.Package$packagedElement,dep);
                doAdd(dep,M2Element.Dependency$client,client);
                doAdd(dep,M2Element.Dependency$supplier,supplier);
            }

            if(toRemove.isEmpty()) return;

            // Each matching dependency consumes one occurrence from toRemove, so duplicate
            // stereotype sets are deleted only as many times as requested. Names are sorted as in the
            // entries, and empty stereotype names match the "" entry. A dependency whose stereotypes
            // cannot be read is always selected for deletion.
            Predicate<EObject> isMarked = new Predicate<EObject>() {
                @Override
                public boolean test(EObject dependency) {
                    try {
                        Object stereotype = adapter.get(dependency, TwcPackage.eINSTANCE.getTwcClass_StereotypeNames());

                        if (stereotype.toString().isEmpty())
                            return toRemove.remove("");
                        else
                            return toRemove.remove(getStereotypeList(stereotype.toString()).get(0));
                    }
                    catch(MPException e) {
                        return true;
                    }
                }
            };

            // The edited dependency itself is among the candidates and can be deleted too.
            List<EObject> sistersToDelete = getSisterDependencies(eObj)
                    .stream()
                    .filter(isMarked)
                    .collect(Collectors.toList());

            for(EObject dep : sistersToDelete) {
                //NB: we need to have a disposer here to insure it is actually in remove mode.
                ((TwcAdapter)adapter).dispose(dep);
            }
        }
    }




}
