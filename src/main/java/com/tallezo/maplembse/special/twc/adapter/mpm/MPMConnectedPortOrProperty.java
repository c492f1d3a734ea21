/*
 * Treats the connectors between Properties and Ports as a list-valued feature. get lists, for each
 * connector end of a property, the roles at that connector's other ends. add first checks with
 * canConnect that the two owners are structurally related. It then builds a Connector with two
 * ConnectorEnds and lets resolvePartWithPort choose the classifier that owns it, setting
 * partWithPort when a port is reached through a part. Connectors touching constraint parameters or
 * constraint properties are marked as binding connectors. remove deletes a connector joining the
 * two given properties. Part candidates are non-Port Properties that have an association and are
 * typed by a property's owning class.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.generic.uml.adapter.mpa.MPANM_Connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMConnectedPortOrProperty extends MPAbstractModifier {

    private static final Logger LOGGER = Logger.getLogger(MPMConnectedPortOrProperty.class);

    public MPMConnectedPortOrProperty(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
        // Both the feature owner and the value must be Properties; anything else raises
        // MPInvalidException.
        if (Util.isInstanceOf(eObj, M2Element.Property) && Util.isInstanceOf(value, M2Element.Property)) {
            assert (eObj != null || value != null);
            EObject role = (EObject) value;
            // The relation check runs before any element is created, so a rejected pair leaves the
            // model unchanged.
            this.canConnect(eObj, role);
            EObject connector = Util.instantiateEClass(M2Element.Connector);
            EObject end = Util.instantiateEClass(M2Element.ConnectorEnd);
            EObject end2 = Util.instantiateEClass(M2Element.ConnectorEnd);
            // The first end's role is the feature owner and the second end's role is the added
            // value. resolvePartWithPort relies on this pairing of end with role.
            this.doSet(end, M2Element.ConnectorEnd$role, eObj, null);
            this.doSet(end2, M2Element.ConnectorEnd$role, role, null);
            this.doAdd(connector, M2Element.Connector$end, end);
            this.doAdd(connector, M2Element.Connector$end, end2);
            // A single constraint parameter or constraint property on either side is enough to
            // make this a binding connector.
            if (StereotypeUtil.isConstraintParameter(eObj) || StereotypeUtil.isConstraintParameter(role)
                    || StereotypeUtil.isConstraintProperty(eObj) || StereotypeUtil.isConstraintProperty(role)) {
                StereotypeUtil.setBindingConnector(adapter, connector);
            }
            // Returns prop1's owning class when no part route matches, so a connector between two
            // parts of one class lands in that class.
            EObject ownerClass = this.resolvePartWithPort(eObj, end, role, end2);
            this.doAdd(ownerClass, M2Element.StructuredClassifier$ownedConnector, connector);
            // Watches the owner's connectors, the connector's ends and both roles, so get sees
            // later edits.
            addNotificationModifier(ownerClass, MPANM_Connector.classifierConnectorNM);
            addNotificationModifier(connector, MPANM_Connector.connectorConnectorEndNM);
            addNotificationModifier(end, MPANM_Connector.connectorEndRoleNM);
            addNotificationModifier(end2, MPANM_Connector.connectorEndRoleNM);
        } else {
            throw new MPInvalidException("Invalid for " + feature + " " + value);
        }
    }

    /**
     * Accepts the pair when any of these holds: both properties share a container; a part typed by
     * p1's owner sits in p2's owner, or the reverse; a part of each is owned by one common class;
     * or either side is a constraint parameter. Example: a port on Engine and a property of Car
     * are accepted when Car owns an associated part typed Engine. Otherwise the qualified names
     * are logged and MPInvalidException is thrown.
     */
    private void canConnect(EObject p1, EObject p2) throws MPInvalidException {
        EObject c1 = p1.eContainer();
        EObject c2 = p2.eContainer();
        if (c1.equals(c2)) {
            return;
        }
        List<EObject> l1 = this.listPartCandidates(p1);
        EObject part = l1.stream().filter((EObject e) -> c2.equals(e.eGet(M2Element.Property$UMLClass)))
                .findFirst().orElse(null);
        if (part != null) {
            return;
        }
        List<EObject> l2 = this.listPartCandidates(p2);
        part = l2.stream().filter((EObject e) -> c1.equals(e.eGet(M2Element.Property$UMLClass)))
                .findFirst().orElse(null);
        if (part != null) {
            return;
        }

        for (EObject eo1 : l1) {
            for (EObject eo2 : l2) {
                Object o = eo1.eGet(M2Element.Property$UMLClass);
                if (o != null && o.equals(eo2.eGet(M2Element.Property$UMLClass))) {
                    return;
                }
            }
        }

        if (StereotypeUtil.isConstraintParameter(p1) || StereotypeUtil.isConstraintParameter(p2)) {
            return;
        }

        LOGGER.error("MapleMBSE cannot create a connector because there is no relation between " + c1.eGet(M2Element.NamedElement$qualifiedName) + " and " + c2.eGet(M2Element.NamedElement$qualifiedName));
        throw new MPInvalidException("MapleMBSE cannot create a connector at this time.");
    }

    /**
     * Fallback: the connector is owned by the first property's class, or the result is null if
     * that property is not owned by a class.
     */
    private EObject caseNoPartNoPart(EObject prop1, EObject prop2) {
        return (EObject) prop1.eGet(M2Element.Property$UMLClass);
    }

    /**
     * v2 is a part typed by p2's owner. When prop1 and v2 are owned by the same class (compared by
     * identity), end2 is routed through v2 with the nested connector end stereotype, and that
     * class becomes the connector's owner.
     */
    private EObject caseNoPartPart(EObject prop1, EObject p2, EObject v2, EObject end2) throws MPException {
        EObject c1 = (EObject) prop1.eGet(M2Element.Property$UMLClass);
        EObject c2 = (EObject) v2.eGet(M2Element.Property$UMLClass);
        if (c1 == null || c2 == null) {
            return null;
        }
        if (c1 == c2) {
            this.doSet(end2, M2Element.ConnectorEnd$partWithPort, v2, null);
            ElementUtil.setNestedConnectorEndStereotype(this.adapter, end2, v2);
            return c1;
        }
        return null;
    }

    /**
     * Both ends are routed through parts. This applies only when parts v1 and v2 are owned by the
     * same class; otherwise the result is null and the caller tries the next pair.
     */
    private EObject casePartPart(EObject p1, EObject v1, EObject end1, EObject p2, EObject v2, EObject end2) throws MPException {

        EObject c1 = (EObject) v1.eGet(M2Element.Property$UMLClass);
        EObject c2 = (EObject) v2.eGet(M2Element.Property$UMLClass);
        if (c1 == null || c2 == null) {
            return null;
        }
        if (c1 == c2) {
            this.doSet(end1, M2Element.ConnectorEnd$partWithPort, v1, null);
            this.doSet(end2, M2Element.ConnectorEnd$partWithPort, v2, null);
            ElementUtil.setNestedConnectorEndStereotype(this.adapter, end1, v1);
            ElementUtil.setNestedConnectorEndStereotype(this.adapter, end2, v2);
            return c1;
        }
        return null;
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, M2Element.Property)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        EList<EObject> result = new BasicEList<>();
        List<EObject> ends = Util.getEList(eobj, M2Element.ConnectableElement$end);
        for (EObject end : ends) {
            // A connector end's container is its connector, so this reaches the connector without
            // a reverse reference.
            EObject connector = end.eContainer();
            this.addNotificationModifier(connector, MPANM_Connector.connectorConnectorEndNM);
            this.addNotificationModifierOwner(connector, MPANM_Connector.classifierConnectorNM);
            this.addNotificationModifier(end, MPANM_Connector.connectorEndRoleNM);
            List<EObject> ends2 = Util.getEList(connector, M2Element.Connector$end);
            for (EObject end2 : ends2) {
                if (end.equals(end2)) {
                    continue;
                }
                EObject role = (EObject) end2.eGet(M2Element.ConnectorEnd$role);
                result.add(role);
                this.addNotificationModifier(end2, MPANM_Connector.connectorEndRoleNM);
            }
        }
        return result;
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_ConnectedPropertyOrPort();
    }

    /**
     * Collects the typed elements whose type is p's owning class, and keeps only Properties that
     * are not Ports and belong to an association. These are the places where p's class is used as
     * a part.
     */
    private List<EObject> listPartCandidates(EObject p) {
        EObject c = (EObject) p.eGet(M2Element.Property$UMLClass);
        @SuppressWarnings("unchecked")
        Collection<EObject> tes = Util.getEList(c, M2Element.Type$_typedElementOfType);
        List<EObject> parts = new ArrayList<>(tes.size());
        EObject assoc;
        for (EObject te : tes) {
            if (Util.isInstanceOf(te, M2Element.Port) || !Util.isInstanceOf(te, M2Element.Property)) {
                continue;
            }
            assoc = (EObject) te.eGet(M2Element.Property$association);
            if (assoc == null) {
                continue;
            }
            parts.add(te);
        }
        return parts;
    }

    @Override
    public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
        if (!Util.isInstanceOf(eObj, M2Element.Property) || !Util.isInstanceOf(value, M2Element.Property)) {
            throw new MPAccessException("Invalid for " + feature + " " + value);
        }
        EObject prop = (EObject) value;
        Collection<EObject> ends = Util.getEList(prop, M2Element.ConnectableElement$end);
        EObject toDelete = null;
        for (EObject connectorEnd : ends) {
            EObject connector = connectorEnd.eContainer();
            EList<EObject> ends2 = Util.getEList(connector, M2Element.Connector$end);
            for (EObject connectorEnd2 : ends2) {
                if (eObj == connectorEnd2.eGet(M2Element.ConnectorEnd$role)) {
                    toDelete = connector;
                    break;
                }
            }
        }
        this.adapter.delete(toDelete);
    }

    /**
     * Tries each part that types p2's owner and returns the first class where prop1 can reach that
     * part directly; end2 is updated only for the match.
     */
    private EObject resolvePart(EObject prop1, EObject p2, EObject end2) throws MPException {
        List<EObject> v2s = this.listPartCandidates(p2);
        for (EObject v2 : v2s) {
            EObject c = this.caseNoPartPart(prop1, p2, v2, end2);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Tries every pair of part candidates and stops at the first pair owned by one class. Both
     * ends are then set to partWithPort.
     */
    private EObject resolveParts(EObject p1, EObject end1, EObject p2, EObject end2) throws MPException {
        List<EObject> v1s = this.listPartCandidates(p1);
        List<EObject> v2s = this.listPartCandidates(p2);
        for (EObject v1 : v1s) {
            for (EObject v2 : v2s) {
                EObject c = this.casePartPart(p1, v1, end1, p2, v2, end2);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * The order of attempts matters. When both are ports, routing both through parts is tried
     * first. Then the second port is routed through a part, then the first. The fallback is the
     * first property's class. Example: a Car property and a port on Engine, with Car owning part
     * engine:Engine, give end2.partWithPort = engine and a connector owned by Car.
     */
    private EObject resolvePartWithPort(EObject prop1, EObject end1, EObject prop2, EObject end2) throws MPException {
        EObject c1, cPart1, cPart2;
        if (Util.isInstanceOf(prop2, M2Element.Port)) {
            if (Util.isInstanceOf(prop1, M2Element.Port)) {
                c1 = this.resolveParts(prop1, end1, prop2, end2);
                if (c1 != null) {
                    return c1;
                }
            }
            cPart2 = this.resolvePart(prop1, prop2, end2);
            if (cPart2 != null) {
                return cPart2;
            }
        }
        if (Util.isInstanceOf(prop1, M2Element.Port)) {
            cPart1 = this.resolvePart(prop2, prop1, end1);
            if (cPart1 != null) {
                return cPart1;
            }
        }
        return this.caseNoPartNoPart(prop1, prop2);
    }

}
