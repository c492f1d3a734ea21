/*
 * Looks up, tests and applies stereotypes on model elements through one static strategy installed
 * by init. Stereotype19 keeps applied stereotypes as classifiers of an instance specification held
 * in the element's appliedStereotypeInstance, creating it on the first add, while Stereotype2021
 * keeps them in the element's appliedStereotype list. Both resolve a stereotype by qualified name
 * in the adapter's TwcResource and add it through the adapter's doAdd. The static helpers forward
 * to that strategy, so init must run before any of them; the is* predicates are null checks on
 * hasStereotype, and getStereotypeNames joins qualified names from getStereotypes.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EObject;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class StereotypeUtil {
    /**
     * The deprecated overloads take the adapter on each call, while the others use the adapter
     * given to the implementation's constructor.
     */
    public interface StereoTypeStrategy {

        EObject getStereotype(EObject element, String qName);

        List<EObject> getStereotypes(EObject element);

        /**
         * Both defaults cast the adapter's resource to TwcResource. Callers treat a null
         * stereotype from the qualified-name lookup as an unknown name.
         */
        default List<EObject> getAllStereotypes(TwcAdapter adapter) {
            return ((TwcResource) adapter.getResource()).getStereotypes();
        }

        default EObject getModelStereotype(TwcAdapter adapter, String qName) {
            return ((TwcResource) adapter.getResource()).getStereotype(qName);
        }

        @Deprecated
        EObject addStereotype(TwcAdapter adapter, EObject element, String qName);

        EObject addStereotype(EObject element, String qName);

        @Deprecated
        void addStereotypes(TwcAdapter adapter, EObject element, String[] qNames);

        void addStereotypes(EObject element, String[] qNames);
    }

    /**
     * Stores applied stereotypes as classifiers of the element's applied stereotype instance,
     * which is created the first time a stereotype is added.
     */
    public static class Stereotype19 implements StereoTypeStrategy {
        private final TwcAdapter adapter;

        public Stereotype19(TwcAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public EObject getStereotype(EObject element, String qName) {
            // Returns null for a null name, for a name the resource does not resolve, or for a
            // stereotype not applied to element. Reading never creates the instance specification.
            if (qName == null) return null;
            EObject st = getModelStereotype(adapter, qName);
            if (st == null) return null;
            List<EObject> classifiers = getStereotypes(element);
            if (classifiers.contains(st)) return st;
            return null;
        }

        @Override
        public List<EObject> getStereotypes(EObject element) {
            if (element == null) return Collections.emptyList();
            // If nothing is applied yet there is no instance specification, so an empty list is
            // returned without creating one.
            EObject instanceSpecification = (EObject) element.eGet(TwcConstants.Element$appliedStereotypeInstance);
            if (instanceSpecification == null) return Collections.emptyList();
            List<EObject> classifiers = Util.getEList(instanceSpecification, TwcConstants.InstanceSpecification$classifier);
            if (classifiers == null) return Collections.emptyList();
            // A new list, so callers can change it without altering the instance specification's
            // classifiers.
            return new BasicEList(classifiers);
        }

        /**
         * Follows the same steps as the adapter-less overload, but uses the passed adapter for
         * lookup and doAdd. The instance specification is still created through the field adapter.
         */
        @Override
        @Deprecated
        public EObject addStereotype(TwcAdapter adapter, EObject eo, String qName) {
            if (!Util.isInstanceOf(eo, M2Element.Element)) return null;
            EObject st = getModelStereotype(adapter, qName);
            if (st == null) return null;
            EObject is = getInstanceSpecification(eo);
            List<EObject> stereotypes = Util.getEList(is, TwcConstants.InstanceSpecification$classifier);
            // If the stereotype is already applied, it is returned without being added again;
            // Stereotype2021 returns null in this case.
            if (stereotypes.contains(st)) return st;

            adapter.doAdd(is, TwcConstants.InstanceSpecification$classifier, st);
            return st;
        }

        @Override
        public EObject addStereotype(EObject eo, String qName) {
            if (!Util.isInstanceOf(eo, M2Element.Element)) return null;
            EObject st = getModelStereotype(adapter, qName);
            if (st == null) return null;

            // Resolved only after the name is found, so an unknown name leaves the element without
            // a new instance specification.
            EObject is = getInstanceSpecification(eo);
            List<EObject> stereotypes = Util.getEList(is, TwcConstants.InstanceSpecification$classifier);
            if (stereotypes.contains(st)) return st;

            adapter.doAdd(is, TwcConstants.InstanceSpecification$classifier, st);
            return st;
        }

        @Override
        @Deprecated
        public void addStereotypes(TwcAdapter adapter, EObject eo, String[] qNames) {
            if (!Util.isInstanceOf(eo, M2Element.Element)) return;
            // Same as the overload below, with the passed adapter used for each lookup.
            EObject is = getInstanceSpecification(eo);
            for (String qName : qNames) {
                addStereotype(adapter, is, qName);
            }
        }

        @Override
        public void addStereotypes(EObject eo, String[] qNames) {
            if (!Util.isInstanceOf(eo, M2Element.Element)) return;
            // The instance specification is resolved once and every name is added to it.
            // getInstanceSpecification hands it back unchanged, so no nested instance is created.
            // Unknown names are skipped silently.
            EObject is = getInstanceSpecification(eo);
            for (String qName : qNames) {
                addStereotype(is, qName);
            }
        }

        /**
         * Returns eo itself when it already is a stereotype instance (an instance specification held
         * as an element's applied stereotype instance, or not yet held at all), so calling this again
         * on the result does not nest another one. An instance specification of the model gets its
         * own stereotype instance like any element.
         */
        private EObject getInstanceSpecification(EObject eo) {
            EObject is = null;
            // && binds tighter than ||, so the container test applies only to instance
            // specifications.
            if (!Util.isInstanceOf(eo, TwcConstants.InstanceSpecification) || eo.eContainer() != null
                    && eo.eContainmentFeature() != TwcConstants.Element$appliedStereotypeInstance) {
                is = (EObject) eo.eGet(TwcConstants.Element$appliedStereotypeInstance);
                if (is == null) {
                    is = Util.instantiateEClass(TwcConstants.InstanceSpecification);
                    // Attached through the adapter's doSet with a null old value, since no
                    // instance existed before.
                    adapter.doSet(eo, TwcConstants.Element$appliedStereotypeInstance, is, null);
                }
            } else {
                is = eo;
            }
            return is;
        }
    }

    /**
     * Stores applied stereotypes directly in the element's appliedStereotype list, with no
     * intermediate instance specification.
     */
    public static class Stereotype2021 implements StereoTypeStrategy {

        private final TwcAdapter adapter;

        public Stereotype2021(TwcAdapter adapter) {
            this.adapter = adapter;
        }


        @Override
        public EObject getStereotype(EObject element, String qName) {
            if (qName == null) return null;
            EObject st = getModelStereotype(adapter, qName);
            if (st == null) return null;
            List<EObject> stereotypes = Util.getEList(element, TwcConstants.Element$appliedStereotype);
            // A missing list means nothing is applied, which is reported as null just like an
            // unknown name.
            if (stereotypes == null) return null;
            if (stereotypes.contains(st)) return st;
            return null;
        }


        @Override
        public List<EObject> getStereotypes(EObject element) {
            if (element == null) return Collections.emptyList();
            List<EObject> stereotypes = Util.getEList(element, TwcConstants.Element$appliedStereotype);
            // An empty or missing list yields the shared immutable empty list; otherwise a new
            // list is returned.
            if (stereotypes == null || stereotypes.isEmpty()) return Collections.emptyList();
            return new BasicEList(stereotypes);
        }

        @Override
        @Deprecated
        public EObject addStereotype(TwcAdapter adapter, EObject element, String qName) {
            if (!Util.isInstanceOf(element, M2Element.Element)) return null;
            EObject st = getModelStereotype(adapter, qName);
            if (st == null) return null;
            List<EObject> stereotypes = Util.getEList(element, TwcConstants.Element$appliedStereotype);
            // Returns null both for an unknown name and for a stereotype already applied, so null
            // does not mean failure here.
            if (stereotypes.contains(st)) return null;
            adapter.doAdd(element, TwcConstants.Element$appliedStereotype, st);
            return st;
        }

        @Override
        public EObject addStereotype(EObject element, String qName) {
            if (!Util.isInstanceOf(element, M2Element.Element)) return null;
            EObject st = getModelStereotype(adapter, qName);
            if (st == null) return null;
            List<EObject> stereotypes = Util.getEList(element, TwcConstants.Element$appliedStereotype);
            if (stereotypes.contains(st)) return null;
            adapter.doAdd(element, TwcConstants.Element$appliedStereotype, st);
            return st;
        }

        @Override
        @Deprecated
        public void addStereotypes(TwcAdapter adapter, EObject eo, String[] qNames) {
            for (String qName : qNames) {
                addStereotype(adapter, eo, qName);
            }
        }

        @Override
        public void addStereotypes(EObject eo, String[] qNames) {
            // There is no element type check here. Each addStereotype call returns null for
            // non-elements and unknown names, and this loop ignores that result.
            for (String qName : qNames) {
                addStereotype(eo, qName);
            }
        }
    }

    public static Logger LOGGER = Logger.getLogger(StereotypeUtil.class);

    /**
     * Qualified names that the helpers below pass to hasStereotype and addStereotype.
     */
    public static final String ATTACHED_FILE = "UML Standard Profile::MagicDraw Profile::AttachedFile";
    public static final String BINDING_CONNECTOR = "SysML::Blocks::BindingConnector";
    public static final String BLOCK = "SysML::Blocks::Block";
    public static final String CONSTRAINT_BLOCK = "SysML::ConstraintBlocks::ConstraintBlock";
    public static final String CONSTRAINT_PARAMETER = "MD Customization for SysML::additional_stereotypes::ConstraintParameter";
    public static final String CONSTRAINT_PROPERTY = "MD Customization for SysML::additional_stereotypes::deprecated elements::ConstraintProperty";
    public static final String NESTED_CONNECTOR_END = "SysML::Blocks::NestedConnectorEnd";
    public static final String PART_PROPERTY_STEREOTYPE = "MD Customization for SysML::additional_stereotypes::PartProperty";
    public static final String PROPERTY_PROPERTY_STEREOTYPE = "SysML::Blocks::ElementPropertyPath::propertyPath";
    public static final String VALUE_PROPERTY_STEREOTYPE = "MD Customization for SysML::additional_stereotypes::ValueProperty";
    public static final String  REFERENCE_PROPERTY_STEREOTYPE = "MD Customization for SysML::additional_stereotypes::ReferenceProperty";
    public static final String MBPLE_FEATURE_STEREOTYPE = "MBPLE Profile::Feature";
    public static final String EXISTENCE_VARIATION_POINT_STEREOTYPE = "MBPLE Profile::ExistenceVariationPoint";
    public static final String INVISIBLE_STEREOTYPE = "UML Standard Profile::MagicDraw Profile::InvisibleStereotype";
    public static final String FEATURE_IMPACT_STEREOTYPE = "MBPLE Profile::FeatureImpact";
    // slot defining property
    public static final String IMPACTED_VARIATION_POINTS_SLOT_DF_QNAME = "MBPLE Profile::FeatureImpact::impactedVariationPoints";
    // slot defining property
    public static final String FEATURE_IMPACTS_SLOT_DF_QNAME = "MBPLE Profile::VariationPoint::featureImpacts";

    /**
     * A single process-wide strategy that every static helper delegates to; each init call
     * replaces it for all callers.
     */
    private static StereoTypeStrategy STRATEGY;

    private StereotypeUtil(MPBaseAdapter adapter, StereoTypeStrategy stereoTypeStrategy) {
        STRATEGY = stereoTypeStrategy;
    }

    public static void init(StereoTypeStrategy strategy) {
        STRATEGY = strategy;
    }


    @Deprecated
    public static EObject addStereotype(MPBaseAdapter adapter, EObject eo, String qName) throws MPException {
        // Without init this throws NullPointerException with the given message instead of failing
        // inside the strategy.
        Objects.requireNonNull(STRATEGY, "Please init this class before call the Stereotype");
        return STRATEGY.addStereotype((TwcAdapter) adapter, eo, qName);
    }

    public static EObject addStereotype(EObject eo, String qName) throws MPException {
        Objects.requireNonNull(STRATEGY, "Please init this class before call the Stereotype");
        return STRATEGY.addStereotype(eo, qName);
    }

    @Deprecated
    public static void addStereotypes(MPBaseAdapter adapter, EObject eo, String[] qNames) throws MPException {
        Objects.requireNonNull(STRATEGY, "Please init this class before call the Stereotype");
        STRATEGY.addStereotypes((TwcAdapter) adapter, eo, qNames);
    }

    public static void addStereotypes(EObject eo, String[] qNames) throws MPException {
        Objects.requireNonNull(STRATEGY, "Please init this class before call the Stereotype");
        STRATEGY.addStereotypes(eo, qNames);
    }

    /**
     * Get the stereotypes applied to the element
     * */
    public static List<EObject> getStereotypes(EObject eo){
        // Unlike the other helpers it has no requireNonNull check, so without init it fails with a
        // plain NullPointerException.
        return STRATEGY.getStereotypes(eo);
    }


    /**
     * Returns the applied stereotype or null rather than a boolean; the is* predicates compare the
     * result with null.
     */
    public static EObject hasStereotype(EObject eObj, String qName) {
        Objects.requireNonNull(STRATEGY, "Please init this class before call the Stereotype");
        return STRATEGY.getStereotype(eObj, qName);
    }

    protected static boolean hasAttachFileStereotype(EObject eObject) {
        return hasStereotype(eObject, ATTACHED_FILE) != null;
    }

    /**
     * Only UML classes are looked up; any other element yields false without consulting the
     * strategy.
     */
    public static boolean isConstraintBlock(EObject block) {
        EObject st = Util.isInstanceOf(block, M2Element.Class) ?
                hasStereotype(block, CONSTRAINT_BLOCK) : null;
        return st != null;
    }

    public static boolean isBlock(EObject block) {
        EObject st = Util.isInstanceOf(block, M2Element.Class) ?
                hasStereotype(block, BLOCK) : null;
        return  st != null;
    }

    /**
     * There is no metaclass check, so any element carrying the stereotype counts.
     */
    public static boolean isConstraintParameter(EObject param) {
        EObject st = hasStereotype(param, CONSTRAINT_PARAMETER);
        return st != null;
    }

    public static boolean isConstraintProperty(EObject prop) {
        EObject st = Util.isInstanceOf(prop, M2Element.Property) ?
                hasStereotype(prop, CONSTRAINT_PROPERTY) : null;
        return st != null;
    }

    public static boolean isPartProperty(EObject prop) {
        // Null returns false before Util.isInstanceOf is reached.
        if (prop == null) {
            return false;
        }
        EObject st = Util.isInstanceOf(prop, M2Element.Property) ?
                hasStereotype(prop, PART_PROPERTY_STEREOTYPE) : null;
        return st != null;
    }

    public static boolean isValueProperty(EObject prop) {
        EObject st = Util.isInstanceOf(prop, M2Element.Property) ?
                hasStereotype(prop, VALUE_PROPERTY_STEREOTYPE) : null;
        return st != null;
    }
    /**
     * Goes through the deprecated path, so the passed adapter, cast to TwcAdapter, performs both
     * the lookup and the add.
     */
    public static void setBindingConnector(MPBaseAdapter adapter, org.eclipse.emf.ecore.EObject c) throws MPException {
        addStereotype(adapter, c, BINDING_CONNECTOR);
    }

    public static void setReferencePropertyStereoType(MPBaseAdapter adapter, EObject eObject) throws MPException {
        addStereotype(adapter, eObject, REFERENCE_PROPERTY_STEREOTYPE);
    }

    public static boolean isMbpleFeature(EObject prop) {
        EObject st = Util.isInstanceOf(prop, M2Element.Property) ?
                hasStereotype( prop, MBPLE_FEATURE_STEREOTYPE) : null;
        return st != null;
    }

    /**
     * Joins the qualified names with commas in the strategy's list order. For example, Block and
     * Feature applied gives SysML::Blocks::Block,MBPLE Profile::Feature. StereotypeNames reports
     * this string and splits it on commas when setting.
     */
    public static String getStereotypeNames(EObject element) {
        return getStereotypes(element).stream()
                .map(e -> (String) e.eGet(M2Element.NamedElement$qualifiedName))
                .collect(Collectors.joining(","));
    }

}
