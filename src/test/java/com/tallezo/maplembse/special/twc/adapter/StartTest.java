/*
 * Builds an adapter for the 2021 namespace and checks three things: the metamodel constants it
 * resolves, that the factory returns an adapter passed to it, and that the adapter's own load
 * refuses a real URI with a licence message and no resource.
 */
package com.tallezo.maplembse.special.twc.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;

import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.openmbee.mpspi.MPAdapter;
import org.openmbee.mpspi.exceptions.MPException;

class StartTest {

    @Test
    void theFactoryCreatesAnInjectedAdapterAndTheLicenceCheckRefusesTheLoad() throws Exception {
        TwcAdapter adapter = TwcTestSupport.create(TwcTestSupport.NS_URI_2021);

        assertEquals(TwcTestSupport.NS_URI_2021, M2Element.ePACKAGE.getNsURI());
        assertNotNull(TwcConstants.Element$appliedStereotype);
        // For the 2021 metamodel this stereotype-instance constant stays null while the
        // neighbouring constants resolve.
        assertNull(TwcConstants.Element$appliedStereotypeInstance);
        assertNotNull(TwcConstants.ModelObject$ID);
        assertNotNull(M2Element.NamedElement$qualifiedName);
        assertEquals("Teamwork Cloud MPAdapter", adapter.getInformation(MPAdapter.InformationOption.NAME));
        // Given an existing adapter as its last argument, the factory hands back that same
        // instance instead of making a new one.
        assertSame(adapter, new TwcFactory().create(M2Element.ePACKAGE, URI.createURI("twc://localhost/Demo"), adapter));

        // The public load stops at its licence check, which is why other tests load through
        // TwcTestSupport.load.
        MPException refusal = assertThrows(MPException.class,
                () -> adapter.load(URI.createURI("twc://localhost/Demo?username=demo&password=demo"), Collections.emptyMap()));
        assertTrue(refusal.getMessage().startsWith("No licence for "));
        // The refusal comes before any resource is attached.
        assertNull(adapter.getResource());
    }
}
