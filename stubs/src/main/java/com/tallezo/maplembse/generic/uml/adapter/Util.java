/*
 * Stand-in for the host application's generic UML adapter: helpers on the UML model, written from
 * their callers. Value types are the DataTypes (PrimitiveType, Enumeration); blocks are Classes.
 */
package com.tallezo.maplembse.generic.uml.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class Util {

    private Util() {
    }

    /** True when obj is an EObject whose class is eClass or one of its subclasses. */
    public static boolean isInstanceOf(Object obj, EClass eClass) {
        return eClass != null && eClass.isInstance(obj);
    }

    /**
     * The live list of a many-valued feature; an empty unmodifiable list when eObj is null or its
     * class has no such many-valued feature.
     */
    @SuppressWarnings("unchecked")
    public static EList<EObject> getEList(EObject eObj, EStructuralFeature feature) {
        if (eObj == null || feature == null || !feature.isMany() || eObj.eClass().getFeatureID(feature) < 0) {
            return ECollections.emptyEList();
        }
        return (EList<EObject>) eObj.eGet(feature);
    }

    /** A new, unattached instance of eClass made by its package's factory. */
    public static EObject instantiateEClass(EClass eClass) {
        return EcoreUtil.create(eClass);
    }

    /**
     * A new value specification for the property's type, holding the literal's own default: an
     * InstanceValue for an Enumeration, else the literal of the primitive type that is the type or
     * one of its generals (Boolean, Integer, Real, String, UnlimitedNatural), else a LiteralString.
     */
    public static EObject instantiateLiteral(EObject property) {
        Object type = property.eGet(M2Element.TypedElement$type);
        if (isInstanceOf(type, M2Element.Enumeration)) {
            return instantiateEClass(M2Element.InstanceValue);
        }
        return instantiateEClass(literalClass(type));
    }

    /**
     * Like instantiateLiteral, but holding the property's default value: a value specification of the
     * default's kind with the default's value (or instance). Without a default, an Enumeration type
     * gives its first literal.
     */
    public static EObject instantiateLiteralWithDefaultValue(EObject property, MPBaseAdapter adapter) throws MPInvalidException {
        if (!isInstanceOf(property, M2Element.Property)) {
            throw new MPInvalidException("No literal for " + property);
        }
        Object defaultValue = property.eGet(M2Element.Property$defaultValue);
        if (!(defaultValue instanceof EObject)) {
            EObject literal = instantiateLiteral(property);
            Object type = property.eGet(M2Element.TypedElement$type);
            List<EObject> literals = getEList((EObject) type, M2Element.Enumeration$ownedLiteral);
            if (isInstanceOf(literal, M2Element.InstanceValue) && !literals.isEmpty()) {
                adapter.doSet(literal, M2Element.InstanceValue$instance, literals.get(0), null);
            }
            return literal;
        }
        EObject source = (EObject) defaultValue;
        EStructuralFeature feature = isInstanceOf(source, M2Element.InstanceValue) ? M2Element.InstanceValue$instance
                : source.eClass().getEStructuralFeature("value");
        EObject literal = instantiateEClass(source.eClass());
        if (feature != null && source.eIsSet(feature)) {
            adapter.doSet(literal, feature, source.eGet(feature), null);
        }
        return literal;
    }

    /** A composite property typed by a Class (a block), as SysML's part property. */
    public static boolean isPartProperty(EObject property) {
        return isComposite(property) && isInstanceOf(property.eGet(M2Element.TypedElement$type), M2Element.Class);
    }

    /** A property that is not composite and is typed by a Class (a block). */
    public static boolean isReferenceProperty(EObject property) {
        return isInstanceOf(property, M2Element.Property) && !isComposite(property)
                && isInstanceOf(property.eGet(M2Element.TypedElement$type), M2Element.Class);
    }

    /** A composite property typed by a value type: a DataType, such as a PrimitiveType or an Enumeration. */
    public static boolean isValueProperty(EObject property) {
        return isComposite(property)
                && isInstanceOf(property.eGet(M2Element.TypedElement$type), (EClass) M2Element.ePACKAGE.getEClassifier("DataType"));
    }

    /** Puts the notification modifier on eObj once; nothing when either is null. */
    public static void addNotificationModifier(EObject eObj, MPNotificationModifier modifier) {
        MPAbstractModifier.addNotificationModifier(eObj, modifier);
    }

    private static final Set<String> LITERAL_TYPES = Set.of("Boolean", "Integer", "Real", "String", "UnlimitedNatural");

    /** The literal EClass named after the first primitive type among the type and its generals. */
    private static EClass literalClass(Object type) {
        List<EObject> toVisit = new ArrayList<>();
        if (type instanceof EObject) {
            toVisit.add((EObject) type);
        }
        for (int i = 0; i < toVisit.size(); i++) {
            EObject t = toVisit.get(i);
            Object name = t.eGet(M2Element.NamedElement$name);
            if (name != null && LITERAL_TYPES.contains(name)) {
                return (EClass) M2Element.ePACKAGE.getEClassifier("Literal" + name);
            }
            Util.getEList(t, M2Element.Classifier$general).stream().filter(g -> !toVisit.contains(g)).forEach(toVisit::add);
        }
        return M2Element.LiteralString;
    }

    private static boolean isComposite(EObject property) {
        return isInstanceOf(property, M2Element.Property) && M2Element.AggregationKind.getEEnumLiteral("composite")
                .getInstance().equals(property.eGet(M2Element.Property$aggregation));
    }
}
