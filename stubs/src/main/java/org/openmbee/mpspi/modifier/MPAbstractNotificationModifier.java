/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): base of the notification
 * modifiers. It watches one feature, maps its ADD/REMOVE/SET notifications to changed(...), and
 * send(...) delivers a notification of a (virtual) feature change on a target.
 * Instances may sit on many objects at once, so no per-target state is kept.
 */
package org.openmbee.mpspi.modifier;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public abstract class MPAbstractNotificationModifier extends AdapterImpl implements MPNotificationModifier {
    private static final Logger LOGGER = Logger.getLogger(MPAbstractNotificationModifier.class);

    private final EStructuralFeature feature;

    protected MPAbstractNotificationModifier(EStructuralFeature feature) {
        this.feature = feature;
    }

    public EStructuralFeature getFeature() {
        return feature;
    }

    @Override
    public void notifyChanged(Notification msg) {
        if (msg.isTouch() || msg.getFeature() != feature) {
            return;
        }
        try {
            switch (msg.getEventType()) {
            case Notification.ADD:
                changed(msg.getNewValue(), msg, true);
                break;
            case Notification.ADD_MANY:
                for (Object v : (Collection<?>) msg.getNewValue()) {
                    changed(v, msg, true);
                }
                break;
            case Notification.REMOVE:
                changed(msg.getOldValue(), msg, false);
                break;
            case Notification.REMOVE_MANY:
                for (Object v : (Collection<?>) msg.getOldValue()) {
                    changed(v, msg, false);
                }
                break;
            case Notification.SET:
            case Notification.UNSET:
                if (msg.getNewValue() != null) {
                    changed(msg.getNewValue(), msg, true);
                } else if (msg.getOldValue() != null) {
                    changed(msg.getOldValue(), msg, false);
                }
                break;
            default:
                break;
            }
        } catch (RuntimeException e) {
            LOGGER.error("Notification modifier on " + feature.getName() + " failed", e);
        }
    }

    /**
     * Called once per added or removed value of the watched feature.
     *
     * @param obj the added value, or the removed one when isAdded is false
     * @param msg the EMF notification; its notifier is the changed object
     */
    protected abstract void changed(Object obj, Notification msg, boolean isAdded);

    /** Delivers, on the target's adapters, that value was added to or removed from feature. */
    protected void send(EObject target, EStructuralFeature feature, Object value, boolean isAdded) {
        if (target == null || feature == null || !target.eDeliver()) {
            return;
        }
        target.eNotify(new ENotificationImpl((InternalEObject) target, isAdded ? Notification.ADD : Notification.REMOVE,
                feature, isAdded ? null : value, isAdded ? value : null));
    }
}
