/*
 * Prints debug messages to standard error with a fixed prefix, taking each message text from a
 * supplier.
 */
package javafx.uia.agent;

import java.util.function.Supplier;

public class Logger {
    public static void debug(Class<?> clazz, Supplier<String> message) {
        System.err.println("UIAPlatform.agent: " + message.get());
    }
}
