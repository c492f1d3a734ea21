/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): a notification modifier is an
 * EMF adapter put on model elements; it turns real changes into changes of virtual features.
 */
package org.openmbee.mpspi.modifier;

import org.eclipse.emf.common.notify.Adapter;

public interface MPNotificationModifier extends Adapter {
}
