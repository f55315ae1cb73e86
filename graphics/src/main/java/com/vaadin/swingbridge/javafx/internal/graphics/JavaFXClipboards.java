package com.vaadin.swingbridge.javafx.internal.graphics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Clipboard contents, per session.
 * <p>
 * A record is a map from a MIME type to its data.
 */
public final class JavaFXClipboards {

    /** The MIME type of plain text. */
    public static final String TEXT = "text/plain";

    /**
     * ConcurrentHashMap rejects null keys, which is why null session ids are turned away before
     * any lookup.
     */
    private static final Map<String, Map<String, Object>> CONTENTS = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<String>> TEXT_LISTENERS = new ConcurrentHashMap<>();

    private JavaFXClipboards() {
    }

    /**
     * Records data copied by the application, and notifies the text listener when
     * it carries a text.
     *
     * @param sessionId the session the record belongs to
     * @param contents MIME type to data; a {@code String} under {@link #TEXT} is
     *                 passed to the text listener
     */
    public static void copied(String sessionId, Map<String, Object> contents) {
        if (sessionId == null) {
            return;
        }
        // Map.copyOf takes an immutable snapshot, so later changes by the caller are not seen. It
        // throws on null keys or values.
        CONTENTS.put(sessionId, Map.copyOf(contents));
        final var listener = TEXT_LISTENERS.get(sessionId);
        // Other MIME types are stored but not announced. The listener sees only a String under
        // TEXT, and only after the record is stored.
        if (listener != null && contents.get(TEXT) instanceof String text) {
            listener.accept(text);
        }
    }

    /**
     * Records text pasted into the application as the session's clipboard
     * contents.
     */
    public static void pasted(String sessionId, String text) {
        if (sessionId != null) {
            // A paste replaces the whole record with text only. Map.of throws on null text.
            CONTENTS.put(sessionId, Map.of(TEXT, text));
        }
    }

    /**
     * @return the last recorded contents of a session, never {@code null}
     */
    public static Map<String, Object> contents(String sessionId) {
        // Unknown and null sessions both give an empty immutable map.
        return sessionId == null ? Map.of() : CONTENTS.getOrDefault(sessionId, Map.of());
    }

    /**
     * Registers the per-session callback for text copied by the application,
     * replacing any earlier one.
     */
    public static void setTextListener(String sessionId, Consumer<String> listener) {
        // One listener per session; a new one replaces the previous one.
        TEXT_LISTENERS.put(sessionId, listener);
    }

    /**
     * Drops everything recorded and registered for a session.
     */
    public static void remove(String sessionId) {
        CONTENTS.remove(sessionId);
        TEXT_LISTENERS.remove(sessionId);
    }
}
