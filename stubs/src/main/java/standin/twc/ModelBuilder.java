/*
 * Stand-in for the TWC server's model data: helpers that build UML models in code for TwcServer
 * projects (elements, names, profiles and stereotypes, stereotype application and tags in both
 * metamodel versions).
 */
package standin.twc;

import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public final class ModelBuilder {

    private ModelBuilder() {
    }

    /** A new root Model of the UML metamodel of nsURI. */
    public static EObject model(String nsURI, String name) {
        return name(EcoreUtil.create((EClass) UmlMetamodel.get(nsURI).getEClassifier("Model")), name);
    }

    /** A new element of the named EClass, added to the owner's (containment) feature. */
    public static EObject create(EObject owner, String feature, String eClassName) {
        final EClass c = (EClass) owner.eClass().getEPackage().getEClassifier(eClassName);
        if (c == null) {
            throw new IllegalArgumentException("No EClass " + eClassName);
        }
        final EObject eo = EcoreUtil.create(c);
        add(owner, feature, eo);
        return eo;
    }

    public static EObject create(EObject owner, String feature, String eClassName, String name) {
        return name(create(owner, feature, eClassName), name);
    }

    /**
     * Sets the named feature, or adds to it when it is many-valued. For an enumeration feature the
     * value may be the literal's name.
     */
    @SuppressWarnings("unchecked")
    public static void add(EObject owner, String feature, Object value) {
        final EStructuralFeature f = owner.eClass().getEStructuralFeature(feature);
        if (f == null) {
            throw new IllegalArgumentException(owner.eClass().getName() + " has no feature " + feature);
        }
        if (f.getEType() instanceof EEnum && value instanceof String) {
            value = ((EEnum) f.getEType()).getEEnumLiteral((String) value).getInstance();
        }
        if (f.isMany()) {
            ((List<Object>) owner.eGet(f)).add(value);
        } else {
            owner.eSet(f, value);
        }
    }

    public static EObject name(EObject element, String name) {
        add(element, "name", name);
        return element;
    }

    /** The element of that qualified name under (or being) the root, or null. */
    public static EObject find(EObject root, String qualifiedName) {
        for (TreeIterator<EObject> it = EcoreUtil.getAllContents(List.of(root)); it.hasNext();) {
            final EObject eo = it.next();
            final EStructuralFeature f = eo.eClass().getEStructuralFeature("qualifiedName");
            if (f != null && qualifiedName.equals(eo.eGet(f))) {
                return eo;
            }
        }
        return null;
    }

    /**
     * The element of the qualified name under the root Model, made as an instance of eClassName when
     * missing, with the Packages on the way.
     */
    public static EObject path(EObject model, String qualifiedName, String eClassName) {
        final String[] names = qualifiedName.split("::");
        EObject owner = model;
        for (int i = 0; i < names.length; i++) {
            EObject child = child(owner, names[i]);
            if (child == null) {
                child = create(owner, "packagedElement", i == names.length - 1 ? eClassName : "Package", names[i]);
            }
            owner = child;
        }
        return owner;
    }

    /** The stereotype of the qualified name (see path), with the named attributes it lacks added. */
    public static EObject stereotype(EObject model, String qualifiedName, String... attributes) {
        final EObject st = path(model, qualifiedName, "Stereotype");
        for (String a : attributes) {
            if (child(st, a) == null) {
                create(st, "ownedAttribute", "Property", a);
            }
        }
        return st;
    }

    private static EObject child(EObject owner, String name) {
        for (EObject eo : owner.eContents()) {
            final EStructuralFeature f = eo.eClass().getEStructuralFeature("name");
            if (f != null && name.equals(eo.eGet(f))) {
                return eo;
            }
        }
        return null;
    }

    /** A Generalization of specific to general. */
    public static EObject generalize(EObject specific, EObject general) {
        final EObject g = create(specific, "generalization", "Generalization");
        add(g, "general", general);
        return g;
    }

    private static boolean versionA(EObject element) {
        return element.eClass().getEStructuralFeature("appliedStereotypeInstance") != null;
    }

    @SuppressWarnings("unchecked")
    private static List<EObject> list(EObject owner, String feature) {
        return (List<EObject>) owner.eGet(owner.eClass().getEStructuralFeature(feature));
    }

    /**
     * Applies a stereotype: in version A (…/UML/2.5.1) as a classifier of the element's
     * appliedStereotypeInstance, in version B (…/UML/2.5.1.1) in its appliedStereotype.
     */
    public static void applyStereotype(EObject element, EObject stereotype) {
        final List<EObject> applied = versionA(element) ? list(instance(element), "classifier") : list(element, "appliedStereotype");
        if (!applied.contains(stereotype)) {
            applied.add(stereotype);
        }
    }

    private static EObject instance(EObject element) {
        final EObject is = (EObject) element.eGet(element.eClass().getEStructuralFeature("appliedStereotypeInstance"));
        return is != null ? is : create(element, "appliedStereotypeInstance", "InstanceSpecification");
    }

    /**
     * Applies the stereotype and sets its tag of the property name (an attribute of the stereotype
     * or of a general of it): in version A a Slot of the stereotype instance whose values are
     * ElementValues (EObjects) or literals (String, Integer, Boolean, Double); in version B an
     * ElementTaggedValue, which holds elements only.
     */
    public static EObject tag(EObject element, EObject stereotype, String property, Object... values) {
        applyStereotype(element, stereotype);
        final EObject p = attribute(stereotype, property);
        if (p == null) {
            throw new IllegalArgumentException("No attribute " + property);
        }
        if (versionA(element)) {
            final EObject slot = create(instance(element), "slot", "Slot");
            add(slot, "definingFeature", p);
            for (Object v : values) {
                if (v instanceof EObject) {
                    add(create(slot, "value", "ElementValue"), "element", v);
                } else {
                    add(create(slot, "value", v instanceof Integer ? "LiteralInteger" : v instanceof Boolean ? "LiteralBoolean"
                            : v instanceof Double ? "LiteralReal" : "LiteralString"), "value", v);
                }
            }
            return slot;
        }
        final EObject tv = create(element, "taggedValue", "ElementTaggedValue");
        add(tv, "tagDefinition", p);
        for (Object v : values) {
            add(tv, "value", v);
        }
        return tv;
    }

    /** The attribute of that name of a classifier or of one of its generals, or null. */
    public static EObject attribute(EObject classifier, String name) {
        EObject a = child(classifier, name);
        for (EObject g : list(classifier, "generalization")) {
            final EObject general = (EObject) g.eGet(g.eClass().getEStructuralFeature("general"));
            a = a != null || general == null ? a : attribute(general, name);
        }
        return a;
    }
}
