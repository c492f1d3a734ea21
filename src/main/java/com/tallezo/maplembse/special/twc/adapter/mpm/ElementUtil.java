/*
 * Helpers for EMF model elements in a UML/SysML-style model: gathering inherited properties that
 * are not redefined, building value specifications from defaults, finding elements by qualified
 * name, applying stereotypes, comparing objects, resolving indexed instance names, walking
 * instance references up to their roots, and caching multiple-dependency objects. All writes go
 * through the MPBaseAdapter's doSet and doAdd, while reads use eGet and Util.getEList directly.
 * Stereotype data is stored in one of two ways. When TwcConstants.Element$appliedStereotype is
 * non-null, tagged values are used. When Element$appliedStereotypeInstance is non-null, a
 * stereotype instance with slots is used. getSlot and getTagValue throw NullPointerException
 * unless their matching constant is set.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.MultipleDependencies;
import com.tallezo.maplembse.common.models.twc.TwcFactory;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;
import com.tallezo.maplembse.special.twc.adapter.mpm.dependency.MPMMultipleDependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class ElementUtil {
	/**
	 * Collects the owned attributes of the block and of every transitive general, skipping any
	 * property that redefines something or whose association redefines something. Input that is
	 * not a StructuredClassifier gives an empty immutable set. The result is a HashSet, so it has
	 * no order.
	 */
	public static Set<EObject> getAllPropertiesFromBlock(EObject block) {
		if (!Util.isInstanceOf(block, M2Element.StructuredClassifier)) {
			return Collections.emptySet();
		}

		Set<EObject> result = new HashSet<>();
		Set<EObject> superclasses = getAllSuperClasses(block);
		for (EObject _class : superclasses) {
			List<EObject> listToClean = Util.getEList(_class, M2Element.StructuredClassifier$ownedAttribute);
			for (EObject property : listToClean) {
				List<EObject> elements = Util.getEList(property, M2Element.RedefinableElement$redefinedElement);
				if (!elements.isEmpty()) {
					continue;
				}

				// A property whose own redefinedElement list is empty is still dropped when its
				// association redefines another element.
				EObject association = (EObject) property.eGet(M2Element.Property$association);
				if (association != null) {
					elements = Util.getEList(association, M2Element.RedefinableElement$redefinedElement);
					if (!elements.isEmpty()) {
						continue;
					}
				}
				result.add(property);
			}
		}

		return result;
	}

	/**
	 * Depth-first walk with an explicit stack; the result includes the block itself. If A
	 * generalizes B and C, and both generalize D, then D is popped twice but stored once, because
	 * the result is a set.
	 */
	static Set<EObject> getAllSuperClasses(EObject block) {
		Set<EObject> result = new HashSet<>();
		Stack<EObject> classifiersToVisit = new Stack<>();
		classifiersToVisit.push(block);
		while (!classifiersToVisit.isEmpty()) {
			EObject c = classifiersToVisit.pop();
			result.add(c);

			for (EObject general : Util.getEList(c, M2Element.Classifier$general)) {
				classifiersToVisit.push(general);
			}
		}

		return result;
	}

	/**
	 * With no adapter, returns a new value with nothing set: an ElementValue for attachments,
	 * otherwise Util.instantiateLiteral. With an adapter, non-attachments go to
	 * instantiateLiteralWithDefaultValue. Attachments get a new ElementValue only when the
	 * property's default is an ElementValue that points at a Comment; otherwise null is returned.
	 */
	public static EObject createValueSpecification(EObject property, MPBaseAdapter adapter) throws MPInvalidException {
		if (adapter == null) {
			if (isAttachment(property))
				return Util.instantiateEClass(TwcConstants.ElementValue);
			return Util.instantiateLiteral(property);
		}

		if (!isAttachment(property)) {
			return Util.instantiateLiteralWithDefaultValue(property, adapter);
		}

		EObject valueSpecification = Util.instantiateEClass(TwcConstants.ElementValue);
		EObject defaultValue = (EObject)property.eGet(M2Element.Property$defaultValue);

		// isAttachment can be true because of the property's type alone, so a missing default is
		// possible here and yields null.
		if (defaultValue == null || !Util.isInstanceOf(defaultValue, TwcConstants.ElementValue)) {
			return null;
		}

		if (!Util.isInstanceOf(defaultValue.eGet(TwcConstants.ElementValue$element), M2Element.Comment)) {
			return null;
		}

		// The new value points at the same Comment as the default; the default value object itself
		// is not reused.
		adapter.doSet(valueSpecification, TwcConstants.ElementValue$element, defaultValue.eGet(TwcConstants.ElementValue$element), null);

		return valueSpecification;
	}

	/**
	 * True when the property's type has the metamodel Element's qualified name, or when its
	 * default value is an ElementValue.
	 */
	public static boolean isAttachment(EObject property) {
		Object type = property.eGet(M2Element.TypedElement$type);
		EObject defaultValue = (EObject)property.eGet(M2Element.Property$defaultValue);

		return (type instanceof EObject &&
				((EObject)type).eGet(M2Element.NamedElement$qualifiedName).equals("UML Standard Profile::UML2 Metamodel::Element"))
				|| Util.isInstanceOf(defaultValue, TwcConstants.ElementValue);
	}

	/**
	 * Scans every contained object in document order and returns the first NamedElement whose
	 * qualified name equals qname. A null qname fails the instanceof test and gives null. Cost
	 * grows with the size of the model.
	 */
	public static EObject getEObjectByQualifiedName(String qname, EObject model) {
		if (!(qname instanceof String) || !Util.isInstanceOf(model, M2Element.Model))
			return null;
		TreeIterator iterator = model.eAllContents();
		while(iterator.hasNext()) {
			EObject obj = (EObject) iterator.next();
			if (!Util.isInstanceOf(obj, M2Element.NamedElement))
				continue;
			if (qname.equals(obj.eGet(M2Element.NamedElement$qualifiedName)))
				return obj;
		}
		return null;
	}

	/**
	 * Reuses the element's existing stereotype instance or creates one. For a new instance, the
	 * stereotype is added before the instance is attached to e, and the instance is returned
	 * either way.
	 */
	public static EObject setStereotype(MPBaseAdapter adapter, EObject e, String qName) throws MPException {
		EObject is = (EObject) e.eGet(TwcConstants.Element$appliedStereotypeInstance);
		if (is == null) {
			is = Util.instantiateEClass(TwcConstants.InstanceSpecification);
			StereotypeUtil.addStereotype(adapter, is, qName);
			adapter.doSet(e, TwcConstants.Element$appliedStereotypeInstance, is, null);
		} else {
			StereotypeUtil.addStereotype(adapter, is, qName);
		}
		return is;
	}

	/**
	 * In the tagged-value form, this finds the propertyPath property among the stereotype's
	 * properties and creates a new ElementTaggedValue owned by end on every call. In the slot
	 * form, it reuses the propertyPath slot and appends value wrapped in an ElementValue. When
	 * neither constant is set, nothing happens.
	 */
	public static void setNestedConnectorEndStereotype(MPBaseAdapter adapter, EObject end, EObject value) throws MPException {
		if (TwcConstants.Element$appliedStereotype != null) {
			StereotypeUtil.addStereotype(adapter, end, "SysML::Blocks::NestedConnectorEnd");
			EObject st = StereotypeUtil.hasStereotype(end, "SysML::Blocks::NestedConnectorEnd");
			EObject elementtaggedvalue = Util.instantiateEClass(TwcConstants.ElementTaggedValue);
			Optional<EObject> definingFeature = getAllPropertiesFromBlock(st).stream().filter(
					p->"SysML::Blocks::ElementPropertyPath::propertyPath".equals(p.eGet(M2Element.NamedElement$qualifiedName)))
					.findFirst();
			// The assert is checked only with assertions enabled. Otherwise get() throws
			// NoSuchElementException when the property is absent.
			assert definingFeature.isPresent();

			adapter.doSet(elementtaggedvalue, TwcConstants.TaggedValue$tagDefinition, definingFeature.get(), null);
			adapter.doSet(elementtaggedvalue, TwcConstants.TaggedValue$taggedValueOwner, end, null);
			adapter.doAdd(elementtaggedvalue, TwcConstants.ElementTaggedValue$value, value);
		}
        else if (TwcConstants.Element$appliedStereotypeInstance != null) {
			EObject is = setStereotype(adapter, end, "SysML::Blocks::NestedConnectorEnd");
			EObject slot = addSlot(adapter, is, end, "SysML::Blocks::ElementPropertyPath::propertyPath");

			EObject specification = Util.instantiateEClass(TwcConstants.ElementValue);
			adapter.doSet(specification, TwcConstants.ElementValue$element, value, null);
			adapter.doAdd(slot, TwcConstants.Slot$value, specification);
		}
	}

	/**
	 * Returns the existing slot whose defining feature has qName. Otherwise it resolves the
	 * property through the adapter's resource, which must be a TwcResource, and appends a new
	 * slot. It returns null when the property cannot be resolved.
	 */
	public static EObject addSlot(MPBaseAdapter adapter, EObject is, EObject e, String qName) {
		Objects.requireNonNull(is);
		EObject s = getSlot(is, qName);
		if (s != null) {
			return s;
		}

		TwcResource resourceWrapper = (TwcResource)adapter.getResource();
		EObject p = resourceWrapper.getProperty(qName);
		if (p == null) {
			return null;
		}
		if (qName == null) return null;

		s = Util.instantiateEClass(TwcConstants.Slot);
		adapter.doSet(s, TwcConstants.Slot$definingFeature, p, null);
		adapter.doAdd(is, TwcConstants.InstanceSpecification$slot, s);
		return s;
	}

	/**
	 * Creates a stereotype instance on owner if none exists, without adding any classifier, unlike
	 * setStereotype. It then returns the slot whose defining feature equals property, or appends a
	 * new one.
	 */
	public static EObject addSlot(MPBaseAdapter adapter, EObject owner, EObject property) {
		Objects.requireNonNull(property);

		EObject is = (EObject) owner.eGet(TwcConstants.Element$appliedStereotypeInstance);
		if (is == null) {
			is = Util.instantiateEClass(TwcConstants.InstanceSpecification);
			adapter.doSet(owner, TwcConstants.Element$appliedStereotypeInstance, is, null);
		}

		EObject s = getSlot(is, property);
		if (s != null) {
			return s;
		}

		s = Util.instantiateEClass(TwcConstants.Slot);
		adapter.doSet(s, TwcConstants.Slot$definingFeature, property, null);
		adapter.doAdd(is, TwcConstants.InstanceSpecification$slot, s);
		return s;
	}

	/**
	 * Returns the first slot whose defining feature's qualified name equals qName. Slots with no
	 * defining feature are skipped, and a blank or null name gives null.
	 */
	public static EObject getSlot(EObject is, String qName) {
		Objects.requireNonNull(TwcConstants.Element$appliedStereotypeInstance);
		if (qName == null || qName.trim().isEmpty()) return null;

		List<EObject> slots = Util.getEList(is, TwcConstants.InstanceSpecification$slot);
		for (EObject s : slots) {
			EObject sf = (EObject) s.eGet(TwcConstants.Slot$definingFeature);
			if (sf == null) {
				continue;
			}

			if (qName.equals(sf.eGet(M2Element.NamedElement$qualifiedName))) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Same search as the name-based overload, but it matches the defining feature with equals.
	 */
	public static EObject getSlot(EObject is, EObject property) {
		Objects.requireNonNull(TwcConstants.Element$appliedStereotypeInstance);
		Objects.requireNonNull(property);

		List<EObject> slots = Util.getEList(is, TwcConstants.InstanceSpecification$slot);
		for (EObject s : slots) {
			EObject sf = (EObject) s.eGet(TwcConstants.Slot$definingFeature);
			if (sf == null) {
				continue;
			}

			if (property.equals(sf)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns the first tagged value whose tag definition's qualified name equals propertyQName,
	 * or null. A null propertyQName never matches.
	 */
	public static EObject getTagValue(EObject element, String propertyQName) {
		Objects.requireNonNull(TwcConstants.Element$appliedStereotype);
		List<EObject> tags = Util.getEList(element, TwcConstants.Element$taggedValue);
		if (tags.isEmpty()) {
			return null;
		}

		return tags.stream().filter(
				t -> {
					EObject tdf = (EObject)t.eGet(TwcConstants.TaggedValue$tagDefinition);
					if (tdf == null) {
						return false;
					}
					return tdf.eGet(M2Element.NamedElement$qualifiedName).equals(propertyQName);
				}
		).findFirst().orElse(null);
	}

	/**
	 * Same search as the name-based overload, but it compares the tag definition object itself.
	 */
	public static EObject getTagValue(EObject element, EObject property) {
		Objects.requireNonNull(TwcConstants.Element$appliedStereotype);
		List<EObject> tags = Util.getEList(element, TwcConstants.Element$taggedValue);
		if (tags.isEmpty()) {
			return null;
		}

		return tags.stream().filter(
				t -> {
					EObject tdf = (EObject)t.eGet(TwcConstants.TaggedValue$tagDefinition);
					if (tdf == null) {
						return false;
					}
					return tdf.equals(property);
				}
		).findFirst().orElse(null);
	}

	/**
	 * Reuses the element's tagged value for property, so repeated calls gather their values into
	 * one ElementTaggedValue. A new one is linked to element through taggedValueOwner only when
	 * none exists.
	 */
	public static void addTagValue(MPBaseAdapter adapter, EObject element, EObject property, Object value) {
		EObject tag = getTagValue(element, property);
		if (tag == null) {
			tag = Util.instantiateEClass(TwcConstants.ElementTaggedValue);
			adapter.doSet(tag, TwcConstants.TaggedValue$tagDefinition, property, null);
			adapter.doSet(tag, TwcConstants.TaggedValue$taggedValueOwner, element, null);
		}
		// An existing tagged value of another kind is caught here only when assertions are
		// enabled.
		assert Util.isInstanceOf(tag, TwcConstants.ElementTaggedValue);
		adapter.doAdd(tag, TwcConstants.ElementTaggedValue$value, value);
	}

	public static void addSlotElementValue(MPBaseAdapter adapter, EObject slot, EObject value) {
		EObject elementValue = Util.instantiateEClass(TwcConstants.ElementValue);
		adapter.doSet(elementValue, TwcConstants.ElementValue$element, value, null);
		// Index -1 is passed to doAdd together with the ElementValue wrapper for value.
		adapter.doAdd(slot, TwcConstants.Slot$value, elementValue, -1);
	}

	/**
	 * Checks identity first. Two NamedElements count as equal when their qualified names are
	 * equal, so two distinct objects both named "P::A" return true. Other distinct EObjects are
	 * never equal, and all remaining values go to Objects.deepEquals, which compares arrays
	 * element by element.
	 */
	public static boolean objectEqualCheck(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}

		if (obj1 instanceof EObject && obj2 instanceof EObject) {
			EObject eo1 = (EObject) obj1;
            EObject eo2 = (EObject) obj2;

			if (Util.isInstanceOf(eo1, M2Element.NamedElement) && Util.isInstanceOf(eo2, M2Element.NamedElement)) {
				Object eo1Name = eo1.eGet(M2Element.NamedElement$qualifiedName);
				Object eo2Name = eo2.eGet(M2Element.NamedElement$qualifiedName);
				return Objects.equals(eo1Name, eo2Name);
			}

			return false;
		}

		return Objects.deepEquals(obj1, obj2);
	}

	// Matches names with a 1-based index suffix, e.g. "name[2]"
	private static final Pattern instanceNamePattern = Pattern.compile("([a-zA-Z0-9. ]+)\\[([0-9]+)\\]");
	/**
	 * Splits a name like "Wheel[2]" into base name "Wheel" and zero-based index 1; a name without
	 * a suffix uses index 0. The method keeps each part or MBPLE slot of context and takes that
	 * slot's value at the index. It keeps only InstanceValues, turns them into non-null instances
	 * that are not enumeration literals, keys them by first classifier name, and returns the
	 * instance under the base name.
	 */
	public static EObject findInstanceSpecification(EObject context, String name) {
		Matcher matcher = instanceNamePattern.matcher(name);

		boolean hasIndex = matcher.find();
		// "Wheel[0]" gives index -1, so every get fails and every slot yields null.
		int index = hasIndex ? Integer.valueOf(matcher.group(2)) - 1 : 0;
		String baseName = hasIndex ? matcher.group(1) : name;

		Map<Object, Object> map = Util.getEList(context, TwcConstants.InstanceSpecification$slot).stream().filter(
				s ->
						StereotypeUtil.isPartProperty( (EObject)s.eGet(TwcConstants.Slot$definingFeature) ) ||
								StereotypeUtil.isMbpleFeature( (EObject)s.eGet(TwcConstants.Slot$definingFeature) )
		).map(
				s -> {
					try {
						return Util.getEList(s, TwcConstants.Slot$value).get(index);
					}catch (Exception e) {
						return null;
					}
				}
		).filter(
				v -> Util.isInstanceOf(v, TwcConstants.InstanceValue)
		).map(
				v -> (EObject) v.eGet(TwcConstants.InstanceValue$instance)
		).filter(
				Objects::nonNull
		).filter(
				in -> !Util.isInstanceOf(in, M2Element.EnumerationLiteral)
		).collect(Collectors.toMap(firstClassifierName, Function.identity()));

		return (EObject) map.get(baseName);
	}

	/**
	 * Key function for the map: the name of the instance's first classifier, or null when it has
	 * none.
	 */
	private static final Function<EObject, String> firstClassifierName = new Function<EObject, String>() {
		@Override
		public String apply(EObject instance) {
			List<EObject> classifiers = Util.getEList(instance, TwcConstants.InstanceSpecification$classifier);
			if (classifiers.isEmpty()) return null;
			return (String) classifiers.get(0).eGet(M2Element.NamedElement$name);
		}
	};

	/**
	 * Walks upward from instance. For each InstanceValue that refers to the current instance and
	 * sits in a slot, it pushes that slot's owning instance. The visited list stops repeat visits.
	 * Only instances with no referring InstanceValue at all are kept, so a referrer outside any
	 * slot still excludes the instance. Example: an engine held in a slot of an unreferenced car
	 * gives [car].
	 */
	public static List<EObject> getTopLevelInstances(EObject instance) {
		Stack<EObject> needToVisit = new Stack<>();
		needToVisit.push(instance);
		List<EObject> visited = new ArrayList<>();

		EObject current;
		while(!needToVisit.isEmpty()) {
			current = needToVisit.pop();
			if (visited.contains(current))
				continue;

			for(EObject v : Util.getEList(current, TwcConstants.InstanceSpecification$_instanceValueOfInstance)){
				EObject owningSlot = (EObject)v.eGet(TwcConstants.ValueSpecification$owningSlot);
				if (owningSlot == null) {
					continue;
				}
				needToVisit.push((EObject)owningSlot.eGet(TwcConstants.Slot$owningInstance));
			}
			visited.add(current);
		}

		visited = visited.stream().filter(in -> Util.getEList(in, TwcConstants.InstanceSpecification$_instanceValueOfInstance).isEmpty())
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		return visited;
	}

	/**
	 * Returns the cached MultipleDependencies for this package, client and supplier, or creates
	 * one through TwcFactory, sets its fields, and stores it in the caller's map.
	 */
	public static MultipleDependencies lookupDepOrCreate(Map<MPMMultipleDependencies.MultipleDependencyInternal, MultipleDependencies> multipleDependencies, EObject client, EObject supplier, EObject _package) {
		MPMMultipleDependencies.MultipleDependencyInternal key = new MPMMultipleDependencies.MultipleDependencyInternal(_package, client, supplier);

		if (!multipleDependencies.isEmpty()){
			MultipleDependencies mdp = multipleDependencies.get(key);
			if (mdp != null) return mdp;
		}

		MultipleDependencies createMultipleDependencies = (TwcFactory.eINSTANCE).createMultipleDependencies();
		createMultipleDependencies.setClient(client);
		createMultipleDependencies.setSupplier(supplier);
		createMultipleDependencies.setOwner(_package);
		multipleDependencies.put(key, createMultipleDependencies);
		return createMultipleDependencies;
	}
}
