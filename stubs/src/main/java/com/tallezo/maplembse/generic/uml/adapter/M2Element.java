/*
 * Stand-in for the host application's generic UML adapter: the holder of the UML metamodel
 * constants. The fields are filled by name (X is EClass or EEnum X, X$f is feature f of X) when the
 * TWC side injects its metamodel (TwcInject.inject()).
 */
package com.tallezo.maplembse.generic.uml.adapter;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

public class M2Element {
    // @formatter:off
    public static EPackage ePACKAGE;

    public static EEnum AggregationKind;
    public static EEnum ParameterDirectionKind;

    public static EClass Activity;
    public static EClass ActivityNode;
    public static EClass ActivityParameterNode;
    public static EClass Association;
    public static EClass Behavior;
    public static EClass CallBehaviorAction;
    public static EClass Class;
    public static EClass Classifier;
    public static EClass Comment;
    public static EClass ConnectableElement;
    public static EClass Connector;
    public static EClass ConnectorEnd;
    public static EClass Constraint;
    public static EClass Dependency;
    public static EClass DurationConstraint;
    public static EClass Element;
    public static EClass Enumeration;
    public static EClass EnumerationLiteral;
    public static EClass Generalization;
    public static EClass InputPin;
    public static EClass InstanceValue;
    public static EClass LiteralBoolean;
    public static EClass LiteralInteger;
    public static EClass LiteralNull;
    public static EClass LiteralReal;
    public static EClass LiteralString;
    public static EClass LiteralUnlimitedNatural;
    public static EClass Model;
    public static EClass NamedElement;
    public static EClass OpaqueExpression;
    public static EClass OutputPin;
    public static EClass Package;
    public static EClass PackageableElement;
    public static EClass Parameter;
    public static EClass Pin;
    public static EClass Port;
    public static EClass Property;
    public static EClass StructuralFeature;
    public static EClass StructuredClassifier;
    public static EClass Vertex;

    public static EStructuralFeature Activity$node;
    public static EStructuralFeature ActivityNode$activity;
    public static EStructuralFeature ActivityNode$incoming;
    public static EStructuralFeature ActivityNode$outgoing;
    public static EStructuralFeature ActivityParameterNode$parameter;
    public static EStructuralFeature Association$memberEnd;
    public static EStructuralFeature Association$ownedEnd;
    public static EStructuralFeature Behavior$_callBehaviorActionOfBehavior;
    public static EStructuralFeature Behavior$ownedParameter;
    public static EStructuralFeature CallAction$result;
    public static EStructuralFeature CallBehaviorAction$behavior;
    public static EStructuralFeature Class$_classOfSuperClass;
    public static EStructuralFeature Class$nestedClassifier;
    public static EStructuralFeature Classifier$general;
    public static EStructuralFeature Classifier$generalization;
    public static EStructuralFeature Comment$annotatedElement;
    public static EStructuralFeature ConnectableElement$end;
    public static EStructuralFeature Connector$end;
    public static EStructuralFeature ConnectorEnd$partWithPort;
    public static EStructuralFeature ConnectorEnd$role;
    public static EStructuralFeature Constraint$specification;
    public static EStructuralFeature Dependency$client;
    public static EStructuralFeature Dependency$supplier;
    public static EStructuralFeature Duration$observation;
    public static EStructuralFeature Element$_elementOfSyncElement;
    public static EStructuralFeature Element$_relationshipOfRelatedElement;
    public static EStructuralFeature Element$ownedComment;
    public static EStructuralFeature Element$syncElement;
    public static EStructuralFeature Enumeration$ownedLiteral;
    public static EStructuralFeature EnumerationLiteral$enumeration;
    public static EStructuralFeature Generalization$general;
    public static EStructuralFeature Generalization$specific;
    public static EStructuralFeature InstanceValue$instance;
    public static EStructuralFeature Interval$max;
    public static EStructuralFeature Interval$min;
    public static EStructuralFeature InvocationAction$argument;
    public static EStructuralFeature LiteralBoolean$value;
    public static EStructuralFeature LiteralInteger$value;
    public static EStructuralFeature LiteralReal$value;
    public static EStructuralFeature LiteralString$value;
    public static EStructuralFeature LiteralUnlimitedNatural$value;
    public static EStructuralFeature MultiplicityElement$lower;
    public static EStructuralFeature MultiplicityElement$lowerValue;
    public static EStructuralFeature MultiplicityElement$upper;
    public static EStructuralFeature MultiplicityElement$upperValue;
    public static EStructuralFeature NamedElement$clientDependency;
    public static EStructuralFeature NamedElement$name;
    public static EStructuralFeature NamedElement$qualifiedName;
    public static EStructuralFeature NamedElement$supplierDependency;
    public static EStructuralFeature Namespace$ownedRule;
    public static EStructuralFeature OpaqueExpression$body;
    public static EStructuralFeature Package$packagedElement;
    public static EStructuralFeature PackageableElement$owningPackage;
    public static EStructuralFeature Parameter$_activityParameterNodeOfParameter;
    public static EStructuralFeature Parameter$direction;
    public static EStructuralFeature Property$UMLClass;
    public static EStructuralFeature Property$aggregation;
    public static EStructuralFeature Property$association;
    public static EStructuralFeature Property$defaultValue;
    public static EStructuralFeature Property$owningAssociation;
    public static EStructuralFeature RedefinableElement$redefinedElement;
    public static EStructuralFeature StructuredClassifier$ownedAttribute;
    public static EStructuralFeature StructuredClassifier$ownedConnector;
    public static EStructuralFeature Type$_typedElementOfType;
    public static EStructuralFeature TypedElement$type;
    public static EStructuralFeature Vertex$incoming;
    public static EStructuralFeature Vertex$outgoing;
    // @formatter:on
}
