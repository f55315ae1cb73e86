package com.vaadin.swingbridge.javafx.internal.graphics;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Pluggable hook for showing file dialogs. A handler is installed per
 * session via {@link #setHandler(String, Handler)} and looked up with
 * {@link #handlerOf(String)}.
 *
 * <p>
 * A {@link Request} describes what to ask the user (open / save / directory,
 * title, initial filename, multiple allowed, list of extension filters).
 * The handler delivers a {@link Result} via the {@link Consumer};
 * {@link Result#CANCELLED} means "user cancelled".
 */
public final class JavaFXFileDialogs {

    /** What kind of picker the app is asking for. */
    public enum Kind {
        OPEN, SAVE, DIRECTORY
    }

    /**
     * A single named filter, e.g. {@code "Images (*.png, *.jpg)"} with
     * extensions {@code ["png", "jpg"]}.
     */
    public record Filter(String description, List<String> extensions) {
    }

    /**
     * A request to show a file dialog. The handler must call
     * {@code callback} to deliver the result.
     */
    public record Request(Kind kind, String title, String initialFileName,
                          boolean multiple,
                          List<Filter> filters, int selectedFilter) {
    }

    /**
     * Result delivered to the app: the chosen files and the index of the
     * chosen filter.
     */
    public record Result(List<File> files, int filter) {
        /** Sentinel for cancelled. */
        public static final Result CANCELLED = new Result(List.of(), -1);
    }

    /**
     * Picker host. Shows the dialog and delivers the result via
     * {@code callback}.
     */
    @FunctionalInterface
    public interface Handler {
        /**
         * Cancellation is delivered as Result.CANCELLED, which has no files and filter index -1.
         */
        void show(Request request, Consumer<Result> callback);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null session id or handler passed to
     * setHandler or remove throws NullPointerException.
     */
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    private JavaFXFileDialogs() {
    }

    /**
     * Register a handler for the given session id. Replaces any prior
     * handler for the same key.
     */
    public static void setHandler(String sessionId, Handler handler) {
        // A second call for the same session overwrites the first handler; the old one is not
        // notified.
        HANDLERS.put(sessionId, handler);
    }

    /**
     * Resolve the handler installed for {@code sessionId}.
     *
     * @return the registered {@link Handler} or {@code null} when none is
     *         installed
     */
    public static Handler handlerOf(String sessionId) {
        // The null check is needed because ConcurrentHashMap.get(null) would throw instead of
        // returning null.
        return sessionId == null ? null : HANDLERS.get(sessionId);
    }

    /** Remove a handler when the session ends. */
    public static void remove(String sessionId) {
        // Must be called when the session ends, or the handler stays reachable through this static
        // map.
        HANDLERS.remove(sessionId);
    }
}
