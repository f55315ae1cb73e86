package com.vaadin.swingbridge.javafx.internal.graphics;

import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Thin wrapper over a {@link Logger}.
 */
public class LogHelper {
    private final Logger logger;

    public LogHelper(Class<?> clazz) {
        // The logger is named after the class's fully qualified name.
        this.logger = Logger.getLogger(clazz.getName());
    }

    /**
     * Log a debug message. The supplier is only evaluated when the message
     * is logged.
     *
     * @param msgSupplier the message to log.
     */
    public void debug(Supplier<String> msgSupplier) {
        // The supplier runs only when FINE is enabled for this logger.
        logger.fine(msgSupplier);
    }

    /**
     * Log a warning message.
     *
     * @param message
     *      the message to log
     */
    public void warning(String message) {
        logger.warning(message);
    }
}
