package com.tallezo.maplembse.special.twc.adapter;

import com.tallezo.maplembse.common.models.twc.MultipleDependencies;
import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_GetRecursively;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMActivityControlFlow;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMActivityObjectFlow;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMActivityPartitionAllocation;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMActivitySwimlane;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMConnectorEndRole;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMDependencies;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMDurationConstraint;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMGetRecursively;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMMultiplicity;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMOtherAssociationEnd;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMPackageElement;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPMVertexTransition;
import com.tallezo.maplembse.license.CheckLicense;
import com.tallezo.maplembse.magicdraw.plugin.api.MagicDrawServices;
import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialog;
import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialogManager;
import com.tallezo.maplembse.special.twc.adapter.formula.ConnectedFormulaElement;
import com.tallezo.maplembse.special.twc.adapter.formula.ElementName;
import com.tallezo.maplembse.special.twc.adapter.formula.ElementReach;
import com.tallezo.maplembse.special.twc.adapter.formula.FormulaEvaluationContext;
import com.tallezo.maplembse.special.twc.adapter.formula.FormulaInstance;
import com.tallezo.maplembse.special.twc.adapter.formula.FormulaLanguage;
import com.tallezo.maplembse.special.twc.adapter.formula.FormulaScopes;
import com.tallezo.maplembse.special.twc.adapter.formula.FormulaString;
import com.tallezo.maplembse.special.twc.adapter.formula.FormulaVariables;
import com.tallezo.maplembse.special.twc.adapter.formula.VariableStorage;
import com.tallezo.maplembse.special.twc.adapter.formula.VariableValue;
import com.tallezo.maplembse.special.twc.adapter.mpm.ElementUtil;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMActivitySync;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMAssociatedProperty;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMAttachedFile;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMConnectedPortOrProperty;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMDiagram;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMElementType;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMEnumerationLabel;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMEnumerationName;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMFeatureImpact;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMFeatureName;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMForeignFieldGroup;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMGetAllProperties;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMID;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMInstance;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMInstanceTree;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMMetaclassName;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMMultipleInstance;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMMultipleObjects;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMMultiplicityOfInstance;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMNestedDirectedComposition;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMOtherConnectorEnd;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMOwnedComments;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMOwnedConnector;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMPartWithPort;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMPropertyDefaultValue;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMRecursivePartProperties;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMSetSlotOwner;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMShareInstance;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMSharedInstanceTypeCheck;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMSlotValue;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMSlots;
import com.tallezo.maplembse.special.twc.adapter.mpm.MPMSpecificClass;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeNames;
import com.tallezo.maplembse.special.twc.adapter.mpm.StereotypeUtil;
import com.tallezo.maplembse.special.twc.adapter.mpm.dependency.MPMDependency;
import com.tallezo.maplembse.special.twc.adapter.mpm.dependency.MPMDependencyClientSupplier;
import com.tallezo.maplembse.special.twc.adapter.mpm.dependency.MPMMultipleDependencies;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPDataLoadException;
import org.openmbee.mpspi.exceptions.MPDisconnectionException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Implementation of MPAdapter for Twc communication.
 * 
 * This adapter extends MPBaseAdapter, including basic
 * Multi-Paradigm API (MPAPI) features, and Twc specific MPMs. These are
 * registered via <code>registerMPModifier</code>.
 * 
 * This implementation provides basic robustness against loss of connection with
 * the Twc server via login retries.
 *
 */
public class TwcAdapter extends MPBaseAdapter {
	/**
	 * The dialog manager handles the dialog windows.
	 */
	private static TwcDialogManager dManager = new TwcDialogManager();
	
	/**
	 * The TWC double click manager requires a commit to be requested twice in a row.
	 * The first request only saves locally.
	 */
	private static TwcDialogManager doubleClickManager = new TwcDialogManager();

	/**
	 * The TWC category delimiter is part of the Login project combo box. It helps
	 * separate the uncategorized section from the categorized sections. The 
	 * uncategorized section also includes the current project (if the current project
	 * does not have a category).
	 */
	public static final String CATEGORY_DELIMITER = "=== Select project from another category below ===";
	/**
	 * Name of the category for projects that do not belong to a category.
	 */
	public static final String CATEGORY_UNCATEGORIZED = "Uncategorized";
	/** Adapter logger */
	public static final Logger LOGGER = Logger.getLogger(TwcAdapter.class);

	private static final String SETTINGS_NAME = "twc.login.settings";
	
	/** current user/session access */
	private TwcAccess access;
	
	/**
	 * Cache management interface and implementation
	 */
	private TwcCacheManager cacheManager;
	
	private volatile Clock clock;
	
	/** time of last autosave */
	private volatile long lastAutoSave;
	
	/** time of last model access */
	private volatile long lastModelAccess;
	
	/** time of last model edit */
	private volatile long lastModelEdit;

	/**
	 * Lock management interface and implementation
	 */
	private TwcLockManager lockManager;
	
	/** current adapter parameters */
	private TwcParameters params;
	
	/** active resource */
	private TwcResource resource;

	/**
	 * Own state, which is only relevant for the login dialog and tasks
	 */
	private LoginStateEnum state = LoginStateEnum.UNCONNECTABLE;
	
	/** our package registry */
	private TwcPackageRegistry twcPackageRegistry;
	
	/** facade to resource feature access */
	private TwcResourceBridge resourceBridge;
	
	/**
	 * Create new MPAdapter with Twc specific registry.
	 * 
	 * This enables Twc specific modifiers from the start.
	 */
	public TwcAdapter() {
		clock = Clock.systemDefaultZone();
		try {
			// Transactions are enabled before modifiers are registered; a failure is logged and
			// leaves the adapter without its extra modifiers.
			setTransaction(true);
			registerAdditionalFeature();
		} catch (MPException e) {
			TwcAdapter.LOGGER.error(e);
		}
	}

	
	/**
	 * Register MPModifiers.  These set which classes are instantiated as modifiers when this class is 
	 * accessed as an MPAdapter.
	 */
	private void registerAdditionalFeature() throws MPException{
		
		List<Class<? extends MPModifier>> features = Arrays.asList(
			MPMElementType.class,
			MPMActivityControlFlow.class,
			MPMActivityObjectFlow.class,
			MPMDependencies.Client.class,
			MPMDependencies.Supplier.class,
			MPMDurationConstraint.class,
			MPMMultiplicity.class,
			MPMNestedDirectedComposition.class,
			MPMNestedDirectedComposition.TargetBlockName.class,
			MPMOtherAssociationEnd.class,
			MPMVertexTransition.class,
			MPMAssociatedProperty.AssociatedProperty.class,
			MPMAssociatedProperty.DirectedAssociatedProperty.class,
			MPMAttachedFile.class,
			MPMConnectedPortOrProperty.class,
			MPMDependencyClientSupplier.Client.class,
			MPMDependencyClientSupplier.Supplier.class,
			MPMDiagram.MPMDiagramType.class,
			MPMDiagram.MPMDownloadDiagram.class,
			MPMEnumerationLabel.class,
			MPMEnumerationName.class,
			MPMFeatureImpact.class,
			MPMFeatureName.class,
			MPMGetAllProperties.class,
			MPMGetRecursively.class,
			MPMMultipleDependencies.class,
			MPMMultipleDependencies.MultipledepStereotype.class,
			MPMInstance.Recursive.class,
			MPMInstance.Regular.class,
			MPMInstanceTree.class,
			MPMMetaclassName.class,
			MPMMultipleInstance.ArrayName.class,
			MPMMultipleObjects.ClientDependency.class,
			MPMMultiplicityOfInstance.class,
			MPMOtherConnectorEnd.class,
			MPMOwnedComments.class,
			MPMPropertyDefaultValue.class,
			MPMRecursivePartProperties.class,
			MPMShareInstance.ShareInstance.class,
			MPMShareInstance.UnshareInstance.class,
			MPMSlots.class,
			MPMSlotValue.class,
			MPMSpecificClass.class,
			StereotypeNames.class,
			StereotypeNames.MPMUnofficialMetaclassName.class,
			
			MPMActivityPartitionAllocation.class,
			MPMActivitySwimlane.class,
			MPMActivitySync.Argument.class,
			MPMActivitySync.Behavior.class,
			MPMActivitySync.Direction.class,
			MPMActivitySync.Name.class,
			MPMActivitySync.Parameter.class,
			MPMActivitySync.Result.class,
			MPMActivitySync.Type.class,
			MPMConnectorEndRole.class,
			MPMDependency.MPMDependencyClient.class,
			MPMDependency.MPMDependencySupplier.class,
			MPMSpecificClass.GeneralizationGeneral.class,
			
			MPMOwnedConnector.class,
			MPMPartWithPort.class,
			
			MPMPackageElement.class,
			
			MPMID.class,
			
			ConnectedFormulaElement.class,
			ElementReach.class,
			ElementReach.ElementReachScope.class,
			FormulaLanguage.class,
			FormulaScopes.class,
			FormulaString.class,
			FormulaInstance.class,
			FormulaVariables.class,
			VariableValue.class,
			FormulaEvaluationContext.class,
			VariableStorage.class,
			MPMForeignFieldGroup.ElementPath.class,
			MPMForeignFieldGroup.SupportedType.class,
			MPMSetSlotOwner.class,
			MPMSharedInstanceTypeCheck.class,
			ElementName.class,
			ElementName.QualifiedElementName.class
			);
			
		List<MPModifier> featureModifiers = features.stream()
				.map(c -> modifierSupplier(c))
				.collect(Collectors.toList());
			
		registerModifiers(featureModifiers);
	}
	
	private void registerModifiers(List<MPModifier> modifiers) {
		for(MPModifier modifier : modifiers) {
			// Null entries come from classes whose constructor could not be called and are
			// skipped.
			if (Objects.isNull(modifier)) {
				continue;
			}
			try {
				registerMPModifier(modifier);
			} catch (MPException e) {
				// A failed registration is logged and the remaining modifiers are still
				// registered.
				TwcAdapter.LOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	private MPModifier modifierSupplier(Class<? extends MPModifier> c) {
		Constructor<MPModifier> constructor = null;
		
		try {
			// Each modifier needs a constructor taking MPBaseAdapter; any failure returns null and
			// the modifier is left out.
			constructor = (Constructor<MPModifier>) c.getDeclaredConstructor(MPBaseAdapter.class);
			constructor.setAccessible(true);
			return constructor.newInstance(this);
		} catch (Exception e) {
			return null;
		} finally {
			if (constructor != null) {
				constructor.setAccessible(false);
			}
		}
	}
	
	@Override
	public synchronized void add(EObject owner, EStructuralFeature feature, Object value, int index) throws MPException {
		checkAdapterState();
		addNeededNotificationModifier(owner, feature);
		super.add(owner, feature, value, index);
		commitTx();
	}

	private void addNeededNotificationModifier(EObject owner, EStructuralFeature feature) {
		// Nested classifier additions get a notification modifier before the add runs.
		if(feature.equals(M2Element.Class$nestedClassifier)) {
			Util.addNotificationModifier(owner, MPANM_GetRecursively.nestedClassifierNotification);
		}
		
	}

	synchronized void autosave() {
		TwcAdapter.LOGGER.trace("Autosave method has been called.");
		try {
			checkAdapterState();
			getCacheManager().takeAutoSave(params.getUsername());
			// The autosave time moves only after a successful autosave; failures are logged.
			updateLastAutoSave();
		}
        catch (MPException e) {
        	TwcAdapter.LOGGER.error("Auto-save failed", e);
        }
	}

	/**
	 * Check if adapter is fully initialized and capable of running functions
	 * 
	 * @throws MPDisconnectionException
	 */
	private void checkAdapterState() throws MPDisconnectionException {
		// Throws an unchecked IllegalStateException, not an MPException, when load has not set
		// access, resource and params.
		if (access == null || resource == null || params == null) {
			throw new IllegalStateException();
		}
		// Every checked model operation resets the double-click state, so only two save calls with
		// no model access between them commit to the server.
		doubleClickManager.clearClicked();
		try {
			access.ensureConnection();
		} catch (Throwable th) {
			throw new MPDisconnectionException(MessageUtil.msg(MessageEnum.FAILED_TO_CONNECT_ADAPTER_STATUS), th);
		}
	}
	
	public boolean checkRecursiveClassifierAdapter(EObject eobj) {
		return eobj.eAdapters().contains(MPMInstance.RClassifierNM.getInstance());
	}
	
	private void cleanRef(EObject eo, EReference reference, Set<EObject> toBeDeleted) {
		Object value = eo.eGet(reference);
		// Contained children are deleted recursively before the reference itself is unset.
		if (reference.isContainment()) {
			if (reference.isMany() && value instanceof Collection) {
				@SuppressWarnings("unchecked")
				Collection<EObject> collection = (Collection<EObject>) value;
				deleteElements(collection, toBeDeleted);
			} else if (Util.isInstanceOf(value, M2Element.Element)) {
				deleteElement((EObject) value, toBeDeleted);
			}
		}
		doUnset(eo, reference, value);
	}
	
	/**
	 * Locking is active unless the system property
	 * com.tallezo.maplembse.twc.adapter.disablelock is set to true.
	 */
	private static Boolean lockingEnabled = !Boolean.valueOf(System.getProperty("com.tallezo.maplembse.twc.adapter.disablelock"));
	
	/**
	 * Lock the changed elements, then commit the transaction and record it in the undo log.
	 * 
	 * @throws MPException 
	 */
	private void commitTx() throws MPException {
		try {
			// lockingEnabled is true unless the system property is set to true, and
			// only while it is true are elements locked before a commit or before a delete.
			if (lockingEnabled) {
				final Set<EObject> targets = getLockTargets();
				final Set<UUID> lockElems = new HashSet<>(targets.size());
				final Set<EObject> addedObjects = resource.getAddedObjects();
				
				for(final EObject eo : targets) {
					// Elements for which no lockable UUID is found are skipped, and the lock
					// manager is called only when at least one UUID was collected.
					final UUID uuid = getLockManager().searchLockableElement(eo, addedObjects);
					if(uuid == null) {
						continue;
					}
					lockElems.add(uuid);
					TwcAdapter.LOGGER.debug("Locking: " + uuid + " " + eo);
				}
				
				if ( ! lockElems.isEmpty() ) {
					getLockManager().lock(lockElems);
				}
			}
			// Locks are taken before the commit, so a failed lock stops the commit, and the
			// finally block still clears the transaction.
			super.commit();
			
			// The edit time is recorded only after a successful commit, before the undo log entry
			// is added.
			lastModelEdit = clock.millis();
			super.addUndoLog();
		} finally {
			super.clearTransaction();
		}
	}

	@Override
	public void delete(final EObject eObj) throws MPException {
		if (lockingEnabled) {
			getLockManager().lockParent(eObj);
		}
		// MultipleDependencies are removed from their container's feature rather than deleted
		// through dispose.
		if (eObj instanceof MultipleDependencies) {
			 removeMultipleDependencies(eObj);
		} else {
			dispose(eObj);
		}
	}

	private void removeMultipleDependencies(EObject eObj) throws MPException {
		remove(
				eObj.eContainer(), 
				TwcPackage.eINSTANCE.getTwcClass_MultipleDependencies(), 
				eObj
		);
	}

	private static boolean isDeletingUnsynchedPins = false;

	public void deleteElement(final EObject eObject) {
		// This flag is static and set only for the top-level call, and while it is true the PIN
		// strategy deletes no synchronized parameters.
		TwcAdapter.isDeletingUnsynchedPins =  Util.isInstanceOf(eObject, M2Element.CallBehaviorAction) || Util.isInstanceOf(eObject, M2Element.Activity);
		this.deleteElement(eObject, new LinkedHashSet<>());
		TwcAdapter.isDeletingUnsynchedPins = false;
	}

	public void deleteElement(final EObject eObject, Set<EObject> toBeDeleted) {
		if(!Util.isInstanceOf(eObject, M2Element.Element)){
			return;
		}
		// toBeDeleted works as a visited set, so cycles through relationships, strategies and
		// references end, and each element is processed once.
		if (toBeDeleted.contains(eObject)) {
			return;
		}
		toBeDeleted.add(eObject);
		// Diagrams are deleted at once, and their relationships and references are not followed.
		if (Util.isInstanceOf(eObject, TwcConstants.Diagram)) {
			doDelete(eObject,getResource());
			return;
		}
		// Relationships are followed first, then the clean strategies in declaration order, then
		// every changeable, non-derived reference that is set.
		deleteElements(Util.getEList(eObject, M2Element.Element$_relationshipOfRelatedElement), toBeDeleted);

		for(CleanStrategy s: CleanStrategy.getStrategies(eObject)) {
			deleteElements(s.clean(this, eObject), toBeDeleted);
		}
	
		final List<EReference> allReferences = resourceBridge.allReferences(eObject);
		allReferences.stream()
			.filter(reference -> reference.isChangeable() && !reference.isDerived() && eObject.eIsSet(reference))
			.forEach(eRef -> {
				cleanRef(eObject, eRef, toBeDeleted);
			})
		;
	}
	
	public void deleteElements(final Collection<EObject> eObjects, Set<EObject> toBeDeleted) {
		if(Objects.isNull(eObjects)){
			return;
		}
		if(eObjects.isEmpty()){
			return;
		}
		new ArrayList<>(eObjects).forEach(o -> deleteElement(o, toBeDeleted));
	}

	public void display(TwcDialog dialog, Observable o) {
		if(o != null && dialog instanceof Observer) {
			o.addObserver((Observer) dialog);
		}
		getDialogManager().open(dialog, o);
		try {
			getDialogManager().stop();
			getDialogManager().join();
		} catch (Throwable e) {
			return;
		} finally {
			// After every display, the next getDialogManager call creates a new dialog manager.
			TwcAdapter.dManager = null;
		}
	}
	
	public synchronized void dispose(EObject obj) throws MPException {
		checkAdapterState();
		if (!Util.isInstanceOf(obj, M2Element.Element)){
			return;
		}
		deleteElement(obj);
		commitTx();
	}


	
	@Override
	public synchronized Object get(EObject obj, EStructuralFeature feature) throws MPException {
		checkAdapterState();
		updateLastModelAccess();
		// Each failed read rechecks the adapter state and retries. Attempts run for i = 0 to 5, so
		// the sixth consecutive failure becomes an MPDisconnectionException.
		for (int i = 0;; i++) {
			try {
				return super.get(obj, feature);
			} catch (MPException e) {
				checkAdapterState();
				if (i < TwcAccess.RETRY_MAX) {
					continue;
				}
				throw new MPDisconnectionException(e.getMessage());
			}
		}
	}

    /**
     * Retrieve all elements based on the eClass.
     *
     * @param eCls The EClass used to filter objects.
     * @return A List of EObjects whose eClass matches the input eClass.
     * @throws MPException If no resource is loaded or the elements cannot be retrieved.
     */
	public List<EObject> getByEClass(EClass eCls) throws MPException {
	    if (resource == null)
	        throw new MPIllegalStateException(MessageUtil.msg(MessageEnum.RECOURCE_LOAD_EXCEPTION));
	    
	    final List<EObject> r = resource.getObjectsByClass(eCls);
	    if (r != null) {
	        return r;
	    } else {
	        throw new MPAccessException(MessageUtil.msg(MessageEnum.RETRIEVE_MODEL_ELEMENT_EXCEPTION) + eCls);
	    }
	}
	

	/**
	 * Returns the current cache manager for this adapter
	 * Creates if not yet accessed
	 * 
	 * @return TwcCacheManager instance
	 */
	public TwcCacheManager getCacheManager() {
		if (cacheManager == null) {
			cacheManager = TwcBridge.getTwcManager().getCacheManager(this);
		}
		return cacheManager;
	}
	
	@Override
	public Serializable getInformation(InformationOption option) throws MPException {
		switch(option) {
		case NAME:
			return "Teamwork Cloud MPAdapter";

		case SPECIFICATIONS:
			return specifications(new String[] {
				"true,twc,,Teamwork Cloud URI",
			});
		}
		return super.getInformation(option);
	}

	long getLastAutosave() {
		return lastAutoSave;
	}

	long getLastModelAccess() {
		return lastModelAccess;
	}
	
	long getLastModelEdit() {
		return lastModelEdit;
	}
	
	/**
	 * Returns current lock manager
	 * 
	 * @return TwcLockManager instance
	 */
	public TwcLockManager getLockManager() {
		if (lockManager == null) {
			lockManager = TwcBridge.getTwcManager().getTwcLockManager(this);
		}
		return lockManager;
	}

	@Override
	public TwcPackageRegistry getPackageRegistry() {
		if (twcPackageRegistry == null) {
			twcPackageRegistry = new TwcPackageRegistry();
		}
		return twcPackageRegistry;
	}
	
	@Override
	public Resource getResource() {
		return resource;
	}

	public TwcResourceBridge getTwcResourceBridge() {
		return resourceBridge;
	}
	
	@Override
	public List<EObject> getRoots(String name) throws MPException {
		// The Stereotypes and Properties roots come from the resource; other names go to the base
		// adapter.
		if (name.equals("Stereotypes")) {
			return resource.getStereotypes();
		} else if (name.equals("Properties")) {
			return resource.getProperties();
		}
		return super.getRoots(name);
	}

	/**
	 * @return the access
	 */
	public TwcAccess getTwcAccess() {
		return access;
	}
	
	public URI getURI() {
		// An empty branch is written back into the parameters as trunk, so later reads see trunk
		// too.
		if ("".equals(params.getBranch())) {
			//cannot have empty branch - reset to trunk
			params.setBranch("trunk");
		}
		return params.getURI("host&port&project&username&branch#revision");
	}

	/*
	 * Initialize our autosave.
	 */
	private void initializeAutosave() {
		// All three timestamps start at the same instant before the autosave task begins.
		final long ct = clock.millis();
		lastModelEdit = ct;
		lastModelAccess = ct;
		lastAutoSave = ct;
		TwcAutosave.start(this);
	}


	/**
	 * Keep connection alive.
	 */
	void keepAlive() {
		// Failures are ignored; this call only keeps the server session active.
		try {
			resource.checkServerlatestRevision();
		} catch (Throwable th) {
			//nothing that is a problem
		}
	}

	/**
	 * Connect to Twc with URI.
	 * 
	 * If the URI is null, empty or only "twc://", the saved settings are used.
	 * 
	 */
	public void load(URI uri, Map<LoadOption, Object> option) throws MPException {
		CheckLicense.check("MapleMBSETWCAdapter");
		
		// Resorts to last settings if uri is partial
		if (uri == null || uri.isEmpty() || "twc://".equals(uri.toString())) {
			uri = loadSavedSettings();
		}
		// Parse given parameters
		try {
			params = new TwcParameters(uri);
		} catch (Exception e) {
			uri = URI.createURI("twc://").appendQuery("");
			params = new TwcParameters(uri);
		}
		// Connect to Twc interface.
		access = TwcBridge.getTwcManager().getTwcAccess(this);
		
		//check to reset the revision value before creating resource so head version will be returned
		try {
			login(uri);
			final long revision = params.getRevision();
			// A revision of -1 is replaced with the head revision before the resource is used.
			if (revision == -1L) {		
				params.updateToHeadRevision(this);		
			}
		} catch (IllegalStateException e) {
			// Only the login-failure message becomes an MPInvalidException; other
			// IllegalStateExceptions fall through to the resource null check.
			if(MessageUtil.msg(MessageEnum.LOGIN_FAILED_EXCEPTION).equals(e.getMessage())) {
				throw new MPInvalidException(MessageUtil.msg(MessageEnum.LOGIN_FAILED_EXCEPTION), e.getCause());
			}
		}
		if (resource != null) {	// load succeeded, resource is active
			try {
				// An empty username, or one that differs from a non-empty active user name, is
				// replaced with the active user name.
				if("".equals(params.getUsername()) || 
					( !params.getUsername().equals(access.getActiveUserName()) && !access.getActiveUserName().isEmpty())	
				) {
					params.setUsername( access.getActiveUserName() );
				}
				resource.applySnapshot(params.getUsername());
			} catch (MPException th) {
				TwcAdapter.LOGGER.error(th);
			}
			if (params.isCacheEnabled()) {
				getCacheManager().createCache();	//will only occur if needed
			}
			initializeAutosave();
		} else {
			throw new MPDataLoadException("TwcAdapter::load resource null");
		}
	}

	/**
	 * Loads saved settings or an empty if not found
	 * 
	 * @return URI with settings or an empty URI if settings were not found
	 */
	private URI loadSavedSettings() {
		final Object object = Activator.getDefault().getDataObject(SETTINGS_NAME);
		if (!(object instanceof Settings)) {
			String[] segment = {""};
			// Returns a hierarchical URI with one empty segment when no settings object is stored.
			return URI.createHierarchicalURI(segment, "", null);
		}
		final Settings settings = (Settings) object;
		return settings.getURI();
	}

	private boolean isCategoryFilterChanged = false;

	public void login(URI uri) {
		
		//reset indication flags for client updates in the UI
		beforeLogin();

		
		final String format = "host&port&project&username&password&branch&revision&ssl&cache&settings_saved&token&category";

		//initialize old values for comparison
		URI oldUri = params.getURI(format);
		boolean wasFilterPreviouslySet = params.isCategoryFiltered();
		String previousCategory = params.getCatergory();

		params.setURI(uri);
		
		this.resourceBridge = TwcBridge.getTwcManager().getTwcResourceBridge();
		
		//the category filter is to be set if:
		//	1. the uri contains a category and that category is not empty, OR
		// 	2. the uri contains no category and the filter is set in the parameters
		boolean categoryFiltered = params.isCategoryFiltered();
		boolean uriHasCategory = uri.query() != null && ("&" + uri.query()).contains("&category=");
		String category = params.getCatergory();
		boolean categoryNotEmpty = category != null && !category.isEmpty();
		
		// Example: a URI with category=A sets the filter; a URI without a category keeps the
		// filter value already in the parameters.
		boolean isFilterToBeSet = (uriHasCategory && categoryNotEmpty) || (!uriHasCategory && categoryFiltered);
		//only toggle the category filtering if the access was opened before
		if(access.isOpened()) {
			params.setCategoryFiltered(isFilterToBeSet);
		}
		
		// Category to evaluate
		String currentCategory = null;

		// If Category tag is not set and access is connected
		// get resource's category value
		if (!uriHasCategory && access.isOpened()) {
			currentCategory = access.getCatergoryName(params.getProject());
		} else { // Category tag is set so takes directly its value
			currentCategory = params.getCatergory();
		}

		// The filter counts as changed when it was switched on or off, or when it stays on while
		// the category differs; this decides whether the project list is fetched again.
		boolean toggle = isFilterToBeSet ^ wasFilterPreviouslySet;
		isCategoryFilterChanged = toggle || (categoryFiltered && !Objects.equals(previousCategory, currentCategory));
		
		boolean isFirst = true;
		boolean isSameState;
		//going to loop until we get a stable state
		do {
			//on the first pass keep the old URI for comparison, afterwards use the current parameters
			oldUri = (isFirst) ? oldUri : params.getURI(format);
			// On the first pass the URI captured before setURI is passed in, so the states compare
			// the new parameters against the previous session; later passes compare against the
			// current parameters.
			final LoginStateEnum nextState = state.login(this, oldUri);
			// Only RESOURCE.login sets the loaded flag, and beforeLogin clears it, so this stops
			// the loop once an existing resource has been confirmed.
			if(params.isLoaded() && state == LoginStateEnum.RESOURCE) {
				break;
			}
			isFirst = false;
			if (params.isCancelled()) {
				throw new IllegalStateException(MessageUtil.msg(MessageEnum.LOGIN_FAILED_EXCEPTION));
			}

			// The loop ends when a state returns itself, for example UNLOGGED when no login is
			// possible or a state that opened the login dialog.
			isSameState = (nextState == state);
			state = nextState;
		} while( !isSameState );
		
		params.notifyObservers();
	}
	
	private void beforeLogin() {
		params.clearProjectListChange();
		params.clearCategoryListChange();
		params.clearLoaded();
	}
	
	public MPAdapter.ReloadResult reload() throws MPException {
		try {
			checkAdapterState();
			// False from the resource reload means nothing changed, so DONE is returned without
			// clearing undo history.
			if(resource.reload(params) == false) {
				return MPAdapter.ReloadResult.DONE;
			}
			clearUndoRedoStacks();
			if (params.isCacheEnabled()) {
				getCacheManager().updateLocalCache();
			}
			MPMMultipleDependencies.initialize();
			resetTryConnectionAndDiagramValues();
		} catch(Exception e) {
			// An OutOfMemoryError cause is rethrown; any other failure is logged and answered with
			// a fresh login, and NEED_REACTIVATE is still returned if that login succeeds.
			if (e.getCause() instanceof OutOfMemoryError) {
				throw e;
			}
			if (e instanceof IllegalStateException) {
				TwcAdapter.LOGGER.warn(MessageUtil.msg(MessageEnum.INVALID_SESSON_TRY_AGAIN) + e);
			} else {
				TwcAdapter.LOGGER.warn(MessageUtil.msg(MessageEnum.COMMUNICATION_PROBLEM_TRY_AGAIN) + e);
			}
			try {
				access.login(params);
			} catch (Exception e2) {
				throw new MPDisconnectionException(MessageUtil.msg(MessageEnum.FAILDED_TO_RELOAD_DUE_CONNECTION));
			}
		}
		return MPAdapter.ReloadResult.NEED_REACTIVATE;
	}
	
	@Override
	public synchronized void remove(EObject owner, EStructuralFeature feature, Object value) throws MPException {
		checkAdapterState();
		super.remove(owner, feature, value);
		commitTx();
	}
	
	/** Routes a removal as remove does, within the running transaction, so a delete commits once. */
	private void removeInTransaction(EObject owner, EStructuralFeature feature, Object value) throws MPException {
		super.remove(owner, feature, value);
	}
	
	public void save(Map<SaveOption, Object> option) throws MPException {
		// The first save stores the changes in the local cache and marks the click; the next save
		// with no model access in between commits to the server and clears the undo and redo
		// stacks only if that commit reports success.
		boolean isDoubleClicked = doubleClickManager.isDoubleClick();
		try {
			checkAdapterState();
		} catch(MPDisconnectionException e) {
			throw new MPDisconnectionException(
				MessageUtil.msg(MessageEnum.FAILED_TO_COMMIT_CONNECTION_EXCEPTION, getURI()), e
			);
		}
		// The flag is read before checkAdapterState, because that check clears the clicked state;
		// reading it afterwards would always give false and no save would ever reach the server.
		if(isDoubleClicked) { // 2 consecutive commits on same URI will commit changes on server
			if (resource.commit(params, option)) {
				clearUndoRedoStacks();
			}
		}
		else { // 1st click, save locally in the cache
			getCacheManager().saveLocally(params.getUsername());
			doubleClickManager.justClicked();
		}
	}
	
	public void saveSettings(URI uri) {
		final Settings settings = new Settings(new TwcParameters(uri));
		Activator.getDefault().saveDataObject(SETTINGS_NAME, settings);
	}
	
	@Override
	public synchronized void set(EObject obj, EStructuralFeature feature, Object value) throws MPException {
		checkAdapterState();
		// Setting the value of a LiteralSpecification to null deletes the element instead.
		if (Util.isInstanceOf(obj, TwcConstants.LiteralSpecification) &&
			(value == null) && "value".equals(feature.getName())) {
			deleteElement(obj);
		} else {
			super.set(obj, feature, value);
		}
		commitTx();
	}

	@Override
	public MPAdapter.UndoResult undo() throws MPException {
		checkAdapterState();
		try {
			return super.undo();
		} catch (MPException error) {
			TwcAdapter.LOGGER.error(error);
			getDialogManager().messageBoxErr(error.getMessage());
			throw error;
		}
	}
	
	@Override
	public MPAdapter.RedoResult redo() throws MPException {
		checkAdapterState();
		try {
			return super.redo();
		} catch (MPException error) {
			TwcAdapter.LOGGER.error(error);
			getDialogManager().messageBoxErr(error.getMessage());
			throw error;
		}
	}
	
	public void unload() throws MPException {
		if (access == null) {
			return;
		}
		// Lock release needs a live connection; failures here are logged and the finally block
		// still clears the managers and closes the access.
		try {
			if (resource != null) {
				//During unloading, exceptions on release are ignored to ensure resources can be freed.
				if (lockManager != null) {
					access.ensureConnection();
					lockManager.release();
				}
				resource.unload();
			}
		} catch (Exception e) {
			TwcAdapter.LOGGER.error(e);
		} finally {
			lockManager = null;
			resource = null;
			cacheManager = null;
			access.close();
			access = null;
			TwcBridge.getTwcInject().restartInjection();
			TwcBridge.getTwcManager().unloadAllManagers();
			TwcBridge.clearTwcManager();
		}
	}
	
	@Override
	public synchronized void unset(EObject obj, EStructuralFeature feature, Object value) throws MPException {
		checkAdapterState();
		// A TaggedValue is deleted whole rather than unset.
		if ((TwcConstants.TaggedValue != null ) && Util.isInstanceOf(obj, TwcConstants.TaggedValue)) {
			delete(obj);
		} else {
			super.unset(obj, feature, value);
		}
		commitTx();
	}
	
	private void updateLastAutoSave() {
		lastAutoSave = clock.millis();
	}

	private void updateLastModelAccess() {
		lastModelAccess = clock.millis();
	}

	public static TwcDialogManager getDialogManager() {
		if ( TwcAdapter.dManager != null) {
			return TwcAdapter.dManager;
		} else {
			return TwcAdapter.dManager = new TwcDialogManager();
		} 
	}
	
	public Set<Object> getAllCommitInfos() {
		// An empty set is returned when no resource is loaded or the access is closed.
		if(resource == null){
			return Collections.emptySet();
		}
		final UUID id = resource.getResourceUUID();
		if(access.isOpened() && id != null){
			return resourceBridge.getAllCommitInfos(
				access.getRepositoryManager(),
				id
			);
		} else {
			return Collections.emptySet();
		}
	}

	public Map<UUID, Object> getBranches() {
		final UUID id = resource.getResourceUUID();
		if(access.isOpened() && id != null){
			return resourceBridge.getBranches(
					access.getRepositoryManager(),
					id
			);
		} else {
			return new HashMap<>();
		}
	}


	public List<String> getUsernames() {
		if(!access.isOpened()) {
			return Collections.emptyList();
		}
		return resourceBridge.getAllUser(access.getUserManager());
	}
	
	private static boolean isupdatingParameterDirection = false;

	/**
	 * The declaration order of the enumeration determines the order in which the
	 * applicable strategies are applied when cleaning the EObjects.
	 *
	 */
	enum CleanStrategy {
		
		/** 
		 * Remove outgoing and incoming edge to remove an ActivityNode  
		 */
		ACTIVITY_NODE(M2Element.ActivityNode) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final Set<EObject> edges = new HashSet<>();
				edges.addAll(Util.getEList(eObject, M2Element.ActivityNode$outgoing));
				edges.addAll(Util.getEList(eObject, M2Element.ActivityNode$incoming));
				return edges;
			}
		},
		/**
		 * Delete the member ends (Property) of an association
		 */
		ASSOCIATION(M2Element.Association) {
			@Override
			List<EObject> clean(TwcAdapter adapter, EObject eObject) {
				return Util.getEList(eObject, M2Element.Association$memberEnd);
			}
		},
		/**
		 * Delete the connectors attached to a connectable element
		 */
		CONNECTABLE_ELEMENT(M2Element.ConnectableElement) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				return Util.getEList(eObject, M2Element.ConnectableElement$end).stream()
					.filter(Objects::nonNull)
					.map(EObject::eContainer)
					.collect(Collectors.toSet())
				;
			}
		},
		/**
		 * Delete the ends of a connector
		 */
		CONNECTOR(M2Element.Connector) {
			@Override
			List<EObject> clean(TwcAdapter adapter, EObject eObject) {
				return Util.getEList(eObject, M2Element.Connector$end);
			}
		},
		/**
		 * Delete the container of the connector end
		 */
		CONNECTOR_END(M2Element.ConnectorEnd) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				EObject connector = eObject.eContainer();
				if(connector == null) {
					return Collections.emptySet();
				}
				return Collections.singleton(connector);
			}
		},
		/**
		 * Clean up the relations that depend on a dependency
		 */
		DEPENDENCY(M2Element.Dependency) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				return CleanStrategy.cleanDependecy(adapter, eObject);
			}
		},
		/**
		 * Delete the time events and observations of the minimum and maximum durations of the constraint
		 */
		DURATION_CONSTRAINT(M2Element.DurationConstraint) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final Set<EObject> relatedElement = new HashSet<>();

				EObject interval = (EObject) eObject.eGet(M2Element.Constraint$specification);
				if(interval == null) {
					return relatedElement;
				}
				EObject minDuration = (EObject) interval.eGet(M2Element.Interval$min);
				if(minDuration != null) {

					EObject minTimeExpr = minDuration.eContainer();
					// The time event is taken as the container of the duration's container.
					EObject minTimeEvent = minTimeExpr.eContainer();
					relatedElement.add(minTimeEvent);

					relatedElement.addAll( Util.getEList(minDuration, M2Element.Duration$observation));
				}

				EObject maxDuration = (EObject) interval.eGet(M2Element.Interval$max);
				if(maxDuration != null) {

					EObject maxTimeExpr = maxDuration.eContainer();
					EObject maxTimeEvent = maxTimeExpr.eContainer();
					relatedElement.add(maxTimeEvent);

					relatedElement.addAll( Util.getEList(maxDuration, M2Element.Duration$observation));
				}

				return relatedElement;
			}
		},
		/**
		 * Remove a slot when its only element value is removed
		 */
		ELEMENT_VALUE(TwcConstants.ElementValue) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final EObject slot = eObject.eContainer();
				if(!Util.isInstanceOf(slot, TwcConstants.Slot)) {
					return Collections.emptySet();
				}
				final List<EObject> values = Util.getEList(slot, TwcConstants.Slot$value);
				// The slot is removed only when the value being deleted is its only value; with
				// two or more values the slot stays.
				if(values.size() > 1) {
					return Collections.emptySet();
				}
				return Collections.singleton(slot);
			}
		},
		/**
		 * Remove the classifier of the the recursive instance specification
		 */
		INSTANCE_SPECIFICATION(TwcConstants.InstanceSpecification) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				if(adapter.checkRecursiveClassifierAdapter(eObject)){
				List<EObject> classifiers = Util.getEList(eObject, TwcConstants.InstanceSpecification$classifier);
				final List<EObject> list = new ArrayList<>();
				// The classifiers are copied first because removing them changes the list being
				// read; failures on single classifiers are ignored.
				list.addAll(classifiers);
				for(EObject classifier : list) {
					try {
						adapter.removeInTransaction(eObject, TwcPackage.eINSTANCE.getTwcClass_RecursiveInstanceWithSlots(), classifier);
					} catch (Exception e) {
					}
				}
				}
				// This strategy removes classifier links itself and never adds elements to delete.
				return Collections.emptySet();
			}
		},
		/**
		 * Remove a slot when an instance value is removed
		 */
		INSTANCE_VALUE(TwcConstants.InstanceValue) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final EObject eobj = eObject.eContainer();
				if(!Util.isInstanceOf(eobj, TwcConstants.Slot)) {
					return Collections.emptySet();
				}
				return Collections.singleton(eobj);
			}
		},
		/**
		 * Remove a slot when its only literal specification is removed
		 */
		LITERAL_SPECIFICATION(TwcConstants.LiteralSpecification) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final EObject slot = eObject.eContainer();
				if(!Util.isInstanceOf(slot, TwcConstants.Slot)) {
					return Collections.emptySet();
				}
				final List<EObject> values = Util.getEList(slot, TwcConstants.Slot$value);
				// The slot is removed only when the value being deleted is its only value; with
				// two or more values the slot stays.
				if(values.size() > 1) {
					return Collections.emptySet();
				}
				return Collections.singleton(slot);
			}
		},
		/**
		 * Delete the pins synchronized with a parameter and its activity parameter nodes.
		 */
		PARAMETER(M2Element.Parameter) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final Set<EObject> set = new HashSet<>();

				final List<EObject> syncElements = Util.getEList(eObject, M2Element.Element$_elementOfSyncElement);
				for(EObject pin: syncElements) {
					if (!Util.isInstanceOf(pin, M2Element.Pin)) {
						continue;
					}
					set.add(pin);
				}
				set.addAll(Util.getEList(eObject, M2Element.Parameter$_activityParameterNodeOfParameter));
				
				return set;
			}
		},
		/**
		 * Delete the synchronized parameter when a pin is removed from an action.
		 * An inout parameter only loses the direction of the removed pin.
		 */
		PIN(M2Element.Pin) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				// While a parameter direction is being set, or a CallBehaviorAction or Activity is
				// being deleted, removing a pin does not touch its parameter.
				if (TwcAdapter.isupdatingParameterDirection || MPMActivitySync.Direction.isSetting || TwcAdapter.isDeletingUnsynchedPins) {
					return Collections.emptySet();
				}
				final Set<EObject> set = new HashSet<>();
				final EObject parameter = (EObject) eObject.eGet(M2Element.Element$syncElement);
				if (!Util.isInstanceOf(parameter, M2Element.Parameter)) {
					return set;
				}
				final Object oldDirection = parameter.eGet(M2Element.Parameter$direction);
				// An inout parameter is kept and narrowed: removing an input pin leaves OUT and
				// removing an output pin leaves IN. Any other direction deletes the parameter.
				if (MPMActivitySync.PARAMETER_INOUT.equals(oldDirection) ) {
					final Enumerator direction = (Util.isInstanceOf(eObject, M2Element.InputPin)) ?
						MPMActivitySync.PARAMETER_OUT : MPMActivitySync.PARAMETER_IN;
					try {
						final MPMActivitySync.Direction directionModifier = new MPMActivitySync.Direction(adapter);
						// The flag keeps a pin deletion triggered by this direction change from
						// running this strategy again.
						TwcAdapter.isupdatingParameterDirection = true;
						directionModifier.set(
								parameter, 
								M2Element.Parameter$direction, 
								direction,
								oldDirection
							);
					} catch (MPException e) {
						TwcAdapter.LOGGER.warn(e);
					} finally {
						TwcAdapter.isupdatingParameterDirection = false;
					}
				} else {
					set.add(parameter);
				}
				return set;
			}
		},
		/**
		 * Delete the association the removed Property belongs to
		 */
		PROPERTY(M2Element.Property) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final Set<EObject> result = new HashSet<>();
				final EObject assoc = (EObject) eObject.eGet(M2Element.Property$association);
				if(assoc != null) {
					result.add(assoc);
				}
				return result;
			}
		},
		/**
		 * When a slot of a part property is removed, the instances it refers to are removed as well
		 */
		SLOT(TwcConstants.Slot) {
			@Override
			Collection<EObject> clean(TwcAdapter adapter, EObject eObject) {
				if(StereotypeUtil.isPartProperty((EObject) eObject.eGet(TwcConstants.Slot$definingFeature))) {
					final Set<EObject> result = new HashSet<>();

					final List<EObject> instanceValues = Util.getEList(eObject, TwcConstants.Slot$value);
					for(EObject instanceValue: instanceValues) {
						result.add(
							(EObject) instanceValue.eGet(TwcConstants.InstanceValue$instance)
						);
					}
					return result;
				}
				return Collections.emptySet();
			}
		},
		/**
		 * Delete the incoming and outgoing transitions of a vertex on it's deletion
		 */
		VERTEX(M2Element.Vertex) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				final Set<EObject> transitions = new HashSet<>();
				transitions.addAll(Util.getEList(eObject, M2Element.Vertex$incoming));
				transitions.addAll(Util.getEList(eObject, M2Element.Vertex$outgoing));
				return transitions;
			}
		},
		/**
		 * No clean up strategy
		 */
		NO_OP(M2Element.Element) {
			@Override
			Set<EObject> clean(TwcAdapter adapter, EObject eObject) {
				return Collections.emptySet();
			}
		};
		
		EClass eClass;
		
		private CleanStrategy(EClass eClass) {
			this.eClass = eClass;
		}
		
		/**
		 * Collect the elements to be deleted together with the object.
		 * 
		 * @param eObject the element to be deleted
		 * @return a list of all objects that should also be deleted
		 */
		abstract Collection<EObject> clean(TwcAdapter adapter, EObject eObject);
	
		/**
		 * Clean up a dependency.
		 * For requirement stereotypes, the related values on the client or supplier are disconnected.
		 * 
		 * @param adapter
		 * @param eObject the dependency
		 * @return the elements to be deleted as well
		 */
		private static Set<EObject> cleanDependecy(TwcAdapter adapter, EObject eObject) {
			final Set<EObject> eo = new HashSet<>();
			final List<EObject> clients = Util.getEList(eObject,M2Element.Dependency$client);
			final List<EObject> suppliers = Util.getEList(eObject,M2Element.Dependency$supplier);
			// Only a dependency with exactly one client and one supplier is cleaned, and a
			// dependency whose client equals its supplier yields nothing.
			if (clients.size() == 1 && suppliers.size() == 1) {
				final EObject client = clients.get(0);
				final EObject supplier = suppliers.get(0);
				if (client.equals(supplier)) {
					return Collections.emptySet();
				}
				Util.addNotificationModifier(eObject, MPMDependencyClientSupplier.PackageOwningElement.getInstance(adapter));
				Util.addNotificationModifier(eObject, MPMDependencyClientSupplier.ClientNM.getInstance(adapter));
				Util.addNotificationModifier(eObject, MPMDependencyClientSupplier.SupplierNM.getInstance(adapter));
				Util.addNotificationModifier(eObject, MPMDependencyClientSupplier.PackagedElementDependencyNM.getInstance(adapter));
				try {
					if (null != StereotypeUtil.hasStereotype(eObject, "SysML::Requirements::Satisfy")) {
						cleanDependency(adapter, supplier, MPMDependency.getSatisfyByDefiningFeature(adapter), client, eo);
					} else if (null != StereotypeUtil.hasStereotype(eObject, "SysML::Requirements::Verify")) {
						cleanDependency(adapter, supplier, MPMDependency.getVerifiedByDefiningFeature(adapter), client, eo);
					} else if (null != StereotypeUtil.hasStereotype(eObject, "SysML::Requirements::Refine")) {
						cleanDependency(adapter, supplier, MPMDependency.getRefinedByDefiningFeature(adapter), client, eo);
					} else if (null != StereotypeUtil.hasStereotype(eObject, "SysML::Requirements::DeriveReqt")) {
						// DeriveReqt keeps values on both ends, so both are cleaned; Trace is
						// cleaned on the client only.
						cleanDependency(adapter, supplier, MPMDependency.getDerivedDefiningFeature(adapter), client, eo);
						cleanDependency(adapter, client, MPMDependency.getDerivedFromDefiningFeature(adapter), supplier, eo);
					} else if (null != StereotypeUtil.hasStereotype(eObject, "SysML::Requirements::Trace")) {
						cleanDependency(adapter, client, MPMDependency.getTracedToDefiningFeature(adapter), supplier, eo);
					} else if (null != StereotypeUtil.hasStereotype(eObject, "MBPLE Profile::FeatureImpact")) {
						//ProfileName[0 - MBPLE Profile], StereoType[1 - FeatureImpact]
						adapter.remove(eObject, TwcPackage.eINSTANCE.getTwcClass_FeatureImpact(), client);
					}
				} catch (MPException e) {
					TwcAdapter.LOGGER.error(e);
				}
			}
			return eo;
		}
		
		private static void cleanDependency(TwcAdapter adapter, EObject owner, EObject definingFeature, EObject referenced, Set<EObject> eo) {
			// With applied stereotype instances, slot values that point at the third argument are
			// marked for deletion; otherwise the tagged value on the first argument is cleaned.
			if (null != TwcConstants.Element$appliedStereotypeInstance) {
				final EObject is = (EObject) owner.eGet(TwcConstants.Element$appliedStereotypeInstance);
				final EObject slot = ElementUtil.getSlot(is, definingFeature);
				if (null == slot) {
					return;
				}
				Util.getEList(slot,TwcConstants.Slot$value).
				stream().forEach( s -> { 
					final Object o = s.eGet(TwcConstants.ElementValue$element); 
					if(null != o && o.equals(referenced)) {
						eo.add(s);
					}
				});
				
			} else if (null != TwcConstants.Element$appliedStereotype) {
				final EObject tag = ElementUtil.getTagValue(owner, definingFeature);
				if (null == tag) {
					return;
				}
				List<EObject> values = Util.getEList(tag, TwcConstants.ElementTaggedValue$value);
				
				// A tagged value whose only entry is the removed element is deleted whole;
				// otherwise only that entry is removed.
				if(values.size() == 1 && values.contains(referenced)) {
					eo.add(tag);
				} else {
					adapter.doRemove(tag, TwcConstants.ElementTaggedValue$value, referenced);
				}
			}
		}
		
		static List<CleanStrategy> getStrategies(EObject eObject) {
			// Every strategy whose EClass is a supertype of the object's class applies, so one
			// object can run several strategies; NO_OP, bound to Element, matches every element.
			return Arrays.asList(values()).stream()
				.filter(o -> o.eClass.isSuperTypeOf(eObject.eClass()))
				.collect(Collectors.toList())
			;
		}
	}

	/**
	 * Intermediate states that help the login dialog with it's behavior.
	 * 
	 * If active, it shows and allows to edit the parameters. Once
	 * the Twc adapter transitioned through a complete set of 
	 * states and establishes a TwcResource for the application to
	 * work onto.
	 */
	private enum LoginStateEnum {
		NO_RESOURCE {
			@Override
			LoginStateEnum login(TwcAdapter adapter, URI uri) {
				if (!adapter.params.hasSameSession(uri)) {
					return disconnect(adapter);
				}
				
				// check for category fileting - if the category changed, we are getting
				// a new list of projects - this list has to be retrieved before
				// downloading the resource 
				String pCategory = TwcAdapter.processParamsCategory(adapter.params);
				String project = adapter.params.getProject();
				if (project == null || "".equals(project)) {
					if(adapter.isCategoryFilterChanged) {
						adapter.params.setProjectList(adapter.access.getProjects(pCategory));
					}
					return ensuredLoginDialogBox(adapter, "Select project", NO_RESOURCE);
				} else if (!adapter.params.getProjectList().contains(project)) {
					if(adapter.isCategoryFilterChanged) {
						adapter.params.setProjectList(adapter.access.getProjects(pCategory));
					}
					return ensuredLoginDialogBox(adapter, MessageUtil.msg(MessageEnum.PROJECT_FAILED_TO_LOAD,project), NO_RESOURCE);
				} 

				final List<String> branches = adapter.access.getBranches(project);
				if(!branches.isEmpty()) {
					adapter.params.setBranches(branches);
					final String branch = adapter.params.getBranch();
					if(!branch.isEmpty() && !branches.contains(branch)) {
						return ensuredLoginDialogBox(adapter, MessageUtil.msg(MessageEnum.SELECTED_BRANCH_DOESNOT_EXIST,branch), NO_RESOURCE);
					}
				}

				// install resource
				try {
					adapter.resource = adapter.resourceBridge.createTwcResource(adapter, adapter.params, adapter.access);
				} catch (Exception e) {
					// If the category separator line was picked as a project, project, category
					// and revision are reset and the state loops back without a dialog.
					if (TwcAdapter.CATEGORY_DELIMITER.equals(adapter.params.getProject())){
						adapter.params.setProject("");
						adapter.params.setCategory("");
						adapter.params.setRevision(-1L);
						return LoginStateEnum.NO_RESOURCE;
					}
					adapter.params.clearBranches();
					// A revision above 1 that failed to load moves the branch to UNSPECIFIED.
					if (adapter.params.getRevision() > 1){
						adapter.params.setBranch("UNSPECIFIED");
					}
					return ensuredLoginDialogBox(adapter, e.getMessage(), NO_RESOURCE);
				}
				
				String rCategory = adapter.resource.getCategory();
				adapter.params.setCategory(rCategory);

				// With filtering off, the project list is fetched with a null category, which
				// passes no category to getProjects.
				if(!adapter.params.isCategoryFiltered()) {
					rCategory = null;
				}
				
				if(adapter.isCategoryFilterChanged) {
					adapter.params.setProjectList(adapter.access.getProjects(rCategory));
				}
				
				adapter.params.setMessage(MessageUtil.msg(MessageEnum.SELECT_BRANCH));
				return RESOURCE;
			}
		},
		RESOURCE {
			@Override
			LoginStateEnum login(TwcAdapter adapter, URI uri) {
				if (!adapter.params.hasSameSession(uri)) {
					return disconnect(adapter);
				}
				
				// Get new category value
				// Param new category value
				String rCategory = adapter.resource.getCategory();
				String pCategory = TwcAdapter.processParamsCategory(adapter.params);
				
				// A non-empty category that differs from the resource's category drops the project
				// and goes back to NO_RESOURCE to pick a project from that category.
				final boolean categoryChanged = pCategory != null && !Objects.equals(pCategory, rCategory) && !pCategory.isEmpty();
				
				if (categoryChanged) {
					adapter.params.setProject("");
					adapter.params.setCategory(pCategory);
					return NO_RESOURCE;
					
				} else if (!adapter.params.hasSameResource(uri)) {
					// A different project or branch unloads the current resource before
					// NO_RESOURCE creates the new one.
					adapter.params.setCategory(""); //RESET CATEGORY TO ALLOW MULTI CATEGORY ACCESS
					adapter.resource.unload();
					adapter.resource = null;
					adapter.params.setBranches(Collections.emptyList());
					return NO_RESOURCE;
				}
				
				if(adapter.isCategoryFilterChanged) {
					adapter.params.setProjectList(adapter.access.getProjects(pCategory));
				}

				//need to reset the category in the adapter parameters (in case we clicked on a project from another category)
				adapter.params.setCategory(rCategory);
				adapter.params.setLoaded();
				return RESOURCE; // Already up-to-date, nothing to do
			}
		},

		UNCONNECTABLE {
			@Override
			LoginStateEnum login(TwcAdapter adapter, URI uri) {
				// The access is closed on every entry; connectable parameters move to UNLOGGED
				// without a login here.
				adapter.access.close();
				if(adapter.params.isConnectable()) {
					return LoginStateEnum.UNLOGGED;
				}
				try {
					adapter.access.login(adapter.params);
				} catch (Throwable th) {
					adapter.params.setMessage(th.getMessage());
					return disconnect(adapter); 
				}
				return LoginStateEnum.UNLOGGED;
			}
		},
		UNLOGGED {
			@Override
			LoginStateEnum login(TwcAdapter adapter, URI uri) {
				if (!adapter.params.hasSameSession(uri)) {
					return disconnect(adapter);
				}
				// Without enough parameters to log in, the state returns itself, which ends the
				// login loop.
				if (!adapter.params.canLogin()) {
					return UNLOGGED;
				}
				try {
					adapter.access.login(adapter.params);
					String category = TwcAdapter.processParamsCategory(adapter.params);
					adapter.params.setProjectList(adapter.access.getProjects(category));
					adapter.params.setCategoryList(adapter.access.getCategories());

					return LoginStateEnum.NO_RESOURCE;
				} catch (Throwable th) {
					TwcAdapter.LOGGER.error(th);
					adapter.params.setMessage(th.getMessage());
				}
				 
				return UNLOGGED; 
			}
		};
		
		abstract LoginStateEnum login(TwcAdapter adapter, URI uri);

		URI uri;
		
		/**
		 * Reset to disconnect state
		 * 
		 * @return new LoginStateEnum
		 */
		LoginStateEnum disconnect(TwcAdapter adapter) {
			adapter.params.setProjectList(Collections.emptyList());
			adapter.params.setCategoryList(Collections.emptyList());
			adapter.params.setBranches(Collections.emptyList());
			return UNCONNECTABLE;
		}

		LoginStateEnum ensuredLoginDialogBox(TwcAdapter adapter, String msg, LoginStateEnum expectedState) {
			adapter.params.setMessage(msg);
			// When a dialog is already targeted, the expected state is returned so the loop stops
			// and the dialog shows the message.
			if(TwcAdapter.getDialogManager().getTargetDialog() != null) {
				return expectedState;
			} else {
				// The dialog is opened only from the thread named main; other threads fall back to
				// UNCONNECTABLE.
				if("main".equals(Thread.currentThread().getName())) {
					adapter.display(adapter.access.getDialog(), adapter.params);
				}
				return UNCONNECTABLE;
			}
		}
	}

	/**
	 * Processes and filters the category value;
	 * 
	 * @param params
	 * @return String represeting the category to filter, {@code null}
	 * 1. if no filtering is set to occur
	 * 2. if the project parameter does not belong to the category one
	 * 3. if the category parameter is empty 
	 */
	private static String processParamsCategory(TwcParameters params) {
		String category = params.getCatergory();

		if (category != null && params.isCategoryFiltered()) {
			// Check if the project parameter does not belong to the category
			// If so, the category parameter is reset and no category is assigned
			String project = params.getProject();
			// As a side effect the category parameter is set to null when it is empty or the
			// selected project is not in the current project list.
			if (category.isEmpty() || !(project.isEmpty() || params.getProjectList().contains(project))) {
				params.setCategory(null);
				return null;
			}
			
		} else {
			return null;
		}
		
		return category;
	}

    private static final class Settings implements Serializable {
    	private static final long serialVersionUID = -6980654074153920940L;

    	private final String branch, host, port, project, category, ssl, username;
    	private final boolean cache; 

    	public Settings(TwcParameters params) {
    		branch = params.getBranch();
    		cache = params.isCacheEnabled();
    		host = params.getHost();
    		port = params.getPort();
    		project = params.getProject();
    		ssl = params.getSSLKeyName();
    		username = params.getUsername();
    		// A null category is stored as an empty string; password, token and revision are never
    		// saved.
    		category = params.getCatergory() != null ? params.getCatergory() : "";
		}

    	public URI getURI() {
    		final TwcParameters params = new TwcParameters(null);
    		params.setBranch(branch);
    		params.setCacheEnabled(cache);
    		params.setHost(host);
    		params.setPort(port);
    		params.setProject(project);
    		params.setCategory(category);
    		params.setSSLKeyName(ssl);
    		params.setUsername(username);
    		params.setSettingsSaved(true);
    		// The settings_saved flag marks the URI as coming from stored settings.
    		return params.getURI("host&port&project&username&branch&ssl&cache&settings_saved&category");
    	}
    }

	private MagicDrawServices magicDrawServices;

	private int magicDrawServiceRetry = 5;
	private boolean tryConnection = true;

	private void resetTryConnectionAndDiagramValues() {
		this.tryConnection = true;
		this.magicDrawServices = null;
		MPMDiagram.clearValues();
	}
	
	public Optional<MagicDrawServices> getMagicDrawConnection() throws MPException {
		// Tries at most magicDrawServiceRetry times, five by default, and a connection that fails
		// the health check counts as a failed attempt.
		for(int i = 0; tryConnection && i < magicDrawServiceRetry && magicDrawServices == null; i++) {
			this.magicDrawServices = MagicDrawServiceUtil.getMagicDrawServiceConnection();
			if(this.magicDrawServices != null && tryConnection) {
				String branch = params.getBranch();
				//if there is no branch set up, just use trunk
				if(branch.isEmpty()) {
					branch = "trunk";
				}
				if(!MagicDrawServiceUtil.isConnectionHealthy(this.magicDrawServices, params.getUsername(), 
															 params.getProject(), branch)) {
					this.magicDrawServices = null;
				}
			}
			tryConnection = this.magicDrawServices == null;
		}
		// The error box is shown only on the call that used up the retries.
		if(this.magicDrawServices == null && tryConnection) {
			getDialogManager().messageBoxErr("Unable to connect to the MapleMBSE plugin. Check the log file for more details.");
		}
		// After the first call no further attempts are made until reload calls
		// resetTryConnectionAndDiagramValues, so later calls return the cached result or empty.
		tryConnection = false;
		
		return Optional.ofNullable(this.magicDrawServices);
	}
}
