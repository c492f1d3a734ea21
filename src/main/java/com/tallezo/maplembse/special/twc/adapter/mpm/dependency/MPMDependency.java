/*
 * Keeps SysML requirement properties in step with UML Dependency edits. An add to a dependency's
 * client or supplier list is intercepted first. If the opposite end already holds exactly one
 * element, the dependency's SysML stereotype is compared with the stereotypes applied to the ends.
 * A matching requirement property (SatisfiedBy, VerifiedBy, RefinedBy, Derived/DerivedFrom,
 * TracedTo) then gets a value naming the other end. The real add follows, and notification
 * modifiers are registered on the dependency and its container. Requirement properties are found
 * by qualified name, trying the AbstractRequirement name before the Requirement one.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm.dependency;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;
import com.tallezo.maplembse.special.twc.adapter.mpm.ElementUtil;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Shared base for the client and supplier modifiers: each subclass picks its feature through
 * getModificationCriteria and supplies add, while remove and the slot logic live here.
 */
public abstract class MPMDependency extends MPAbstractModifier {

	/* Dependency stereotypes */
	public final static String deriveReqt = "SysML::Requirements::DeriveReqt";
	/**
	 * Qualified stereotype names that checkSlotAndCreate looks for on the dependency itself
	 * through StereotypeUtil.hasStereotype.
	 */
	public final static String satisfy = "SysML::Requirements::Satisfy";
	public final static String verify = "SysML::Requirements::Verify";
	public final static String refine = "SysML::Requirements::Refine";
	public final static String trace = "SysML::Requirements::Trace";

	/* AbstractRequirement properties */
	private final static String satisfyBy19 = "SysML::Requirements::AbstractRequirement::SatisfiedBy";
	/**
	 * Tried first by getStereotypeProperty; each one has a Requirement-qualified counterpart below
	 * that is used only when this name resolves to null.
	 */
	private final static String verifiedBy19 = "SysML::Requirements::AbstractRequirement::VerifiedBy";
	private final static String refinedBy19 = "SysML::Requirements::AbstractRequirement::RefinedBy";
	private final static String derived19 = "SysML::Requirements::AbstractRequirement::Derived";
	private final static String derivedFrom19 = "SysML::Requirements::AbstractRequirement::DerivedFrom";
	private final static String tracedTo19 = "SysML::Requirements::AbstractRequirement::TracedTo";

	/* Requirement properties */
	private final static String satisfyBy185 = "SysML::Requirements::Requirement::SatisfiedBy";
	private final static String verifiedBy185 = "SysML::Requirements::Requirement::VerifiedBy";
	private final static String refinedBy185 = "SysML::Requirements::Requirement::RefinedBy";
	private final static String derived185 = "SysML::Requirements::Requirement::Derived";
	private final static String derivedFrom185 = "SysML::Requirements::Requirement::DerivedFrom";
	private final static String tracedTo185 = "SysML::Requirements::Requirement::TracedTo";

	// Abstract
	protected MPMDependency(MPBaseAdapter adapter) throws MPException {
		super(adapter);
	}

	/**
	 * Returns the stored feature value as it is, with no derivation.
	 */
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		return eobj.eGet(feature);
	}

	/**
	 * Each flag needs two things: the dependency carries the stereotype, and the relevant end has
	 * a stereotype that owns the target property. Because && short-circuits, a property lookup
	 * (which can throw MPIllegalStateException) runs only for stereotypes the dependency actually
	 * has. Only the first true flag in the order satisfy, verify, refine, deriveReqt, trace acts,
	 * so a dependency with several stereotypes gets one kind of value.
	 */
	protected void checkSlotAndCreate(EObject supplier, EObject dep, EObject client) throws MPException {

		boolean isSatisfy = StereotypeUtil.hasStereotype(dep, satisfy) != null
				&& hasRightStereotype(supplier, getSatisfyByDefiningFeature(adapter));
		boolean isVerify = StereotypeUtil.hasStereotype(dep, verify) != null
				&& hasRightStereotype(supplier, getVerifiedByDefiningFeature(adapter));
		boolean isRefine = StereotypeUtil.hasStereotype(dep, refine) != null
				&& hasRightStereotype(supplier, getRefinedByDefiningFeature(adapter));
		// DeriveReqt needs both ends qualified: Derived on the supplier and DerivedFrom on the
		// client.
		boolean isDeriveReqt = StereotypeUtil.hasStereotype(dep, deriveReqt) != null
				&& hasRightStereotype(supplier, getDerivedDefiningFeature(adapter))
				&& hasRightStereotype(client, getDerivedFromDefiningFeature(adapter));

		// Trace runs the other way from satisfy/verify/refine: the value goes on the client and
		// points at the supplier.
		boolean isTracedTo = StereotypeUtil.hasStereotype(dep, trace) != null
				&& hasRightStereotype(client, getTracedToDefiningFeature(adapter));

		if (isSatisfy) {
			createSlotAndAdd(supplier, getSatisfyByDefiningFeature(adapter), client);
		} else if (isVerify) {
			createSlotAndAdd(supplier, getVerifiedByDefiningFeature(adapter), client);
		} else if (isRefine) {
			createSlotAndAdd(supplier, getRefinedByDefiningFeature(adapter), client);
		} else if (isDeriveReqt) {
			createSlotAndAdd(supplier, getDerivedDefiningFeature(adapter), client);
			// DeriveReqt writes both directions, so supplier and client each reference the other.
			createSlotAndAdd(client, getDerivedFromDefiningFeature(adapter), supplier);
		} else if (isTracedTo) {
			createSlotAndAdd(client, getTracedToDefiningFeature(adapter), supplier);
		}

	}

	/**
	 * Returns true as soon as any stereotype applied to eo lists a property equal to the target
	 * under ElementUtil.objectEqualCheck; with no applied stereotypes the result is false.
	 */
	private boolean hasRightStereotype(EObject eo, EObject property) {
		List<EObject> sts = StereotypeUtil.getStereotypes(eo);
		for (EObject st : sts) {
			Set<EObject> properties = ElementUtil.getAllPropertiesFromBlock(st);
			for (EObject p : properties) {
				if (ElementUtil.objectEqualCheck(p, property)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Get the defining feature of the SatisfiedBy requirement property.
	 *
	 * @param adapter the adapter which associate with current model
	 * @return the value of the defining feature
	 */

	public static EObject getSatisfyByDefiningFeature(MPBaseAdapter adapter) throws MPException {
		assert adapter != null;

		// For example, if the resource has no AbstractRequirement::SatisfiedBy property but does
		// have Requirement::SatisfiedBy, the latter is returned.
		return getStereotypeProperty(adapter, satisfyBy19, satisfyBy185);

	}

	/**
	 * Get the defining feature of the VerifiedBy requirement property.
	 *
	 * @param adapter the adapter which associate with current model
	 * @return the value of the defining feature
	 */

	public static EObject getVerifiedByDefiningFeature(MPBaseAdapter adapter) throws MPException {
		assert adapter != null;

		return getStereotypeProperty(adapter, verifiedBy19, verifiedBy185);

	}

	/**
	 * Get the defining feature of the RefinedBy requirement property.
	 *
	 * @param adapter the adapter which associate with current model
	 * @return the value of the defining feature
	 */

	public static EObject getRefinedByDefiningFeature(MPBaseAdapter adapter) throws MPException {
		assert adapter != null;

		return getStereotypeProperty(adapter, refinedBy19, refinedBy185);

	}
	/**
	 * Get the defining feature of the Derived requirement property.
	 *
	 * @param adapter the adapter which associate with current model
	 * @return the value of the defining feature
	 * @throws MPException
	 */

	public static EObject getDerivedDefiningFeature(MPBaseAdapter adapter) throws MPException {
		assert adapter != null;

		return getStereotypeProperty(adapter, derived19, derived185);

	}
	/**
	 * Get the defining feature of the DerivedFrom requirement property.
	 *
	 * @param adapter the adapter which associate with current model
	 * @return the value of the defining feature
	 * @throws MPException
	 */

	public static EObject getDerivedFromDefiningFeature(MPBaseAdapter adapter) throws MPException {
		assert adapter != null;

		return getStereotypeProperty(adapter, derivedFrom19, derivedFrom185);

	}
	/**
	 * Get the defining feature of the TracedTo requirement property.
	 *
	 * @param adapter the adapter which associate with current model
	 * @return the value of the defining feature
	 * @throws MPException
	 */

	public static EObject getTracedToDefiningFeature(MPBaseAdapter adapter) throws MPException {
		assert adapter != null;

		return getStereotypeProperty(adapter, tracedTo19, tracedTo185);

	}

	/**
	 * The adapter's resource must be a TwcResource or the cast fails. If neither name resolves,
	 * MPIllegalStateException is thrown rather than null being returned, so callers never get a
	 * null feature.
	 */
	private static EObject getStereotypeProperty(MPBaseAdapter adapter, String qName, String qName2)
			throws MPException {
		TwcResource twcResource = ((TwcResource) adapter.getResource());
		// AbstractRequirement property
		EObject eObject = twcResource.getProperty(qName);
		// fall back to the Requirement property
		if (eObject == null) {
			eObject = twcResource.getProperty(qName2);
		}
		if (eObject == null) {
			throw new MPIllegalStateException(
					"unable to find the property for stereotype check model is correct and have SysML::Requirements:: Package");
		}
		return eObject;
	}

	/**
	 * The value is stored in whichever form TwcConstants shows is present. Stereotype instances
	 * with slots take precedence over tag values, and if neither constant is set nothing is
	 * written.
	 */
	protected void createSlotAndAdd(EObject eo, EObject definingFeature, EObject element) {
		if (TwcConstants.Element$appliedStereotypeInstance != null) {
			EObject slot = ElementUtil.addSlot(adapter, eo, definingFeature);
			ElementUtil.addSlotElementValue(adapter, slot, element);
		} else if (TwcConstants.Element$appliedStereotype != null) {
			ElementUtil.addTagValue(adapter, eo, definingFeature, element);
		}
	}

	/**
	 * Removal writes no requirement properties. It performs the remove and registers the client,
	 * supplier and package-level notification modifiers so derived views refresh.
	 */
	@Override
	public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {

		doRemove(eObj, feature, value);
		addNotificationModifier(eObj, MPMDependencyClientSupplier.ClientNM.getInstance(adapter));
		addNotificationModifier(eObj, MPMDependencyClientSupplier.SupplierNM.getInstance(adapter));
		addNotificationModifier(eObj.eContainer(),
				MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));
	}

	/**
	 * Handles adds to a dependency's client list.
	 */
	public static class MPMDependencyClient extends MPMDependency {

		public MPMDependencyClient(MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return M2Element.Dependency$client;
		}

		@Override
		public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {

			List<EObject> suppliers = Util.getEList(eObj, M2Element.Dependency$supplier);
			// With zero or several suppliers no property value is written, but the client is still
			// added below.
			if (suppliers != null && suppliers.size() == 1) {
				EObject supplier = suppliers.get(0);
				EObject client = (EObject) value;
				// The value being added becomes the client, and the one existing supplier is the
				// other end.
				checkSlotAndCreate(supplier, eObj, client);
			}

			// Property values are written before the list change itself.
			doAdd(eObj, feature, value, index);

			addNotificationModifier(eObj, MPMDependencyClientSupplier.ClientNM.getInstance(adapter));
			addNotificationModifier(eObj.eContainer(),
					MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));

		}
	}

	/**
	 * Mirror of MPMDependencyClient for adds to the supplier list, pairing the new supplier with
	 * the one existing client.
	 */
	public static class MPMDependencySupplier extends MPMDependency {

		public MPMDependencySupplier(MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return M2Element.Dependency$supplier;
		}

		@Override
		public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {

			List<EObject> clients = Util.getEList(eObj, M2Element.Dependency$client);
			// unless exactly one client is set, no slot is created here.
			if (clients != null && clients.size() == 1) {
				EObject client = clients.get(0);
				EObject supplier = (EObject) value;
				// The added value is the supplier, so the argument order matches
				// checkSlotAndCreate(supplier, dep, client).
				checkSlotAndCreate(supplier, eObj, client);
			}

			doAdd(eObj, feature, value, index);

			addNotificationModifier(eObj, MPMDependencyClientSupplier.SupplierNM.getInstance(adapter));
			addNotificationModifier(eObj.eContainer(),
					MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));

		}
	}

}
