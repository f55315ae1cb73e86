/*
 * Checks that this build's Logger prints only when uia.log is true, and that it never runs the
 * message supplier otherwise. Each case restores System.err and clears the property before the
 * output is compared, so one case cannot leak into the next.
 */
package javafx.uia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class LoggerTest {

    /** Loads a fresh Logger, which reads uia.log as it loads, and logs once through it. */
    private static String logWith(String uiaLog, AtomicInteger calls) throws Exception {
        URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty("uia.log", uiaLog);
        // The parent is the platform loader, not the test's loader, so Logger is defined again
        // from its own code location instead of being delegated to the copy already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            System.setErr(new PrintStream(out, true));
            Supplier<String> message = () -> "message " + calls.incrementAndGet();
            // The call is reflective because the freshly loaded Logger is a different class from
            // the one this test was compiled against.
            loader.loadClass(Logger.class.getName()).getMethod("debug", Class.class, Supplier.class)
                    .invoke(null, LoggerTest.class, message);
        } finally {
            System.setErr(err);
            System.clearProperty("uia.log");
        }
        return out.toString();
    }

    @Test
    void logsOnlyWithUiaLogTrue() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // With "false" nothing is printed and the supplier never runs, so the shared counter stays
        // at zero.
        assertEquals("", logWith("false", calls));
        assertEquals(0, calls.get());
        // "TRUE" in capitals still turns logging on, and the number in the message shows this is
        // the supplier's first call across both cases.
        assertEquals("UIAPlatform.agent: message 1" + System.lineSeparator(), logWith("TRUE", calls));
    }
}
