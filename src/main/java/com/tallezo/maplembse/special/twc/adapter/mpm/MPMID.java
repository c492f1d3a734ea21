/*
 * Serves the ID feature as read-only. Reads ask the adapter's resource for the object's ID, and
 * every set is refused.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPAccessException;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMID extends MPAbstractModifier {

  public MPMID(MPBaseAdapter adapter) throws MPException {
    super(adapter);
  }

  @Override
  public EModelElement getModificationCriteria() {
    return TwcConstants.ModelObject$ID;
  }

  @Override
  public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
    // The cast requires the adapter's resource to be a TwcResource; any other resource type fails
    // here with ClassCastException.
    TwcResource resourceWrapper = (TwcResource) adapter.getResource();
    return resourceWrapper.getID(eobj);
  }

  @Override
  public void set(EObject obj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {
    // This always throws, with the rejected value in the message, so an ID cannot be changed
    // through this modifier.
    throw new MPAccessException("Unable to set ID: " + value);
  }
}
