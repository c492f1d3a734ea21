/*
 * Maps a Property's defaultValue ValueSpecification to and from a plain value through
 * MPMSlotValue.ValueSpecificationStrategy. get picks the strategy from the stored specification's
 * kind and returns what that strategy yields. set deletes the specification on a null value,
 * creates and attaches one when none exists, and otherwise reuses the existing one. In each case
 * it then hands the string to the strategy. Element-value specifications are refused rather than
 * rewritten.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMPropertyDefaultValue extends MPAbstractModifier {

    public static final Logger LOGGER = Logger.getLogger(MPMPropertyDefaultValue.class);

    public MPMPropertyDefaultValue(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
		return TwcPackage.eINSTANCE.getTwcClass_PropertyDefaultValue();
    }
    
    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {

        if (!Util.isInstanceOf(eobj, M2Element.Property)) {
            throw new MPInvalidException("Invalid for " + feature + " " + eobj);
        }

        // get accepts only a Property, while set also accepts value properties.
        EObject valueSpecification = (EObject) eobj.eGet(M2Element.Property$defaultValue);

        MPMSlotValue.ValueSpecificationStrategy strategy = MPMSlotValue.ValueSpecificationStrategy.getStrategy(valueSpecification);
        return strategy.getValue(adapter, valueSpecification);
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {

        // buildin property has also default value in our case
        if (!Util.isInstanceOf(eObj, M2Element.Property) && !StereotypeUtil.isValueProperty(eObj)) {
            // Reached only when eObj is neither a Property nor a value property.
            throw new MPInvalidException("Invalid for " + feature + " " + eObj);
        }

        EObject valueSpecification = (EObject) eObj.eGet(M2Element.Property$defaultValue);
        
        // A null value removes the whole specification through the adapter instead of writing an
        // empty value.
        if (value == null) {
        	//someone wants to delete ...
        	if (valueSpecification != null) {
        		adapter.delete(valueSpecification);
        	}
        	//in any case we are done
        	return;
        }
        
        // Any non-null value must be a String, or this cast throws ClassCastException.
        String str = (String) value;

        MPMSlotValue.ValueSpecificationStrategy strategy;

        if (valueSpecification == null) {
        	
            // The new specification is stored on defaultValue first, so the strategy is chosen
            // from its actual kind; only this path sanitizes the string against the property.
            valueSpecification = ElementUtil.createValueSpecification(eObj, null);
            doSet(eObj, M2Element.Property$defaultValue, valueSpecification, null);
            strategy = MPMSlotValue.ValueSpecificationStrategy.getStrategy(valueSpecification);
            str = strategy.sanitizeString(str, eObj);
            
        } else {
        	
            strategy = MPMSlotValue.ValueSpecificationStrategy.getStrategy(valueSpecification);

            // An existing specification keeps its kind; an element value is refused instead of
            // converted.
            if (strategy.equals(MPMSlotValue.ValueSpecificationStrategy.ELEMENT_VALUE)) {

                throw new MPInvalidException("we don't support the change of attachment value right now");
            }
        }

        // oldValue is passed on unchanged in both branches.
        strategy.addValue(adapter, valueSpecification, eObj, str, oldValue);
    }
}
