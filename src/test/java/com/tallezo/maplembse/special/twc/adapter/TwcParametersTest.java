/*
 * Exercises how TwcParameters reads a twc URI and writes it back. It reads host, port, decoded
 * project, query keys, revision and SSO token. It renders a URI from a key-pattern string,
 * compares sessions and resources, rejects duplicate keys and formats a URI that has no query.
 */
package com.tallezo.maplembse.special.twc.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

class TwcParametersTest {

    /**
     * Ampersand-separated key pattern: host, port and project go to authority and path, and the
     * remaining names become query keys in this order.
     */
    private static final String LOGIN_KEYS = "host&port&project&username&password&branch&revision&ssl&cache&settings_saved&token&category";

    @Test
    void parsesAndRendersAPasswordUri() {
        TwcParameters p = new TwcParameters(URI.createURI(
                "twc://twc.example.com:8111/My%20Project?username=alice&password=s3cret&branch=trunk&revision=12&ssl=none&cache=true"));

        assertEquals("twc.example.com", p.getHost());
        assertEquals("8111", p.getPort());
        // The %20 in the path is decoded here and encoded again when rendered.
        assertEquals("My Project", p.getProject());
        assertEquals("alice", p.getUsername());
        assertEquals("s3cret", p.getPassword());
        assertEquals(12L, p.getRevision());
        // An ssl value of "none" yields an empty key name, which renders as "ssl=".
        assertEquals("", p.getSSLKeyName());
        assertTrue(p.isCacheEnabled());
        assertTrue(p.isConnectable());
        assertFalse(p.isSSO());
        // Keys absent from the input still render: settings_saved as false, and token and category
        // as the text "null".
        assertEquals("twc://twc.example.com:8111/My%20Project?username=alice&password=s3cret&branch=trunk&revision=12"
                + "&ssl=&cache=true&settings_saved=false&token=null&category=null", p.getURI(LOGIN_KEYS).toString());
        // A '#' before a key puts its value in the fragment, so revision 12 becomes "#12". Keys
        // left out of the pattern, such as password, are dropped.
        assertEquals("twc://twc.example.com:8111/My%20Project?username=alice&branch=trunk#12",
                p.getURI("host&port&project&username&branch#revision").toString());
    }

    @Test
    void aTokenUriIsSsoOnTheDefaultPortAndComparesSessionsAndResources() {
        TwcParameters p = new TwcParameters(URI.createURI("twc://localhost/Demo?token=abc==&category=Systems"));

        // With no port in the URI, 3579 is used.
        assertEquals("3579", p.getPort());
        assertEquals("Demo", p.getProject());
        // The value keeps its '=' padding, so only the first '=' of the pair separates key from
        // value.
        assertEquals("abc==", p.getToken());
        assertNull(p.getPassword());
        // An absent revision reads as -1.
        assertEquals(-1L, p.getRevision());
        assertEquals("Systems", p.getCatergory());
        assertTrue(p.isSSO());
        assertTrue(p.isConnectable());
        // The same host, port and token make the same session even for another project, and the
        // explicit 3579 matches the defaulted port.
        assertTrue(p.hasSameSession(URI.createURI("twc://localhost:3579/Other?token=abc==")));
        assertFalse(p.hasSameSession(URI.createURI("twc://localhost:3579/Demo?token=xyz")));
        // With no branch in p, a trunk URI counts as the same resource but a dev branch does not.
        assertTrue(p.hasSameResource(URI.createURI("twc://localhost/Demo?branch=trunk")));
        assertFalse(p.hasSameResource(URI.createURI("twc://localhost/Demo?branch=dev")));
    }

    @Test
    void rejectsADuplicateKeyAndUnspecifiesABadRevision() {
        // A repeated query key fails construction rather than keeping one of the values.
        assertThrows(IllegalStateException.class,
                () -> new TwcParameters(URI.createURI("twc://localhost/Demo?username=a&username=b")));

        // Revision 0 reads back as -1, like an absent revision, and the missing branch reads as
        // BRANCH_UNSPECIFIED.
        TwcParameters p = new TwcParameters(URI.createURI("twc://localhost/Demo?username=a&password=b&revision=0"));
        assertEquals(-1L, p.getRevision());
        assertEquals(TwcParameters.BRANCH_UNSPECIFIED, p.getBranch());
        // A username with neither password nor token cannot connect.
        assertFalse(new TwcParameters(URI.createURI("twc://localhost/Demo?username=a")).isConnectable());
    }

    @Test
    void formatsAUriWithoutAQuery() {
        // Without a query, the pattern holds only the three path keys.
        assertEquals("host&port&project", TwcParameters.format(URI.createURI("twc://localhost:3579/Demo")));
    }
}
