/*
 * Plain JUnit tests of ServerAddress.normalize and ServiceEndpoint: which inputs form an
 * acceptable origin, and how the debug and preview-only flags change the configured origin, the
 * allowed origins and session restore. Each rejection is identified by a keyword in the
 * IllegalArgumentException message, so the tests also check which rule fired.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AddressRulesTest {
    private static final String A = "https://a.example";

    /**
     * Fails unless the call throws IllegalArgumentException; the label, usually the input itself,
     * names the failing case.
     */
    private static String iae(String label, ThrowingRunnable call) {
        return assertThrows(label, IllegalArgumentException.class, call).getMessage();
    }

    private static String rejection(String input) {
        return iae(input, () -> ServerAddress.normalize(input, false));
    }

    /**
     * A release endpoint: debug off, with no override origin.
     */
    private static ServiceEndpoint release(boolean previewOnly) {
        return new ServiceEndpoint(false, previewOnly, A, null);
    }

    @Test
    public void serverAddressTrimsAndDropsOneTrailingSlash() {
        // Surrounding spaces and one trailing slash are removed, and ports up to 65535 are kept;
        // passing true lets plain http through for a debug address.
        assertEquals("https://a.example:8443", ServerAddress.normalize("  https://a.example:8443/ ", false));
        assertEquals("https://a.example:65535", ServerAddress.normalize("https://a.example:65535", false));
        assertEquals("http://10.0.2.2:8080", ServerAddress.normalize("http://10.0.2.2:8080/", true));
    }

    @Test
    public void serverAddressRejectsAnythingButABareOrigin() {
        // Null and blank input share the same "please fill in" message.
        assertTrue(rejection(null).contains("填写"));
        assertTrue(rejection(" ").contains("填写"));
        // A missing scheme, a non-HTTPS scheme, user info, a query, a fragment or a non-numeric
        // port all get the HTTPS message.
        for (String bad : new String[]{"a.example", "ftp://a.example", "http://a.example", "https://u@a.example",
                "https://a.example?x=1", "https://a.example#f", "https://a.example:abc"}) {
            assertTrue(bad, rejection(bad).contains("HTTPS"));
        }
        assertTrue(rejection("https://a.example/api").contains("路径"));
        // A second trailing slash is treated as a path, since only one is dropped.
        assertTrue(rejection("https://a.example//").contains("路径"));
        // Port 0, port 65536 and an empty port after the colon are all reported as port errors.
        for (String bad : new String[]{"https://a.example:0", "https://a.example:65536", "https://a.example:"}) {
            assertTrue(bad, rejection(bad).contains("端口"));
        }
    }

    @Test
    public void endpointConfiguration() {
        assertEquals(A, new ServiceEndpoint(false, false, " https://a.example/", null).origin());
        assertTrue(release(true).previewOnly());
        // A preview-only release build may have no origin at all and reports an empty string.
        assertEquals("", new ServiceEndpoint(false, true, null, null).origin());
        ServiceEndpoint debug = new ServiceEndpoint(true, true, A, null);
        // Debug builds ignore the preview-only flag.
        assertFalse(debug.previewOnly());
        assertEquals(A, debug.origin());
        assertEquals("", new ServiceEndpoint(true, false, null, null).origin());
        // In debug, the fourth argument replaces the configured origin.
        assertEquals("http://h:1", new ServiceEndpoint(true, false, A, "http://h:1").origin());
        for (String bad : new String[]{null, " ", "http://a.example"}) {
            iae(bad, () -> new ServiceEndpoint(false, false, bad, null));
        }
    }

    @Test
    public void releaseOnlyAllowsTheConfiguredOrigin() {
        // Host case is ignored and the default port 443 matches the configured origin without a
        // port.
        assertEquals(A, release(false).requireAllowedOrigin("https://A.EXAMPLE:443/"));
        for (String bad : new String[]{"https://b.example", "https://a.example:8443", "http://a.example"}) {
            iae(bad, () -> release(false).requireAllowedOrigin(bad));
        }
        // A preview-only release endpoint accepts no origin at all.
        iae("preview", () -> release(true).requireAllowedOrigin(A));
        ServiceEndpoint debug = new ServiceEndpoint(true, false, A, null);
        assertEquals("http://10.0.2.2:8080", debug.requireAllowedOrigin("http://10.0.2.2:8080/"));
    }

    @Test
    public void sessionRestoresOnlyForTheSameOrigin() {
        assertTrue(release(false).canRestoreSession("https://A.example:443/"));
        for (String other : new String[]{null, " ", "https://b.example", "https://a.example:8443",
                "http://a.example", "https://a.example/api"}) {
            assertFalse(other, release(false).canRestoreSession(other));
        }
        // Port 80 is treated as http's default, so it matches the override origin without a port.
        assertTrue(new ServiceEndpoint(true, false, null, "http://h/").canRestoreSession("http://h:80"));
        // Debug without any configured or override origin restores no session.
        assertFalse(new ServiceEndpoint(true, false, null, null).canRestoreSession(A));
        assertFalse(release(true).canRestoreSession(A));
    }
}
