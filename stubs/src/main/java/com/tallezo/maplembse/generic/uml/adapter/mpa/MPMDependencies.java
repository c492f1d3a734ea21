/*
 * Stand-in for the host application's generic modifiers MPMDependencies.Client and .Supplier, which
 * are not rebuilt: abstract classes with no members, so TwcAdapter.modifierSupplier cannot construct
 * them and leaves them out.
 */
package com.tallezo.maplembse.generic.uml.adapter.mpa;

import org.openmbee.mpspi.modifier.MPModifier;

public class MPMDependencies {

    public abstract static class Client implements MPModifier {
    }

    public abstract static class Supplier implements MPModifier {
    }
}
