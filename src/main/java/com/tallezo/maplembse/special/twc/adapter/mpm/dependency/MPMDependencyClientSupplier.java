/*
 * Exposes a UML Dependency's client and supplier as single-valued TWC features and keeps derived
 * data current when those lists or package membership change. Client and Supplier read the first
 * list element and replace the whole list on set. ClientNM, SupplierNM,
 * PackagedElementDependencyNM and PackageOwningElement react to notifications, forward derived
 * notifications, and call dependencyNotification. That call rebuilds the MultipleDependencies
 * record for dependencies in the same package with the same client and supplier. The static
 * depPackageMap links a dependency to its last known package, so removals can still find the
 * package after the dependency is detached.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm.dependency;

import com.tallezo.maplembse.common.models.twc.MultipleDependencies;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.mpm.ElementUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMDependencyClientSupplier {
	public static Logger LOGGER = Logger.getLogger(MPMDependencyClientSupplier.class);

	/**
	 * Remembers the package each dependency belonged to, so a later notification can still reach
	 * the package after eContainer() has become null. The last package recorded for a dependency
	 * is kept, until the dependency is no longer referenced elsewhere. The map is static, so all
	 * adapters share it.
	 */
	private static Map<EObject, EObject> depPackageMap = new WeakHashMap<>();

	private MPMDependencyClientSupplier() {

	}

	/**
	 * Returns the first element of the dependency's list, or null if it is empty; for a client
	 * list [A, B] the result is A. Non-Dependency objects raise MPInvalidException.
	 */
	private static EObject getValue(EObject eobj, EStructuralFeature mainFeature, EStructuralFeature feature)
			throws MPException {

		if (!Util.isInstanceOf(eobj, M2Element.Dependency)) {
			throw new MPInvalidException("Invalid for " + mainFeature + " " + eobj);
		}
		List<EObject> values = Util.getEList(eobj, feature);
		if (values.isEmpty()) {
			return null;
		}
		return values.get(0);

	}

	/**
	 * Replace semantics: each existing entry is removed through the adapter, then the single new
	 * value is added. A null value is rejected, so the feature cannot be cleared this way.
	 */
	private static void setValue(MPBaseAdapter adapter, EObject eObj, EStructuralFeature mainFeature,
                                 EStructuralFeature feature, Object value) throws MPException {
		if (!Util.isInstanceOf(eObj, M2Element.Dependency)) {
			throw new MPInvalidException("Invalid for " + mainFeature + " " + eObj);
		}

		if (value == null) {
			throw new MPInvalidException("Invalid for " + mainFeature + " " + value);
		}

		List<EObject> values = Util.getEList(eObj, feature);
		if (!values.isEmpty()) {
			// Iterates over a copy because doRemove shrinks the live list during the loop.
			for (EObject eObject : new ArrayList<>(values)) {
				adapter.doRemove(eObj, feature, eObject);
			}
		}
		adapter.doAdd(eObj, feature, value);

	}

	/**
	 * Modifier for the TWC single-valued client view of a Dependency.
	 */
	public static class Client extends MPAbstractModifier {

		public Client(MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return TwcPackage.eINSTANCE.getTwcClass_Client();
		}

		@Override
		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return getValue(eobj, feature, M2Element.Dependency$client);
		}

		@Override
		public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
			setValue(adapter, eObj, feature, M2Element.Dependency$client, value);

			// Registers the same notification modifiers as a direct client-list add, so derived
			// features refresh either way.
			addNotificationModifier(eObj, MPMDependencyClientSupplier.ClientNM.getInstance(adapter));
			addNotificationModifier(eObj.eContainer(),
					MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));

		}

	}

	/**
	 * Modifier for the TWC single-valued supplier view of a Dependency.
	 */
	public static class Supplier extends MPAbstractModifier {

		public Supplier(MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return TwcPackage.eINSTANCE.getTwcClass_Supplier();
		}

		@Override
		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return getValue(eobj, feature, M2Element.Dependency$supplier);
		}

		@Override
		public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
			setValue(adapter, eObj, feature, M2Element.Dependency$supplier, value);
			addNotificationModifier(eObj, MPMDependencyClientSupplier.SupplierNM.getInstance(adapter));
			addNotificationModifier(eObj.eContainer(),
					MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));

		}

	}

	/**
	 * Lazily created singleton: the adapter passed on the first getInstance call is the one kept,
	 * and later arguments are not used.
	 */
	public static class ClientNM extends UtilDependencyNM {

		private static ClientNM clientNM;

		public static ClientNM getInstance(MPBaseAdapter adapter) {
			if (clientNM == null) {
				clientNM = new ClientNM(adapter);
			}
			return clientNM;
		}

		private ClientNM(MPBaseAdapter adapter) {
			super(M2Element.Dependency$client, adapter);
		}

		@Override
		protected void changed(Object obj, Notification msg, boolean isAdded) {

			// The notifier is the dependency whose client list changed; obj is the client added or
			// removed.
			EObject dependency = (EObject) msg.getNotifier();

			EObject client = (EObject) obj;

			if (dependency == null || client == null) {
				return;
			}

			// Re-emits the change as a TWC client change on the same dependency.
			send(dependency, TwcPackage.eINSTANCE.getTwcClass_Client(), client, isAdded);

			dependencyNotification(dependency, client, UtilParameterType.client, isAdded);
		}

	}

	/**
	 * Common base for the notification modifiers. It holds the adapter used to read the filter
	 * parameter while regrouping.
	 */
	private abstract static class UtilDependencyNM extends MPAbstractNotificationModifier {

		protected final MPBaseAdapter adapter;

		private UtilDependencyNM(EStructuralFeature actualFeature, MPBaseAdapter adapter) {
			super(actualFeature);
			this.adapter = adapter;
		}

		/**
		 * Records which feature triggered the notification, which decides how client, supplier and
		 * package are resolved.
		 */
		protected enum UtilParameterType {
			client, supplier, _package
		}

		/**
		 * Updates the MultipleDependencies of the dependency's package. If the client
		 * or supplier is not available from the dependency, the passed element is used
		 * instead; if the dependency has no container, the package recorded in the map
		 * is used.
		 *
		 * @param dep    dependency being processed
		 * @param param  the element passed by the feature
		 * @param utype  where the feature comes from and what's the message we
		 *               processing
		 * @param isAdded true if the element was added, false if it was removed
		 */
		protected void dependencyNotification(final EObject dep, final EObject param, UtilParameterType utype,
				boolean isAdded) {

			EObject client;
			EObject supplier;
			// param as the package
			EObject _package;

			List<EObject> clients = Util.getEList(dep, M2Element.Dependency$client);
			List<EObject> suppliers = Util.getEList(dep, M2Element.Dependency$supplier);
			client = null;
			supplier = null;
			_package = null;

			// A supplier change waits for a client. If the supplier list is already empty, as
			// after a removal, the removed supplier passed in is used.
			if (utype.equals(UtilParameterType.supplier)) {
				if (clients.isEmpty()) {
					// user do not set the client, so that we need to wait.
					return;
				} else {
					client = clients.get(0);
					/*
					 * while user delete supplier, the supplier list is already empty.
					 */
					supplier = suppliers.isEmpty() ? param : suppliers.get(0);
					/*
					 * if the eContainer is gone, use the recorded package.
					 */
					_package = dep.eContainer() != null ? dep.eContainer() : depPackageMap.get(dep);
				}
			} else if (utype.equals(UtilParameterType.client)) {
				// A client change waits for a supplier, and falls back to the passed element when
				// the client list is empty.
				if (suppliers.isEmpty()) {
					// user do not set the supplier, so that we need to wait.
					return;
				} else {
					// normal processing
					client = clients.isEmpty() ? param : clients.get(0);
					if (client == null) {
						return;
					}
					supplier = suppliers.get(0);
					_package = dep.eContainer() != null ? dep.eContainer() : depPackageMap.get(dep);
				}
			} else if (utype.equals(UtilParameterType._package)) {
				// A package-level change needs both ends already set, and the passed element is
				// the package.
				if (clients.isEmpty() || suppliers.isEmpty()) {
					return;
				}
				client = clients.get(0);
				supplier = suppliers.get(0);
				_package = param;
			}

			/*
			 * When the dependency has been removed simultaneously, the client, supplier or
			 * package may be null.
			 */
			if (_package == null || client == null || supplier == null) {
				LOGGER.error("Package is equal to " + _package);
				LOGGER.error("client is equal to " + client);
				LOGGER.error("supplier is equal to " + supplier);
				return;
			}

			// Only additions update the map. A removal keeps the earlier entry, so later
			// notifications for a detached dependency can still find the package.
			if (isAdded) {
				// noted: put a record when isAdded is true.
				depPackageMap.put(dep, _package);
			}

			// Rebuilds the group for this package, client and supplier. When isAdded is false, the
			// dependency being processed is left out of the result.
			MultipleDependencies multipleDependencies = getMultipleDependencies(adapter, _package, dep, client,
					supplier, isAdded);

			if (isAdded) {
				if (!multipleDependencies.eAdapters()
						.contains(MPMMultipleDependencies.MultipleDependencies_OwnerNM.getInstance())) {
					// notify the package only if the owner adapter is not attached yet
					send(_package, TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies(),
							multipleDependencies, isAdded);
				}
				/*
				 * For MultipleDepStereotype
				 */
				send(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_MultipleDepStereotype(),
						multipleDependencies.getMultipleDepStereotype(), isAdded);
			} else {
				// With no dependencies left, the group is removed from the package; otherwise only
				// the removed dependency's stereotype string is sent as a removal.
				if (multipleDependencies != null && multipleDependencies.getDependencies().size() == 0
						&& !isAdded) {
					// no dependencies left: remove the MultipleDependencies from the package
					send(_package, TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies(),
							multipleDependencies, isAdded);
				} else {
					/*
					 * For MultipleDepStereotype of the removed dependency
					 */
					try {
						// Any error while reading or joining the stereotypes skips this
						// notification silently.
						send(multipleDependencies, TwcPackage.eINSTANCE.getMultipleDependencies_MultipleDepStereotype(),
								MPMMultipleDependencies.stereotypeJoiner(MPMMultipleDependencies.getStereotypes(dep)), isAdded);
					} catch (Throwable e) {
					}
				}
			}

		}

	}

	/**
	 * Like ClientNM, a singleton holding the first adapter passed. It also sends the change to the
	 * supplier's supplierDependency and SupplierDependencies features.
	 */
	public static class SupplierNM extends UtilDependencyNM {
		private static SupplierNM supplierNM;

		private SupplierNM(MPBaseAdapter adapter) {
			super(M2Element.Dependency$supplier, adapter);
		}

		public static SupplierNM getInstance(MPBaseAdapter adapter) {
			if (supplierNM == null) {
				supplierNM = new SupplierNM(adapter);
			}
			return supplierNM;
		}

		@Override
		protected void changed(Object obj, Notification msg, boolean isAdded) {

			EObject dependency = (EObject) msg.getNotifier();

			EObject supplier = (EObject) obj;
			if (dependency == null || supplier == null) {
				return;
			}
			send(dependency, TwcPackage.eINSTANCE.getTwcClass_Supplier(), supplier, isAdded);
			send(supplier, M2Element.NamedElement$supplierDependency, dependency, isAdded);
			send(supplier, TwcPackage.eINSTANCE.getTwcClass_SupplierDependencies(), dependency, isAdded);

			dependencyNotification(dependency, supplier, UtilParameterType.supplier, isAdded);

		}
	}

	/**
	 * Collects other dependencies in the package, keeps those whose client list contains client,
	 * whose supplier list contains supplier, and which pass the stereotype filter. For example,
	 * with d1 (A→B) and d2 (A→C), only d1 can remain for client A and supplier B. On add, dep is
	 * appended.
	 */
	private static MultipleDependencies getMultipleDependencies(MPBaseAdapter adapter, EObject _package, EObject dep,
			EObject client, EObject supplier, boolean isAdded) {

		List<EObject> dependencies = new ArrayList<EObject>(Util.getEList(_package, M2Element.Package$packagedElement)
				.stream().filter(obj1 -> Util.isInstanceOf(obj1, M2Element.Dependency)).collect(Collectors.toList()));
		// Taking dep out first means it is included only on add, through the append below, and is
		// left out on removal.
		dependencies.remove(dep);

		List<String> filters = new ArrayList<String>();
		try {

			filters.addAll(MPMMultipleDependencies
					.getListParameters(adapter.getParameter(TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies())));

		} catch (MPException e) {
			// Without the filter parameter every stereotype passes; client and supplier still do.
			LOGGER.error("The filter of multiple dependencies could not be read", e);
		}

		for (Iterator<EObject> iterator = dependencies.iterator(); iterator.hasNext();) {
			EObject d = iterator.next();
			List<String> sts = MPMMultipleDependencies.getStereotypes(d);
			if (Util.getEList(d, M2Element.Dependency$client).contains(client)
					&& Util.getEList(d, M2Element.Dependency$supplier).contains(supplier)
					&& MPMMultipleDependencies.isfilterHasStereotype(filters, sts)) {
				continue;
			}
			iterator.remove();
		}

		// Looks up the shared group for this client, supplier and package, creating one if needed,
		// so repeated rebuilds reuse one object.
		MultipleDependencies multipleDependencies = ElementUtil
				.lookupDepOrCreate(MPMMultipleDependencies.dependenciesForAdapters, client, supplier, _package);
		try {
			// Turns off delivery so clearing and refilling fire no notifications one by one; the
			// finally block turns it back on even if a step throws.
			multipleDependencies.eSetDeliver(false);
			multipleDependencies.getDependencies().clear();
			multipleDependencies.getMultipleDepStereotype().clear();
			if (isAdded) {
				dependencies.add(dep);
			}
			multipleDependencies.getDependencies().addAll(dependencies);
			for (EObject d : dependencies) {
				String obj;
				try {
					obj = MPMMultipleDependencies.stereotypeJoiner(MPMMultipleDependencies.getStereotypes(d));
				} catch (Throwable e) {
					// A dependency whose stereotypes cannot be joined stays in the dependency list
					// but adds no stereotype entry, so the two lists can differ in length.
					continue;
				}
				multipleDependencies.getMultipleDepStereotype().add(obj);
			}
		} finally {
			multipleDependencies.eSetDeliver(true);
		}

		return multipleDependencies;
	}

	/**
	 * Reacts to packagedElement changes only when the notifier is a Package and the element added
	 * or removed is a Dependency.
	 */
	public static class PackagedElementDependencyNM extends UtilDependencyNM {

		private static PackagedElementDependencyNM instance;
		public static PackagedElementDependencyNM getInstance(MPBaseAdapter adapter) {
			if (instance == null) {
				instance = new PackagedElementDependencyNM(adapter);
			}
			return instance;
		}

		private PackagedElementDependencyNM(MPBaseAdapter adapter) {
			super(M2Element.Package$packagedElement, adapter);
		}

		@Override
		protected void changed(Object obj, Notification msg, boolean isAdded) {
			EObject _package = (EObject) msg.getNotifier();
			// Only for package element.
			if (!Util.isInstanceOf(_package, M2Element.Package)) {
				return;
			}

			EObject dependency = (EObject) obj;

			// Only for dependency
			if (!Util.isInstanceOf(dependency, M2Element.Dependency)) {
				return;
			}

			dependencyNotification(dependency, _package, UtilParameterType._package, isAdded);

		}

	}

	/**
	 * Reacts only when a dependency loses its owning package. The old package is recorded so later
	 * client or supplier notifications, which find eContainer null, still reach it.
	 */
	public static class PackageOwningElement extends UtilDependencyNM {

		private static PackageOwningElement owningElement;

		private PackageOwningElement(MPBaseAdapter adapter) {
			super(M2Element.PackageableElement$owningPackage, adapter);
		}

		public static PackageOwningElement getInstance(MPBaseAdapter adapter) {
			if (owningElement == null) {
				owningElement = new PackageOwningElement(adapter);
			}
			return owningElement;
		}

		@Override
		protected void changed(Object obj, Notification msg, boolean isAdded) {
			// Additions to owningPackage are ignored here.
			if (isAdded) {
				return;
			}

			EObject _package = (EObject) obj;
			// Only for package element.
			if (!Util.isInstanceOf(_package, M2Element.Package)) {
				return;
			}

			EObject dependency = (EObject) msg.getNotifier();

			// Only for dependency
			if (!Util.isInstanceOf(dependency, M2Element.Dependency)) {
				return;
			}

			// Written even for a removal, unlike dependencyNotification, which records only on
			// add.
			depPackageMap.put(dependency, _package);

			dependencyNotification(dependency, _package, UtilParameterType._package, isAdded);
		}

	}

}
