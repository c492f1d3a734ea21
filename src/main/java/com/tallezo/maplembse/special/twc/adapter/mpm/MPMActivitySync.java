/*
 * Keeps a UML behavior's parameters, the ActivityParameterNodes that reference them, and the pins
 * of calling CallBehaviorActions that point at them through syncElement consistent with each
 * other. Each nested modifier claims one feature through getModificationCriteria, applies the
 * requested change with doSet or doAdd, and then pushes it to the related elements: type to nodes
 * and pins, a behavior change to pins, a new parameter to nodes and pins, a direction change to
 * pins and nodes, a new pin back to a new parameter, and names to nodes and pins. Parameter data
 * travels through Param snapshots, and pins are built by the shared createAndAddPin. Pin and node
 * deletion casts the adapter to TwcAdapter, so these paths need that adapter.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPIllegalStateException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Provide a modifier to synchronize between Parameter and CallAction/CallBehaviorAction pins.
 */

public class MPMActivitySync {
	/**
	 * Resolved once from the ParameterDirectionKind literals and compared with equals against the
	 * Enumerator values that eGet returns for Parameter.direction.
	 */
	public static final Enumerator PARAMETER_IN = getDirection("in");
	public static final Enumerator PARAMETER_INOUT = getDirection("inout");
	public static final Enumerator PARAMETER_OUT = getDirection("out");
	public static final Enumerator PARAMETER_RETURN = getDirection("return");

	/**
	 * Returns the literal's instance rather than the literal itself, so the constants equal the
	 * values stored in a Parameter's direction feature.
	 */
	private static Enumerator getDirection(String literal) {
		return M2Element.ParameterDirectionKind.getEEnumLiteral(literal).getInstance();
	}

	/**
	 * Handles TypedElement.type and spreads a type change across a parameter, its activity
	 * parameter nodes and its synced pins.
	 */
	public static class Type extends MPAbstractModifier {

		protected Type(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return M2Element.TypedElement$type;
		}

		@Override
		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			// Ignores the feature argument and always reads TypedElement.type.
			return eobj.eGet(M2Element.TypedElement$type);
		}

		@Override
		public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
			// Initialisation writes the value with no old value and skips all syncing.
			doSet(eObj, initFeature, initFeatureValue, null);
			return eObj;
		}

		@Override
		public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {

			// Elements other than Parameter, ActivityParameterNode and Pin are written directly.
			if (!isNeedingSync(eObj)) {
				doSet(eObj, feature, value, oldValue);
				return;
			}

			// A node or pin redirects the change to its parameter, so editing one pin's type
			// updates the parameter, each of its nodes and each element synced to it, including
			// that pin.
			EObject parameter = getParameter(eObj);
			// A node with no parameter or a pin with no syncElement yields null here and the
			// change is rejected.
			if (!Util.isInstanceOf(parameter, M2Element.Parameter)) {
				throw new MPInvalidException("Parameter was not found");
			}

			changeActivityParameterNodeType(parameter, value, oldValue);
			changePinsType(parameter, value, oldValue);

			// The parameter itself is written last, after all of its dependents.
			doSet(parameter, feature, value, oldValue);
		}

		private boolean isNeedingSync(EObject eObj) {
			return Util.isInstanceOf(eObj, M2Element.Parameter)
					|| Util.isInstanceOf(eObj, M2Element.ActivityParameterNode) || Util.isInstanceOf(eObj, M2Element.Pin);
		}

		private EObject getParameter(EObject eObj) {
			if (Util.isInstanceOf(eObj, M2Element.Parameter)) {
				return eObj;
			} else if (Util.isInstanceOf(eObj, M2Element.ActivityParameterNode)) {
				return (EObject) eObj.eGet(M2Element.ActivityParameterNode$parameter);
			} else if (Util.isInstanceOf(eObj, M2Element.Pin)) {
				return (EObject) eObj.eGet(M2Element.Element$syncElement);
			} else {
				return null;
			}
		}

		private void changeActivityParameterNodeType(EObject parameter, Object value, Object oldValue) {
			// Reverse list of the ActivityParameterNodes whose parameter is this one.
			for (EObject apn : Util.getEList(parameter, M2Element.Parameter$_activityParameterNodeOfParameter)) {
				doSet(apn, M2Element.TypedElement$type, value, oldValue);
			}
		}

		private void changePinsType(EObject parameter, Object value, Object oldValue) {
			// Reverse list of every element whose syncElement is this parameter, which covers the
			// pins on every calling action.
			for (EObject pin : Util.getEList(parameter, M2Element.Element$_elementOfSyncElement)) {
				doSet(pin, M2Element.TypedElement$type, value, oldValue);
			}
		}
	}

	/**
	 * Handles CallBehaviorAction.behavior and rebuilds the action's pins so they match the new
	 * behavior's parameters.
	 */
	public static class Behavior extends MPAbstractModifier {
		/**
		 * Class constructor.
		 * 
		 * @param adapter The adapter.
		 */
		public Behavior(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		public EModelElement getModificationCriteria() {
			return M2Element.CallBehaviorAction$behavior;
		}

		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return eobj.eGet(feature);
		}

		public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
			// The owner must be a CallBehaviorAction and the value a Behavior or null; null clears
			// the behavior.
			if (!Util.isInstanceOf(eObj, M2Element.CallBehaviorAction)
					|| (value != null && !Util.isInstanceOf(value, M2Element.Behavior))) {
				String message = String.format("The feature %s cannot set value %s to %s", feature, value, eObj);
				throw new MPInvalidException(message);
			}

			doSet(eObj, feature, value, oldValue);

			// Sync Pins
			List<Param> params = initParamList(value);
			// true selects the argument side and in/inout parameters, false the result side and
			// out/inout/return parameters; an inout parameter gets a pin on both sides.
			boolean syncInputPins = true, syncOutputPins = false;
			syncPins(eObj, params, syncInputPins);
			syncPins(eObj, params, syncOutputPins);
		}

		/**
		 * Matches pins to the filtered parameters by position, reuses the overlapping pins, then
		 * deletes surplus pins from the end or appends missing ones.
		 */
		private void syncPins(EObject eObj, List<Param> params, boolean isInParam) throws MPException {
			EStructuralFeature feature = isInParam ? M2Element.InvocationAction$argument : M2Element.CallAction$result;
			Predicate<Param> predicate = isInParam ? Param::isInParam : Param::isOutParam;

			// Copied so that deleting pins below does not shift the indexes being read from this
			// list.
			List<EObject> pins = new ArrayList<>(Util.getEList(eObj, feature)); // duplicate list
			List<Param> filteredParams = params.stream().filter(predicate).collect(Collectors.toList());

			int nParams = filteredParams.size();
			int nPins = pins.size();
			int i = 0;

			// Sync parameters and pins one-by-one:
			for (i = 0; i < nPins && i < nParams; ++i) {
				EObject pin = pins.get(i);
				Param param = filteredParams.get(i);

				doSet(pin, M2Element.NamedElement$name, param.name, pin.eGet(M2Element.NamedElement$name));
				doSet(pin, M2Element.Element$syncElement, param.param, pin.eGet(M2Element.Element$syncElement));
				doSet(pin, M2Element.TypedElement$type, param.type, pin.eGet(M2Element.TypedElement$type));
			}

			// Example: 3 pins and 1 parameter delete the pins at indexes 2 and 1 and keep index 0;
			// 1 pin and 3 parameters append pins for parameters 1 and 2; equal counts run neither
			// loop body.
			if (nParams < nPins) {

				// Remove pins:
				for (i = 0; i < nPins - nParams; ++i) {
					EObject pin = pins.get(nPins - i - 1);
					// The pin's link to its parameter is recorded and cleared, both through
					// doUnset and on the EObject, before the adapter deletes it.
					Object syncElement = pin.eGet(M2Element.Element$syncElement);
					doUnset(pin, M2Element.Element$syncElement, syncElement);
					pin.eUnset(M2Element.Element$syncElement);

					// Manually interact with TWC's adapter (!)
					((TwcAdapter) adapter).deleteElement(pin);

					// After deletion the recorded link is put back on the pin object and cleared
					// once more through doUnset.
					pin.eSet(M2Element.Element$syncElement, syncElement);
					doUnset(pin, M2Element.Element$syncElement, syncElement);
				}
			} else {

				// Add pins:
				for (i = 0; i < nParams - nPins; ++i) {
					// Missing parameters start right after the last reused pin.
					int index = nPins + i;
					Param param = filteredParams.get(index);

					createAndAddPin(adapter, eObj, feature, param);
				}
			}
		}
	}

	/**
	 * Handles adding to Behavior.ownedParameter and creates the matching activity parameter nodes
	 * and pins for the new parameter.
	 */
	public static class Parameter extends MPAbstractModifier {
		/**
		 * Class constructor.
		 * 
		 * @param adapter The adapter.
		 */
		public Parameter(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		public EModelElement getModificationCriteria() {
			return M2Element.Behavior$ownedParameter;
		}

		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return eobj.eGet(feature);
		}

		public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
			// The owner must be a Behavior and the value a Parameter.
			if (!(Util.isInstanceOf(eObj, M2Element.Behavior) && Util.isInstanceOf(value, M2Element.Parameter))) {
				throw new MPInvalidException(String.format("Element %s, feature %s, and value %s are not compatible",
						eObj, feature, value));
			}
			// The index argument is not passed on to doAdd.
			doAdd(eObj, feature, value);

			Param param = Param.valueOf((EObject) value);

			// Both nodes below share this map, which binds each node to the new parameter.
			Map<EStructuralFeature, Object> inits = Collections.singletonMap(M2Element.ActivityParameterNode$parameter,
					value);
			// An in parameter gets one node, out or return gets one, and inout passes both checks
			// and gets two, which is the count syncActivityParameterNode later requires of inout;
			// a null direction gets none.
			if (param.isInParam()) {
				EObject node = adapter.instantiate(M2Element.ActivityParameterNode, inits);
				doAdd(eObj, M2Element.Activity$node, node);
			}
			if (param.isOutParam()) {
				EObject node = adapter.instantiate(M2Element.ActivityParameterNode, inits);
				doAdd(eObj, M2Element.Activity$node, node);
			}

			// Each CallBehaviorAction that calls this behavior gets a new pin per side the
			// parameter uses, appended after its existing pins.
			List<EObject> actions = Util.getEList(eObj, M2Element.Behavior$_callBehaviorActionOfBehavior);
			for (EObject action : actions) {
				if (param.isInParam()) {
					createAndAddPin(adapter, action, M2Element.InvocationAction$argument, param);
				}
				if (param.isOutParam()) {
					createAndAddPin(adapter, action, M2Element.CallAction$result, param);
				}
			}
		}
	}

	/**
	 * Handles Parameter.direction and adds or removes pins and activity parameter nodes when the
	 * parameter moves between in, out, inout and return.
	 */
	public static class Direction extends MPAbstractModifier {
		/**
		 * Class constructor.
		 * 
		 * @param adapter The adapter.
		 */
		public Direction(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		public EModelElement getModificationCriteria() {
			return M2Element.Parameter$direction;
		}

		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return eobj.eGet(feature);
		}

		public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
			doSet(eObj, initFeature, initFeatureValue, null);
			return eObj;
		}

		/**
		 * True while a parameter direction change is being applied by this modifier.
		 */
		public static boolean isSetting = false;

		public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
			isSetting = true;
			try {
				setDirection(eObj, feature, value, oldValue);
			} finally {
				isSetting = false;
			}
		}

		private void setDirection(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
			EObject param = eObj;

			// Both the new and the old value must be one of the four direction constants, so a
			// parameter whose old direction is null is rejected.
			if (!(Param.isRightType(value) && Param.isRightType(oldValue))) {
				throw new MPInvalidException(String.format("Element %s, feature %s, and value %s are not compatible",
						param, feature, value));
			}

			// Proceed:
			doSet(param, feature, value, oldValue);
			// Both snapshots are read from the same parameter after the write and differ only in
			// the direction overwritten on each, so name and type already reflect the parameter.
			Param oldParam = Param.valueOf(param);
			oldParam.direction = (Enumerator) oldValue;
			Param newParam = Param.valueOf(param);
			newParam.direction = (Enumerator) value;

			// The container of the parameter is taken as the owning behavior.
			EObject behavior = param.eContainer();

			// Get contained CallBehaviorAction (s) and sync related Pins:
			List<EObject> actions = Util.getEList(behavior, M2Element.Behavior$_callBehaviorActionOfBehavior);
			// Copied before any deletion so that removals below do not change the list being
			// filtered.
			List<EObject> pins = new ArrayList<>(Util.getEList(param, M2Element.Element$_elementOfSyncElement));

			// ADD input pins
			if (!oldParam.isInParam() && newParam.isInParam()) {
				for (EObject action : actions) {
					createAndAddPin(adapter, action, M2Element.InvocationAction$argument, newParam);
				}
			}

			// ADD output pins
			if (!oldParam.isOutParam() && newParam.isOutParam()) {
				for (EObject action : actions) {
					createAndAddPin(adapter, action, M2Element.CallAction$result, newParam);
				}
			}

			// REMOVE input pins
			if (oldParam.isInParam() && !newParam.isInParam()) {
				// Input pins synced to this parameter are removed from every calling action at
				// once.
				List<EObject> inputPins = pins.stream().filter(p -> Util.isInstanceOf(p, M2Element.InputPin))
						.collect(Collectors.toList());

				for (EObject pin : inputPins) {
					// Manually interact with TWC's adapter (!)
					((TwcAdapter) adapter).deleteElement(pin);
				}
			}

			// REMOVE output pins
			if (oldParam.isOutParam() && !newParam.isOutParam()) {
				// Output pins synced to this parameter are removed from every calling action at
				// once.
				List<EObject> outputPins = pins.stream().filter(p -> Util.isInstanceOf(p, M2Element.OutputPin))
						.collect(Collectors.toList());

				for (EObject pin : outputPins) {
					// Manually interact with TWC's adapter (!)
					((TwcAdapter) adapter).deleteElement(pin);
				}
			}

			// Get contained ActivityParameterNode(s):
			// nodes.direction ==> nodes...edges.direction
			// in ==> [outgoing]
			// out/return ==> [incoming]
			// inout ==> Two[outgoing, incoming]

			syncActivityParameterNode(param, oldParam, newParam);
		}

		/**
		 * Sorts the parameter's nodes by their object flows, then deletes or creates nodes so that
		 * an in parameter keeps one node, out or return keeps one, and inout keeps two.
		 */
		private void syncActivityParameterNode(EObject param, Param oldParam, Param newParam) throws MPException {
			// An unchanged direction leaves the nodes alone.
			if (Objects.equals(newParam.direction, oldParam.direction)) {
				return;
			}

			List<EObject> nodes = Util.getEList(param, M2Element.Parameter$_activityParameterNodeOfParameter);
			// TODO: support assertion of mixing (nodes.size()>2 ==> parameter direction INOUT ? 2 : 1)
			if (nodes.size() > 2 || (PARAMETER_INOUT.equals(oldParam.direction) && nodes.size() != 2)) {
				throw new MPIllegalStateException(param + " and " + nodes + " are not in sync.");
			}

			EObject inNode = null, outNode = null;
			EObject unusedNode = null, duplicateNode = null;

			// Loop through nodes to set flags:
			int nNodes = 0;
			// A node with outgoing flows counts as the in node, one with incoming flows as the out
			// node and one with neither as unused; a second node of the same kind is recorded in
			// duplicateNode.
			for (EObject node : nodes) {
				++nNodes;
				// ActivityParameterNode.outgoing
				List<EObject> outgoing = Util.getEList(node, M2Element.ActivityNode$outgoing);
				// ActivityParameterNode.incoming
				List<EObject> incoming = Util.getEList(node, M2Element.ActivityNode$incoming);

				if (!outgoing.isEmpty()) {
					// IN nodes:
					// Latest IN node can be marked as the duplicate:
					if (inNode == null) {
						inNode = node;
					} else {
						duplicateNode = node;
					}
					// A node with both incoming and outgoing flows aborts the change.
					if (!incoming.isEmpty()) {
						// the said-to-be impossible state :|
						throw new MPIllegalStateException(node + " has both incoming and outgoing object flows.");
					}
				} else if (!incoming.isEmpty()) {
					// OUT nodes:
					// Latest OUT node can be marked as the duplicate:
					if (outNode == null) {
						outNode = node;
					} else {
						duplicateNode = node;
					}
				} else {
					if (unusedNode == null) {
						unusedNode = node;
					} else {
						duplicateNode = unusedNode;
					}
				}
			}

			// Store parameters for new parameter node creation if need be:
			Map<EStructuralFeature, Object> inits = new HashMap<>();
			inits.put(M2Element.ActivityParameterNode$parameter, param);
			inits.put(M2Element.ActivityNode$activity, param.eContainer());
			inits.put(M2Element.NamedElement$name, param.eGet(M2Element.NamedElement$name));

			// Example from inout with nodes A (outgoing) and B (no flows): A stays and B is
			// deleted; with B alone it is kept as the in node and nothing is created; with no
			// nodes a new one is created.
			if (PARAMETER_IN.equals(newParam.direction)) {
				if (outNode != null) {
					// Delete OUT
					((TwcAdapter) adapter).deleteElement(outNode);
				}

				if (duplicateNode != null) {
					// Delete any IN duplicates
					((TwcAdapter) adapter).deleteElement(duplicateNode);
				}

				if (inNode != null) {
					if (unusedNode != null) {
						// IN exists ==> delete unused node:
						((TwcAdapter) adapter).deleteElement(unusedNode);
					}
				} else if (unusedNode == null) {
					// Create IN
					adapter.instantiate(M2Element.ActivityParameterNode, inits);
				}
			} else if (PARAMETER_OUT.equals(newParam.direction) || PARAMETER_RETURN.equals(newParam.direction)) {
				// Mirrors the in case: the in node and any duplicate are deleted, an unused node
				// is deleted when an out node exists, and a node is created only when none
				// remains.
				if (inNode != null) {
					// Delete IN
					((TwcAdapter) adapter).deleteElement(inNode);
				}
				if (duplicateNode != null) {
					// Delete any OUT duplicates
					((TwcAdapter) adapter).deleteElement(duplicateNode);
				}

				if (outNode != null) {
					if (unusedNode != null) {
						// OUT exists ==> delete unused node:
						((TwcAdapter) adapter).deleteElement(unusedNode);
					}
				} else if (unusedNode == null) {
					// Create OUT
					adapter.instantiate(M2Element.ActivityParameterNode, inits);
				}
			} else { // INOUT
				// nNodes counted every node, so inout only tops up to two; example: from in with
				// one node, one node is created.
				for (; nNodes < 2; ++nNodes) {
					// Create INOUT
					adapter.instantiate(M2Element.ActivityParameterNode, inits);
				}
			}
		}
	}

	/**
	 * A null behavior yields an empty list; otherwise one Param snapshot per owned parameter, in
	 * order.
	 */
	private static List<Param> initParamList(Object behavior) {
		if (behavior == null) {
			return Collections.emptyList();
		}
		return Util.getEList((EObject) behavior, M2Element.Behavior$ownedParameter).stream().map(Param::valueOf)
				.collect(Collectors.toList());
	}

	/**
	 * Handles adding to InvocationAction.argument and, on a CallBehaviorAction with a behavior,
	 * creates a new in parameter for the pin and mirrors it on the other callers.
	 */
	public static class Argument extends MPAbstractModifier {
		/**
		 * Class constructor.
		 * 
		 * @param adapter The adapter.
		 */
		public Argument(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		public EModelElement getModificationCriteria() {
			return M2Element.InvocationAction$argument;
		}

		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return eobj.eGet(feature);
		}

		public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
			// Only InputPins are accepted as arguments.
			if (!Util.isInstanceOf(value, M2Element.InputPin)) {
				throw new MPInvalidException(String.format("Element %s, feature %s, and value %s are not compatible",
						eObj, feature, value));
			}
			doAdd(eObj, feature, value, index);

			// Other invocation actions and actions with no behavior just keep the added pin.
			if (!Util.isInstanceOf(eObj, M2Element.CallBehaviorAction)) {
				return;
			}

			EObject behavior = (EObject) eObj.eGet(M2Element.CallBehaviorAction$behavior);
			if (behavior == null) {
				return;
			}

			// Create new parameter and make it the syncElement of the input pin
			Map<EStructuralFeature, Object> inits = Collections.singletonMap(M2Element.Parameter$direction,
					PARAMETER_IN);
			// The new parameter is appended to the behavior and becomes the added pin's
			// syncElement, and it gets one activity parameter node.
			EObject parameter = adapter.instantiate(M2Element.Parameter, inits);
			doAdd(behavior, M2Element.Behavior$ownedParameter, parameter);
			doSet((EObject) value, M2Element.Element$syncElement, parameter, null);

			inits = Collections.singletonMap(M2Element.ActivityParameterNode$parameter, parameter);
			EObject paramNode = adapter.instantiate(M2Element.ActivityParameterNode, inits);
			doAdd(behavior, M2Element.Activity$node, paramNode);

			// These pins carry only their syncElement; they get no name or type here.
			inits = Collections.singletonMap(M2Element.Element$syncElement, parameter);

			for (EObject action : Util.getEList(behavior, M2Element.Behavior$_callBehaviorActionOfBehavior)) {
				// The action that received the pin is skipped because it already holds the pin
				// synced to the new parameter.
				if (action.equals(eObj)) {
					continue;
				}

				EObject pin = adapter.instantiate(M2Element.InputPin, inits);
				doAdd(action, M2Element.InvocationAction$argument, pin);
			}
		}

		@Override
		public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
			// TODO remove parameter
			super.remove(eObj, feature, value);
		}
	}

	/**
	 * Mirrors Argument for CallAction.result: accepts OutputPins and creates an out parameter, a
	 * node and output pins on the other callers.
	 */
	public static class Result extends MPAbstractModifier {
		/**
		 * Class constructor.
		 * 
		 * @param adapter The adapter.
		 */
		public Result(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		public EModelElement getModificationCriteria() {
			return M2Element.CallAction$result;
		}

		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return eobj.eGet(feature);
		}

		public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
			if (!Util.isInstanceOf(value, M2Element.OutputPin)) {
				throw new MPInvalidException(String.format("Element %s, feature %s, and value %s are not compatible",
						eObj, feature, value));
			}
			doAdd(eObj, feature, value, index);

			if (!Util.isInstanceOf(eObj, M2Element.CallBehaviorAction)) {
				return;
			}

			EObject behavior = (EObject) eObj.eGet(M2Element.CallBehaviorAction$behavior);
			if (behavior == null) {
				return;
			}

			// Create new parameter and make it the syncElement of the output pin
			Map<EStructuralFeature, Object> inits = Collections.singletonMap(M2Element.Parameter$direction,
					PARAMETER_OUT);
			// The new parameter is appended to the behavior and becomes the added pin's
			// syncElement, and it gets one activity parameter node.
			EObject parameter = adapter.instantiate(M2Element.Parameter, inits);
			doAdd(behavior, M2Element.Behavior$ownedParameter, parameter);
			doSet((EObject) value, M2Element.Element$syncElement, parameter, null);

			inits = Collections.singletonMap(M2Element.ActivityParameterNode$parameter, parameter);
			EObject paramNode = adapter.instantiate(M2Element.ActivityParameterNode, inits);
			doAdd(behavior, M2Element.Activity$node, paramNode);

			// These pins carry only their syncElement; they get no name or type here.
			inits = Collections.singletonMap(M2Element.Element$syncElement, parameter);

			for (EObject action : Util.getEList(behavior, M2Element.Behavior$_callBehaviorActionOfBehavior)) {
				// The action that received the pin is skipped because it already holds the pin
				// synced to the new parameter.
				if (action.equals(eObj)) {
					continue;
				}

				EObject pin = adapter.instantiate(M2Element.OutputPin, inits);
				doAdd(action, M2Element.CallAction$result, pin);
			}
		}
	}

	/**
	 * Handles NamedElement.name and derives names for slot instances, activity parameter nodes and
	 * pins from the new name.
	 */
	public static class Name extends MPAbstractModifier {
		/**
		 * Class constructor.
		 * 
		 * @param adapter The adapter.
		 */
		public Name(final MPBaseAdapter adapter) throws MPException {
			super(adapter);
		}

		public EModelElement getModificationCriteria() {
			return M2Element.NamedElement$name;
		}

		public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
			return eobj.eGet(feature);
		}

		public EObject init(EObject eObj, EStructuralFeature initFeature, Object initFeatureValue) throws MPException {
			doSet(eObj, initFeature, initFeatureValue, null);
			return eObj;
		}

		public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
			// Renaming an instance specification names the still unnamed instances held in its
			// qualifying slots.
			if (Util.isInstanceOf(eObj, TwcConstants.InstanceSpecification)) {
				// --> Set names of the slot instances
				List<EObject> slots = Util.getEList(eObj, TwcConstants.InstanceSpecification$slot);
				for (EObject slot : slots) {

					EObject definingFeature = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
					// --> only part properties and associated MBPLE features are handled
					if (!StereotypeUtil.isPartProperty(definingFeature)
							&& !(StereotypeUtil.isMbpleFeature(definingFeature)
									&& definingFeature.eGet(M2Element.Property$association) != null)) {
						continue;
					}

					// Instances are taken from each slot value's InstanceValue.instance; null
					// entries are skipped below.
					List<EObject> instances = Util.getEList(slot, TwcConstants.Slot$value).stream()
							.map(v -> (EObject) v.eGet(TwcConstants.InstanceValue$instance)).collect(Collectors.toList());

					if (instances.isEmpty()) {
						continue;
					}

					Object upperValue = definingFeature.eGet(M2Element.MultiplicityElement$upper);
					// Only an integer upper bound other than 1 adds an index suffix
					boolean isMultiple = upperValue instanceof Integer && !upperValue.equals(1);
					// Increments only when a name is written, so skipped instances use up no
					// index.
					int idx = 1;

					for (EObject instance : instances) {
						// Instances that already have a name are left as they are.
						if (instance == null || instance.eIsSet(M2Element.NamedElement$name)) {
							continue;
						}

						// Only the first classifier is used; an instance with no classifier makes
						// get(0) throw.
						EObject classifier = (EObject) Util.getEList(instance,
								TwcConstants.InstanceSpecification$classifier).get(0);
						String idxSuffix = isMultiple ? String.format("[%d]", idx++) : "";
						String name = value + "." + classifier.eGet(M2Element.NamedElement$name) + idxSuffix;

						adapter.set(instance, M2Element.NamedElement$name, name);
					}
				}
			} else if (Util.isInstanceOf(eObj, M2Element.Parameter)) {
				// --> Set names of ActivityParameterNode
				for (EObject apn : Util.getEList(eObj, M2Element.Parameter$_activityParameterNodeOfParameter)) {
					doSet(apn, feature, value, oldValue);
				}

				// --> Set names of Pin Nodes
				// TODO check this functionality for added pins, the syncElement and name might need specific setting!
				for (EObject pin : Util.getEList(eObj, M2Element.Element$_elementOfSyncElement)) {
					if (!Util.isInstanceOf(pin, M2Element.Pin)) {
						continue;
					}
					String name = (String) pin.eGet(feature);
					// Only pins still carrying the parameter's old name follow it; example:
					// renaming "x" to "y" renames a pin named "x" and keeps a pin renamed to
					// "in1".
					if (Objects.equals(name, oldValue)) {
						// TODO tag as parameter sync ?
						doSet(pin, feature, value, oldValue);
					}
				}
			}
			// The element itself is renamed last, whatever its kind.
			doSet(eObj, feature, value, oldValue);
		}
	}

	private static void createAndAddPin(MPBaseAdapter adapter, EObject owner, EStructuralFeature feature, Param param)
			throws MPException {
		// The result feature gets an OutputPin; any other feature gets an InputPin.
		EClass eClass = M2Element.CallAction$result.equals(feature) ? M2Element.OutputPin : M2Element.InputPin;
		Map<EStructuralFeature, Object> inits = new HashMap<>();
		inits.put(M2Element.NamedElement$name, param.name);
		inits.put(M2Element.Element$syncElement, param.param);
		// Type is passed only when the parameter has it set, so an unset type stays unset on the
		// pin.
		if (param.isTypeSet) {
			inits.put(M2Element.TypedElement$type, param.type);
		}
		EObject pin = adapter.instantiate(eClass, inits);
		adapter.doAdd(owner, feature, pin);
	}

	/**
	 * Snapshot of a parameter's values at the time valueOf runs; later changes to the parameter
	 * are not reflected.
	 */
	private static class Param {
		private EObject param;
		private String name;
		private Enumerator direction;

		private EObject type;
		private boolean isTypeSet;

		static Param valueOf(EObject param) {
			Param p = new Param();
			p.param = param;
			p.name = (String) param.eGet(M2Element.NamedElement$name);
			p.direction = (Enumerator) param.eGet(M2Element.Parameter$direction);

			// Recorded separately from type so that an unset type can be told apart from one that
			// is set.
			p.isTypeSet = param.eIsSet(M2Element.TypedElement$type);
			p.type = (EObject) param.eGet(M2Element.TypedElement$type);

			return p;
		}

		/**
		 * Accepts only the four direction constants; null or any other value gives false.
		 */
		static boolean isRightType(Object type) {
			return PARAMETER_IN.equals(type) || PARAMETER_INOUT.equals(type) || PARAMETER_OUT.equals(type)
					|| PARAMETER_RETURN.equals(type);
		}

		/**
		 * inout counts as both input and output, return counts as output, and a null direction as
		 * neither.
		 */
		boolean isInParam() {
			return PARAMETER_IN.equals(direction) || PARAMETER_INOUT.equals(direction);
		}

		boolean isOutParam() {
			return PARAMETER_OUT.equals(direction) || PARAMETER_INOUT.equals(direction)
					|| PARAMETER_RETURN.equals(direction);
		}

	}

}
