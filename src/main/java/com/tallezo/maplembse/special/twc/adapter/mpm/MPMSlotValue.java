/*
 * Maps the TWC slot-value feature of a UML slot to and from a single string. get reads the slot's
 * first value specification and hands it to a ValueSpecificationStrategy chosen by that value's
 * EClass. set trims the text. When the text is empty, set deletes the slot or drops its first
 * value. Otherwise it creates a value specification if the slot has none, sanitizing the text for
 * that kind, and lets the strategy write it. Each strategy pairs a value-specification class with
 * the feature holding its payload, a string conversion and a fallback default. Each strategy also
 * owns one notification modifier that relays payload changes back as slot-value or
 * property-default-value changes.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.modifier.MPNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMSlotValue extends MPAbstractModifier {
    public static final Logger LOGGER = Logger.getLogger(MPMSlotValue.class);

    public MPMSlotValue(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        // The criterion is the slot-value feature; both get and set below reject any object that
        // is not a Slot.
        return TwcPackage.eINSTANCE.getTwcClass_SlotValue();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (!Util.isInstanceOf(eobj, TwcConstants.Slot)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }
        List<EObject> values = Util.getEList(eobj, TwcConstants.Slot$value);
        // A slot without values reads as an empty string rather than null.
        if (values.isEmpty()) {
            return "";
        }
        // Only the first value is shown; any further values of a multi-valued slot are ignored
        // here and in set.
        EObject value = values.get(0);
        // An unrecognised value class falls back to LITERAL_NULL, which reads as an empty string.
        ValueSpecificationStrategy strategy = ValueSpecificationStrategy.getStrategy(value);
        return strategy.getValue(adapter, value);
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
        if (!Util.isInstanceOf(eObj, TwcConstants.Slot)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }

        // The defining feature is checked first because addSlotValue and every strategy read its
        // type, default value or stereotype.
        EObject definingFeature = (EObject) eObj.eGet(TwcConstants.Slot$definingFeature);
        if(!Util.isInstanceOf(definingFeature,M2Element.StructuralFeature)){
            throw new MPInvalidException("Slot must set a defining feature before adding the feature " + feature);
        }

        // Trimming means whitespace-only input such as "  " counts as empty, and a non-String
        // value leaves text null, so both take the clearing branch below.
        String text = null;
        if (value instanceof String) {
            text = (String) value;
            text = text.trim();
        }


        // Example: with a single value, or none, clearing deletes the whole slot through the
        // adapter; with values [a, b] only a is removed, so b becomes the first value that get
        // then shows.
        if (text == null || text.isEmpty()) {
            List<EObject> values = Util.getEList(eObj, TwcConstants.Slot$value);
            if (values.size() <= 1) {
                adapter.delete(eObj);
            } else {
                doRemove(eObj, TwcConstants.Slot$value, values.get(0));
            }

            return;
        }

        if (!(value instanceof String)) {
            throw new MPInvalidException("Invalid for value type for" + value);
        }

        EObject valueSpecification;
        ValueSpecificationStrategy strategy;
        List<EObject> values = Util.getEList(eObj, TwcConstants.Slot$value);
        if (values.isEmpty()) {
            // The new specification has no previous content, so an empty old string is turned into
            // null and the write reports no prior value.
            if (oldValue != null && ((String) oldValue).isEmpty()) {
                oldValue = null;
            }

            // Only a freshly created specification gets sanitized text; an existing one receives
            // the raw text. For a LiteralInteger, "abc" therefore becomes "0" on a new value but
            // makes addValue throw MPInvalidException on an existing one.
            valueSpecification = addSlotValue(eObj);
            strategy = ValueSpecificationStrategy.getStrategy(valueSpecification);
            text = strategy.sanitizeString(text, definingFeature);
        } else {
            valueSpecification = values.get(0);
            strategy = ValueSpecificationStrategy.getStrategy(valueSpecification);
        }

        strategy.addValue(adapter, valueSpecification, definingFeature, text, oldValue);
    }

    /**
     * Picks the value-specification class from the defining feature: an InstanceValue for part
     * properties, otherwise whatever ElementUtil builds for the feature.
     */
    private EObject addSlotValue(EObject slot) throws MPException {
        EObject definingFeature = (EObject) slot.eGet(TwcConstants.Slot$definingFeature);
        EObject valueSpecification=null;

        if(StereotypeUtil.isPartProperty(definingFeature)){
            valueSpecification = Util.instantiateEClass(TwcConstants.InstanceValue);
        } else{
            valueSpecification = ElementUtil.createValueSpecification(definingFeature,adapter);
            //Attachment properties may have no type, but they still hold an ElementValue.
            if(valueSpecification == null && ElementUtil.isAttachment(definingFeature)) {
                valueSpecification = Util.instantiateEClass(TwcConstants.ElementValue);
            }
        }
        // The new specification is added to the slot's empty value list, so it becomes the first
        // value that get and later calls to set use.
        doAdd(slot, TwcConstants.Slot$value, valueSpecification,-1);
        return valueSpecification;
    }

   /**
    * Null and values whose string form is empty count as empty; such an old value goes to doSet
    * unconverted instead of through castValue, where parsing "" as a number would throw.
    */
   private static boolean isNotEmpty(Object oldValue){
        return oldValue != null && !oldValue.toString().isEmpty();
   }
    /**
     * Holds behaviour shared by all strategies; each enum constant supplies its modifier, feature
     * and default, and overrides only what differs.
     */
    private interface UtilityCommands {
        MPNotificationModifier getModifier();

        EStructuralFeature getFeature();

        String getDefaultValue();

        /**
         * The modifier is registered on every read, so later changes to the payload feature are
         * relayed; a LiteralInteger holding 5 reads as "5".
         */
        default String getValue(MPBaseAdapter adapter, EObject value) {
            MPMSlotValue.addNotificationModifier(value, getModifier());
            Object current = value.eGet(getFeature());
            return String.valueOf(current);
        }

        default void addValue(MPBaseAdapter adapter, EObject valueSpecification,
                              EObject definingFeature, String text, Object oldValue) throws MPInvalidException{

            // The old value goes through the same conversion, so doSet gets old and new of one
            // Java type: a LiteralInteger with old "4" and text "7.2" is set from 4 to 7.
            if (isNotEmpty(oldValue)) {
                oldValue = castValue((String) oldValue);
            }
            Object converted = castValue(text);
            adapter.doSet(valueSpecification, getFeature(), converted, oldValue);
        }

        default Object castValue(String text) throws MPInvalidException {
            return text;
        }

        /**
         * Round-trips text through castValue and falls back to the constant's default on any
         * failure: for LITERAL_INTEGER "12.9" gives "12" and "abc" gives "0"; for LITERAL_BOOLEAN
         * "TRUE" gives "true" and "yes" gives "false".
         */
        default String sanitizeString(String text, EObject definingFeature) throws MPException {
            try {
                return castValue(text).toString();
            } catch (Exception e) {
                return getDefaultValue();
            }
        }
    }

    /**
     * getStrategy checks the constants in declaration order, so the first one whose class matches
     * a value wins.
     */
    public enum ValueSpecificationStrategy implements UtilityCommands {
        LITERAL_BOOLEAN(M2Element.LiteralBoolean, M2Element.LiteralBoolean$value, "false") {
            @Override
            public Object castValue(String text) throws MPInvalidException {
                // Only "true" or "false" in any letter case is accepted, so Boolean.valueOf never
                // quietly turns other text into false.
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new MPInvalidException("unable to convert string " + text + " to boolean");
                }
                return Boolean.valueOf(text);
            }
        },
        LITERAL_INTEGER(M2Element.LiteralInteger, M2Element.LiteralInteger$value, "0") {
            @Override
            public Object castValue(String text) throws MPInvalidException {
                // Splitting on "." turns "-3.5" into -3 and "5." into 5; ".5" leaves an empty
                // first part and "." leaves no parts, and both failures are rethrown as
                // MPInvalidException.
                try {
                    //drop any fractional part before parsing
                    return Integer.valueOf(text.split("\\.")[0]);
                } catch (Exception e) {
                    throw new MPInvalidException("unable to convert string " + text + " to Integer");
                }
            }
        },
        LITERAL_REAL(M2Element.LiteralReal, M2Element.LiteralReal$value, "0.0") {
            @Override
            public Object castValue(String text) throws MPInvalidException {
                try {
                    // Double.valueOf also accepts exponent forms, so "1e3" is stored as 1000.0.
                    return Double.valueOf(text);
                } catch (Exception e) {
                    throw new MPInvalidException("unable to convert string " + text + " to double");
                }
            }
        },
        /**
         * Uses every default, so the trimmed text is stored unchanged.
         */
        LITERAL_STRING(M2Element.LiteralString, M2Element.LiteralString$value, ""),
        LITERAL_UNLIMITED_NATURAL(M2Element.LiteralUnlimitedNatural, M2Element.LiteralUnlimitedNatural$value, "0") {
            @Override
            public Object castValue(String text) throws MPInvalidException {
                // Reuses integer parsing, so "*" is rejected and sanitizes to the default "0".
                return LITERAL_INTEGER.castValue(text);
            }
        },
        ELEMENT_VALUE(TwcConstants.ElementValue, TwcConstants.ElementValue$element, ""){
            // Reads as a fixed marker when no element is referenced, as the referenced element's
            // attached-file value otherwise, and as an empty string when that lookup fails.
            @Override
            public String  getValue(MPBaseAdapter adapter, EObject value){
                MPMSlotValue.addNotificationModifier(value, getModifier());
                EObject element = (EObject) value.eGet(TwcConstants.ElementValue$element);
                if(element==null){
                    return "Invaild Attachment";
                }
                try {
                    return (String)adapter.get(element,TwcPackage.eINSTANCE.getTwcClass_AttachedFile());
                }catch (MPException e){
                    return "";
                }
            }
            // The text is resolved to a file selection and then to the model file object through
            // the TWC resource. The oldValue parameter is ignored; the currently referenced
            // element is passed as the previous value.
            @Override
            public void addValue(MPBaseAdapter adapter, EObject valueSpecification,EObject definingFeature,
                                 String text, Object oldValue) throws MPInvalidException{
                TwcResource twcResource = (TwcResource) adapter.getResource();
                String attachmentFileSelection = twcResource.attachmentFileSelection(text);
                EObject modelFile = twcResource.fileSearchAndGetObject(attachmentFileSelection);
                if (modelFile==null){
                    String message = "Unable to find the file please type again please delete the slot manually";
                    LOGGER.error(message);
                    throw new MPInvalidException(message);
                }

                adapter.doSet(valueSpecification, getFeature(), modelFile, valueSpecification.eGet(getFeature()));

            }
        },
        INSTANCE_VALUE(TwcConstants.InstanceValue, TwcConstants.InstanceValue$instance, ""){

            // Worked example: for an Enumeration with literals Red and Green, the current Green
            // reads as "enum:Red,Green\ncurrent:Green". Other instances read as their qualified
            // name.
            @Override
            public String  getValue(MPBaseAdapter adapter, EObject value){
                MPMSlotValue.addNotificationModifier(value, getModifier());
                EObject instance = (EObject) value.eGet(TwcConstants.InstanceValue$instance);
                if(instance!=null){
                    if (Util.isInstanceOf(instance,M2Element.EnumerationLiteral) && Util.isInstanceOf(instance.eContainer(),M2Element.Enumeration)){
                        Optional<String> opt = Util.getEList(instance.eContainer(),M2Element.Enumeration$ownedLiteral).stream().map(
                                e->(String)e.eGet(M2Element.NamedElement$name)).reduce((r,c)->r+","+c);
                        String enumValues = opt.isPresent()?opt.get():"";
                        String enumValue = (String)instance.eGet(M2Element.NamedElement$name);
                        return String.format("enum:%s\ncurrent:%s",enumValues,enumValue);
                    }
                    return (String)instance.eGet(M2Element.NamedElement$qualifiedName);
                }
                // With no instance, the containing slot's defining feature decides: an empty
                // string for a feature whose type is not an Enumeration, the invalid-enumeration
                // marker otherwise, including when the feature is null.
                EObject prop = (EObject) value.eContainer().eGet(TwcConstants.Slot$definingFeature);
                if(prop!=null && !Util.isInstanceOf(prop.eGet(M2Element.TypedElement$type),M2Element.Enumeration))
                return "";

                return "Invalid Enumeration";
            }

            // Part properties pass through unchanged because addValue validates the qualified
            // name. For enumerations, text matching no literal name exactly is replaced by the
            // first literal's name. With literals Low and High, both "Medium" and "high" become
            // "Low".
            @Override
            public String sanitizeString(String text, EObject definingFeature) throws MPException{
                String value = text;
                EObject type = (EObject) definingFeature.eGet(M2Element.TypedElement$type);
                EObject defaultValue = (EObject) definingFeature.eGet(M2Element.Property$defaultValue);

                List<EObject> values = new ArrayList<>();
                if(StereotypeUtil.isPartProperty(definingFeature)){
                    return text;
                }
                // Property typed by an Enumeration
                if (Util.isInstanceOf(type,M2Element.Enumeration)){
                    values=Util.getEList(type,M2Element.Enumeration$ownedLiteral);
                }
                else if(defaultValue!=null && Util.isInstanceOf(defaultValue,M2Element.InstanceValue)
                        && Util.isInstanceOf(defaultValue.eGet(M2Element.InstanceValue$instance),M2Element.EnumerationLiteral)){
                        // The enumeration is reached through the default literal's enumeration
                        // reference.
                        EObject _enum = (EObject) ((EObject)defaultValue.eGet(M2Element.InstanceValue$instance)).eGet(M2Element.EnumerationLiteral$enumeration);
                        values.addAll(Util.getEList(_enum,M2Element.Enumeration$ownedLiteral));

                }else{
                    // A feature that is neither a part property nor tied to an enumeration cannot
                    // be sanitized and is rejected.
                    LOGGER.error("EnumerationLiteral is not valid");
                    throw new MPInvalidException("EnumerationLiteral is not valid");
                }
                if(values.isEmpty())
                {
                    LOGGER.error("EnumerationLiteral is not valid");
                    throw new MPInvalidException("EnumerationLiteral is not valid");
                }

                Optional<EObject> eObject = values.stream().filter((EObject s)->s.eGet(M2Element.NamedElement$name).equals(value)).findFirst();
                if(!eObject.isPresent() && !values.isEmpty()){
                    text=(String)values.get(0).eGet(M2Element.NamedElement$name);
                }
                return text;
            }


            // Matches the literal by exact, case-sensitive name. The assertion holds because set
            // returns before this point on empty text. The current literal is read before the
            // write so doSet receives it as the previous value.
            private void addEnumeration( MPBaseAdapter adapter, EObject valueSpecification,EObject enumType, String text) throws MPInvalidException {
                assert text!=null && !text.isEmpty();
                Object oldValue = valueSpecification.eGet(getFeature());
                List<EObject> values =Util.getEList(enumType,M2Element.Enumeration$ownedLiteral);
                Optional<EObject> enumValue = values.stream().filter((EObject s)->s.eGet(M2Element.NamedElement$name).equals(text)).findFirst();
                if(enumValue.isPresent()) {
                    adapter.doSet(valueSpecification, getFeature(), enumValue.get(), oldValue);
                }else{
                    throw new MPInvalidException("The slot vlaue "+text+" not found in the model");
                }
            }

            // Resolution order: an enumeration type, then an enumeration taken from the default
            // value, then a part-property instance lookup. The oldValue parameter is not used by
            // any of these paths.
            @Override
            public void addValue(MPBaseAdapter adapter, EObject valueSpecification,EObject definingFeature, String text, Object oldValue) throws MPInvalidException{

                if(Util.isInstanceOf(definingFeature.eGet(M2Element.TypedElement$type),M2Element.Enumeration)) {
                    EObject enumType = (EObject)definingFeature.eGet(M2Element.TypedElement$type);
                    addEnumeration(adapter, valueSpecification, enumType, text);
                    return;
                }

                Object defaultValue =  definingFeature.eGet(M2Element.Property$defaultValue);
                if(Util.isInstanceOf(defaultValue,TwcConstants.InstanceValue)){
                    EObject defaultInstance = (EObject) ((EObject)defaultValue).eGet(TwcConstants.InstanceValue$instance);
                    if(Util.isInstanceOf(defaultInstance,M2Element.EnumerationLiteral)){
                        // Here the enumeration is taken as the literal's container, which
                        // sanitizeString reaches through the enumeration reference instead.
                        EObject enumType = defaultInstance.eContainer();
                        addEnumeration(adapter, valueSpecification, enumType, text);
                        return;
                    }
                }

                // Other feature kinds end in an unchecked UnsupportedOperationException rather
                // than MPInvalidException.
                if(!StereotypeUtil.isPartProperty(definingFeature))
                {
                    throw new UnsupportedOperationException("doesn't support other model element");
                }
                //Part property: resolve the referenced instance by its qualified name
                EObject instance =ElementUtil.getEObjectByQualifiedName(text,((TwcResource) adapter.getResource()).getModel());
                // The qualified name is looked up in the resource's whole model and must name an
                // InstanceSpecification.
                if(!Util.isInstanceOf(instance,TwcConstants.InstanceSpecification)){
                    String msg=text+" not a found as a valid reference to an InstanceSpecification";
                    LOGGER.info(msg);
                    throw new MPInvalidException(msg);
                }
                // The feature's type must be one of the instance's classifiers or one of their
                // generals.
                if(Util.getEList(instance,TwcConstants.InstanceSpecification$classifier).stream()
                        .noneMatch(c -> ElementUtil.getAllSuperClasses(c).contains(definingFeature.eGet(M2Element.TypedElement$type)))){
                    String msg="The instances "+text+ " is not a valid type for this reference.";
                    LOGGER.info(msg);
                    throw new MPInvalidException(msg);
                }

                // The currently referenced instance is passed as the previous value.
                adapter.doSet(valueSpecification, TwcConstants.InstanceValue$instance, instance, valueSpecification.eGet(TwcConstants.InstanceValue$instance));
            }


        },
        /**
         * Fallback returned by getStrategy for unmatched values. It reads as an empty string
         * without registering a modifier, so its changes are not relayed, and writes are rejected.
         */
        LITERAL_NULL(M2Element.LiteralNull, M2Element.NamedElement$name, null){
            @Override
            public String getValue(MPBaseAdapter adapter, EObject value) {
                return "";
            }

            @Override
            public void addValue(MPBaseAdapter adapter, EObject valueSpecification,
                                 EObject definingFeature, String text, Object oldValue) {
                throw new UnsupportedOperationException("Not supported data-type");
            }
        };

        private final EClass eClass;
        private final EStructuralFeature feature;
        /**
         * One modifier exists per constant and is shared by every value specification of that
         * kind.
         */
        private final MPNotificationModifier modifier;
        private final String defaultValue;

        ValueSpecificationStrategy(EClass eClass, EStructuralFeature feature, String defaultValue) {
            this.eClass = eClass;
            this.feature = feature;
            this.defaultValue = defaultValue;
            // The notifier is the changed value specification. A change is sent as a slot-value
            // change on an owning Slot or as a default-value change on an owning Property. Other
            // owners are ignored.
            this.modifier = new MPAbstractNotificationModifier(feature) {
                @Override
                protected void changed(Object obj, Notification msg, boolean isAdded) {
                    EObject valueSpecification = (EObject) msg.getNotifier();
                    EObject owner = valueSpecification.eContainer();
                    if (Util.isInstanceOf(owner, TwcConstants.Slot)) {
                        send(owner, TwcPackage.eINSTANCE.getTwcClass_SlotValue(), obj, isAdded);
                    }else if(Util.isInstanceOf(owner, M2Element.Property)){
                        send(owner,TwcPackage.eINSTANCE.getTwcClass_PropertyDefaultValue(),obj,isAdded);
                    }
                }
            };
        }

        /**
         * Returns the first constant whose class the value is an instance of, or LITERAL_NULL when
         * none matches.
         */
        static ValueSpecificationStrategy getStrategy(EObject value) {
            for (ValueSpecificationStrategy e : values()) {
                if (Util.isInstanceOf(value, e.eClass)) {
                    return e;
                }
            }

            return LITERAL_NULL;
        }

        @Override
        public MPNotificationModifier getModifier() {
            return this.modifier;
        }

        @Override
        public EStructuralFeature getFeature() {
            return this.feature;
        }

        @Override
        public String getDefaultValue() {
            return this.defaultValue;
        }
    }
}
