/*
 * Checks that this build's Logger writes a debug message to standard error without any opt-in, by
 * swapping System.err for an in-memory stream and comparing the exact line.
 */
package javafx.uia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void alwaysLogsToStandardError() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            Logger.debug(LoggerTest.class, () -> "always");
        } finally {
            System.setErr(err);
        }
        assertEquals("UIAPlatform.agent: always" + System.lineSeparator(), out.toString());
    }
}
