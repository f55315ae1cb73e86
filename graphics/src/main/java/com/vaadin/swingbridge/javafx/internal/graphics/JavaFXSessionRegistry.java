package com.vaadin.swingbridge.javafx.internal.graphics;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the identifiers the bridge sees to session ids:
 *
 * <ul>
 * <li>a {@code jfxWindow} reference, looked up via
 * {@link #sessionIdFor(Object)}.</li>
 * <li>a {@link ClassLoader}, used by {@link #sessionIdForCurrentStack()}
 * to find the session whose classes are on the call stack.</li>
 * </ul>
 *
 * A ThreadLocal ({@link #CURRENT_SESSION_ID}) carries the session id
 * directly for the calling thread. Also holds per-session render scale and
 * screen size.
 */
public final class JavaFXSessionRegistry {

    private JavaFXSessionRegistry() {
    }

    /**
     * A pooled thread keeps its id until cleared with null, so the next task would inherit it.
     */
    private static final ThreadLocal<String> CURRENT_SESSION_ID = new ThreadLocal<>();

    /**
     * Window keys are weak, so entries disappear once a window is unreachable. WeakHashMap is not
     * thread-safe, which is why it is wrapped in synchronizedMap.
     */
    private static final Map<Object, String> sessionByJfxWindow = Collections
            .synchronizedMap(new WeakHashMap<>());

    /**
     * Keys are strong here, so a session classloader stays reachable until unregisterClassLoader
     * is called.
     */
    private static final Map<ClassLoader, String> SESSION_BY_CLASSLOADER = new ConcurrentHashMap<>();

    private static final Map<String, ClassLoader> CLASSLOADER_BY_SESSION = new ConcurrentHashMap<>();

    /**
     * Set the session id on the current thread; {@code null} clears it.
     */
    public static void setCurrentSessionId(String sessionId) {
        if (sessionId == null) {
            CURRENT_SESSION_ID.remove();
        } else {
            CURRENT_SESSION_ID.set(sessionId);
        }
    }

    /** Session id currently bound to the calling thread, or {@code null}. */
    public static String currentSessionId() {
        return CURRENT_SESSION_ID.get();
    }

    /**
     * Bind a {@code jfxWindow} reference to the session id.
     */
    public static void registerJfxWindow(Object jfxWindow, String sessionId) {
        if (jfxWindow != null && sessionId != null) {
            sessionByJfxWindow.put(jfxWindow, sessionId);
        }
    }

    /** Session id for a registered {@code jfxWindow}, or null. */
    public static String sessionIdFor(Object jfxWindow) {
        return jfxWindow == null ? null : sessionByJfxWindow.get(jfxWindow);
    }

    /** Clear a window binding. */
    public static void unregisterJfxWindow(Object jfxWindow) {
        if (jfxWindow != null) {
            sessionByJfxWindow.remove(jfxWindow);
        }
    }

    /**
     * Bind a session ClassLoader to its session id. Used by
     * {@link #sessionIdForCurrentStack()} and {@link #classLoaderFor(String)}.
     */
    public static void registerClassLoader(ClassLoader classLoader,
                                            String sessionId) {
        if (classLoader != null && sessionId != null) {
            SESSION_BY_CLASSLOADER.put(classLoader, sessionId);
            // The two puts are separate steps without a lock, so a concurrent reader may see one
            // map updated before the other. Re-registering a session with a new loader leaves the
            // old loader mapped to the same id.
            CLASSLOADER_BY_SESSION.put(sessionId, classLoader);
        }
    }

    /**
     * Drop a session's classloader binding and its per-session render scale
     * and screen entries.
     */
    public static void unregisterClassLoader(ClassLoader classLoader) {
        if (classLoader != null) {
            // The session is identified by the classloader's binding, not by
            // the calling thread's binding.
            String sessionId = SESSION_BY_CLASSLOADER.remove(classLoader);
            if (sessionId != null) {
                // Removes the binding only when it still points at this
                // classloader; a re-registration with a different
                // ClassLoader stays put.
                // Scale and screen are cleared only when this loader was still bound; otherwise
                // they stay.
                if (CLASSLOADER_BY_SESSION.remove(sessionId, classLoader)) {
                    RENDER_SCALE_BY_SESSION.remove(sessionId);
                    SCREEN_BY_SESSION.remove(sessionId);
                }
            }
        }
    }

    // --- per-session render scale ---

    private static final Map<String, Float> RENDER_SCALE_BY_SESSION = new ConcurrentHashMap<>();

    /**
     * Publish the per-session render scale.
     */
    public static void setRenderScale(String sessionId, float scale) {
        if (sessionId != null) RENDER_SCALE_BY_SESSION.put(sessionId, scale);
    }

    /** Render scale for the session, {@code 1} when none is set. */
    public static float renderScaleFor(String sessionId) {
        return sessionId == null ? 1f
                : RENDER_SCALE_BY_SESSION.getOrDefault(sessionId, 1f);
    }

    // --- per-session screen size ---

    private static final Map<String, SessionScreen> SCREEN_BY_SESSION = new ConcurrentHashMap<>();

    /**
     * Per-session cached screen geometry, mutated in place on updates.
     * {@link #fxScreen} is an untyped holder for a screen object resolved
     * elsewhere.
     */
    public static final class SessionScreen {
        /**
         * Each field is volatile on its own, so a reader calling width() then height() can see one
         * updated before the other.
         */
        private volatile int width, height;
        public volatile Object fxScreen;

        SessionScreen(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    /**
     * Replace the per-session screen width/height. A non-positive
     * {@code width} or {@code height} drops the cached entry instead.
     *
     * <p>
     * Uses {@link Map#compute} so the read-mutate-write is atomic. Does not
     * clear {@link SessionScreen#fxScreen}.
     */
    public static void setScreenSize(String sessionId, int width, int height) {
        if (sessionId == null) return;
        // Removing the entry also discards any fxScreen stored on it.
        if (width <= 0 || height <= 0) {
            SCREEN_BY_SESSION.remove(sessionId);
            return;
        }
        // Updating the existing instance keeps its fxScreen and lets callers holding it see the
        // new size.
        SCREEN_BY_SESSION.compute(sessionId, (sid, existing) -> {
            if (existing == null) {
                return new SessionScreen(width, height);
            }
            existing.width = width;
            existing.height = height;
            return existing;
        });
    }

    /**
     * This returns the live instance, which later setScreenSize calls mutate.
     */
    public static SessionScreen screenFor(String sessionId) {
        return sessionId == null ? null : SCREEN_BY_SESSION.get(sessionId);
    }

    /**
     * Resolve the session id for the current caller. Prefer the
     * thread-bound id; fall back to a stack walk. Returns {@code null}
     * outside any session.
     */
    public static String sessionIdForCaller() {
        String sessionId = currentSessionId();
        // A thread binding always wins over the stack walk.
        return sessionId != null ? sessionId : sessionIdForCurrentStack();
    }

    /**
     * Resolve a session's classloader by id, or {@code null}.
     */
    public static ClassLoader classLoaderFor(String sessionId) {
        return sessionId == null ? null : CLASSLOADER_BY_SESSION.get(sessionId);
    }

    /**
     * Walk the current call stack, map each frame's classloader through the
     * registry, and return the first match.
     *
     * <p>
     * Short-circuits when no classloader is registered.
     */
    public static String sessionIdForCurrentStack() {
        // With nothing registered, this skips the relatively costly stack walk.
        if (SESSION_BY_CLASSLOADER.isEmpty()) return null;
        // RETAIN_CLASS_REFERENCE is required for getDeclaringClass; without it that call throws
        // UnsupportedOperationException.
        StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
        return walker.walk(frames -> frames
                .map(frame -> frame.getDeclaringClass().getClassLoader())
                .filter(Objects::nonNull)
                .map(SESSION_BY_CLASSLOADER::get)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null));
    }
}
