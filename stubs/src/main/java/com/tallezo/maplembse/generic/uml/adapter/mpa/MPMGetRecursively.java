/*
 * Stand-in for the host application's generic modifier MPMGetRecursively, which is not rebuilt: an abstract
 * class with no members, so TwcAdapter.modifierSupplier cannot construct it and leaves it out.
 */
package com.tallezo.maplembse.generic.uml.adapter.mpa;

import org.openmbee.mpspi.modifier.MPModifier;

public abstract class MPMGetRecursively implements MPModifier {
}
