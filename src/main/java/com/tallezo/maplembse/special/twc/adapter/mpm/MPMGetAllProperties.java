/*
 * Serves a derived "all properties" feature of a class. Reads merge the class's owned attributes
 * with the properties returned by ElementUtil.getAllPropertiesFromBlock. Adds and removes write
 * through to the owned-attribute feature instead. An inner notification modifier relays
 * owned-attribute changes as changes of the derived feature, and add attaches it to the class
 * before writing.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.modifier.MPAbstractNotificationModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMGetAllProperties extends MPAbstractModifier {
  public MPMGetAllProperties(MPBaseAdapter adapter) throws MPException {
    super(adapter);
  }
  
  public EModelElement getModificationCriteria() {
    return TwcPackage.eINSTANCE.getTwcClass_GetAllProperties();
  }

  public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
    
    // Only Class elements carry this feature; any other object is rejected with MPInvalidException
    // naming the feature and object.
    if (!Util.isInstanceOf(eobj, M2Element.Class)) {
      throw new MPInvalidException("Invalid for " + feature + " " + eobj);
    }
    
    // A HashSet merges both sources, so a property found in both appears once, and the result
    // order follows hash iteration rather than model order.
    Set<EObject>properties  = new HashSet<>(Util.getEList(eobj, M2Element.StructuredClassifier$ownedAttribute));
    properties.addAll(ElementUtil.getAllPropertiesFromBlock(eobj));
    
    // Filter out properties whose type is their own container
    properties = properties.stream()
       .filter(p-> !p.eContainer().equals(p.eGet(M2Element.TypedElement$type)))
       .collect(Collectors.toSet());

    // A new BasicEList is built on every call, so changing the returned list does not change the
    // model.
    return new BasicEList(properties);
  }

  @Override
  public void add(EObject eObj, EStructuralFeature feature, Object value, int index) throws MPException {
    if (!Util.isInstanceOf(eObj, M2Element.Class) || !Util.isInstanceOf(value, M2Element.Property))
      throw new MPInvalidException("Invalid for " + feature + " " + eObj);
    // The shared notification instance is attached to the class before doAdd, so it is already in
    // place when the owned attribute is added.
    addNotificationModifier(eObj, notification);
    doAdd(eObj, M2Element.StructuredClassifier$ownedAttribute, value, index);
  }

  @Override
  public void remove(EObject eObj, EStructuralFeature feature, Object value) throws MPException {
    if (!Util.isInstanceOf(eObj, M2Element.Class) || !Util.isInstanceOf(value, M2Element.Property))
      throw new MPInvalidException("Invalid for " + feature + " " + eObj);
    doRemove(eObj, M2Element.StructuredClassifier$ownedAttribute, value);
  }
  
  /**
   * One instance per modifier, reused for every class passed to add.
   */
  private GetAllPropertiesNotification notification = new GetAllPropertiesNotification();
  
  class GetAllPropertiesNotification extends MPAbstractNotificationModifier {
    protected GetAllPropertiesNotification() {
      // It listens to owned-attribute changes, which are the only writes add and remove make.
      super(M2Element.StructuredClassifier$ownedAttribute);
    }

    @Override
    protected void changed(Object obj, Notification msg, boolean isAdded) {
      EObject target = (EObject) msg.getNotifier();
      // Notifications lacking a value or a notifier are dropped rather than forwarded.
      if (obj == null || target == null) {
        return;
      }

      // The same value and added/removed flag are re-sent under the derived feature on the class
      // that changed.
      send(target, TwcPackage.eINSTANCE.getTwcClass_GetAllProperties(), obj, isAdded);
    }
  }
}
