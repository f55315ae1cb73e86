package com.vaadin.swingbridge.javafx.internal.graphics;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Window management class for the JavaFX bridge. Handles window tracking,
 * dirty region detection, and image buffer management.
 */
public class JavaFXBridgeWindowManager {

    /**
     * Fired whenever a watched window is damaged.
     */
    @FunctionalInterface
    public interface DamageListener {
        void onDamage(String windowId);
    }

    /**
     * Fired whenever a window appears or disappears.
     */
    @FunctionalInterface
    public interface SurfaceLifecycleListener {
        void onSurfaceChanged(String windowId);
    }

    /**
     * When set to true, javax.imageio keeps its default caching, which may use
     * temporary files. Otherwise its cache is switched off.
     */
    public static final String IMAGEIO_FILE_CACHE_PROPERTY = "swingbridge.imageioFileCache";
    private static final LogHelper LOG = new LogHelper(JavaFXBridgeWindowManager.class);

    /*
     * Avoids a temporary file per image write: ImageIO#setUseCache is a global
     * switch on ImageIO, not a per-writer setting.
     */
    static {
        // Runs once, when the class loads. Boolean.getBoolean is true only for the system property
        // value "true", ignoring case. Any other value, or no value, turns the cache off for all
        // ImageIO users in the JVM.
        if (!Boolean.getBoolean(IMAGEIO_FILE_CACHE_PROPERTY)) {
            ImageIO.setUseCache(false);
        }
    }

    /**
     * Represents information about a tracked window in the JavaFX graphics
     * context, including its current frame.
     */
    public static class WindowInfo {
        private final String windowId;
        private final String sessionId;
        /**
         * Each field is volatile on its own, so a reader sees the latest value of each but no
         * consistent set of them.
         */
        private volatile boolean visible;
        private volatile String title;
        private volatile int width;
        private volatile int height;
        private volatile int x;
        private volatile int y;
        private volatile Object viewRef;
        private volatile int styleMask;
        private volatile boolean hasOwner;
        private volatile boolean resizable = true;
        private volatile boolean transparent;
        private volatile boolean popup;
        /**
         * Null until frame() is first called.
         */
        private volatile FrameBuffer frame;
        /**
         * The id of the owner window, if any
         */
        private volatile String ownerWindowId; 
        private volatile Object stageRef;

        public WindowInfo(String windowId, String sessionId) {
            this.windowId = windowId;
            this.sessionId = sessionId;
        }

        public String getWindowId() { return windowId; }
        public String getSessionId() { return sessionId; }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public int getY() { return y; }
        public void setY(int y) { this.y = y; }
        public Object getViewRef() { return viewRef; }
        public void setViewRef(Object viewRef) { this.viewRef = viewRef; }
        public int getStyleMask() { return styleMask; }
        public void setStyleMask(int styleMask) { this.styleMask = styleMask; }
        public boolean hasOwner() { return hasOwner; }
        public void setHasOwner(boolean hasOwner) { this.hasOwner = hasOwner; }
        public boolean isResizable() { return resizable; }
        public void setResizable(boolean resizable) { this.resizable = resizable; }
        public boolean isPopup() { return popup; }
        public void setPopup(boolean popup) { this.popup = popup; }
        // A transparent window's frame keeps its alpha channel
        public boolean isTransparent() { return transparent; }
        public void setTransparent(boolean transparent) { this.transparent = transparent; }
        public String getOwnerWindowId() { return ownerWindowId; }
        public void setOwnerWindowId(String ownerWindowId) { this.ownerWindowId = ownerWindowId; }
        public Object getStageRef() {
            return stageRef;
        }
        public void setStageRef(Object stageRef) {
            this.stageRef = stageRef;
        }
        /**
         * Tests if a frame has been received for this window
         * @return true if the window has pixel content
         */
        public boolean hasFrame() {
            // Read once into a local, so the null check and the call see the same buffer.
            final var f = frame;
            return f != null && !f.isEmpty();
        }
        public int getFrameWidth() {
            final var f = frame;
            return f == null ? 0 : f.getWidth();
        }
        public int getFrameHeight() {
            final var f = frame;
            return f == null ? 0 : f.getHeight();
        }
        // Creates the frame buffer lazily under the window's own lock, so only
        // one buffer is ever made.
        synchronized FrameBuffer frame() {
            var f = frame;
            if (f == null) {
                f = new FrameBuffer(transparent);
                frame = f;
            }
            return f;
        }
    }

    /**
     * Represents a dirty region with associated image data.
     */
    public record DirtyRegion(Rectangle bounds, byte[] imageData) {
    }

    private final Map<String, WindowInfo> windows = new ConcurrentHashMap<>();

    // The accumulated bounds of changed pixels per window. An entry is removed
    // as soon as it is taken.
    private final Map<String, Rectangle> dirtyRegions = new ConcurrentHashMap<>();

    private final List<DamageListener> damageListeners = new CopyOnWriteArrayList<>();
    private final List<SurfaceLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    /**
     * The session this manager belongs to
     */
    private final String sessionId;

    /*
     * Notified with the new cursor type when a window's cursor changes.
     */
    @FunctionalInterface
    public interface CursorChangeListener {
        void onCursorChanged(int cursorType);
    }

    private final Map<String, CursorChangeListener> cursorChangeListeners = new ConcurrentHashMap<>();

    public void addCursorChangeListener(String windowId, CursorChangeListener listener) {
        // One listener per window; a new one replaces the previous one.
        this.cursorChangeListeners.put(windowId, listener);
    }

    public void removeCursorChangeListener(String windowId, CursorChangeListener listener) {
        // Removes only if the registered listener is still this one, so a late removal keeps a
        // newer registration.
        this.cursorChangeListeners.remove(windowId, listener);
    }

    public void fireCursorChanged(String windowId, int cursorType) {
        CursorChangeListener l = this.cursorChangeListeners.get(windowId);
        if (l != null) {
            l.onCursorChanged(cursorType);
        }
    }

    /**
     * Registry of JavaFXBridgeWindowManager instances, keyed by session ID.
     */
    private static final Map<String, JavaFXBridgeWindowManager> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Private constructor; instances are created per session.
     */
    private JavaFXBridgeWindowManager(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Provides the JavaFXBridgeWindowManager for a given session ID, creating it
     * if needed.
     *
     * @return the instance for the session
     */
    public static JavaFXBridgeWindowManager getInstance(String sessionId) {
        // computeIfAbsent is atomic, so concurrent callers for one session get the same instance.
        return INSTANCES.computeIfAbsent(sessionId, JavaFXBridgeWindowManager::new);
    }

    /**
     * Returns the JavaFXBridgeWindowManager for a session ID without creating
     * one.
     *
     * @param sessionId the session ID (may be {@code null})
     * @return the existing manager instance, or {@code null} if no manager exists
     *         for that session
     */
    public static JavaFXBridgeWindowManager lookup(String sessionId) {
        return sessionId == null ? null : INSTANCES.get(sessionId);
    }

    /**
     * Deregister and release the JavaFXBridgeWindowManager for a given session
     * ID. Clears all state from the removed instance.
     *
     * @param sessionId the session ID to remove
     */
    public static void removeInstance(String sessionId) {
        // Anyone still holding the old instance keeps an emptied manager; a later getInstance
        // creates a new one.
        final var removed = INSTANCES.remove(sessionId);
        if (removed != null) {
            removed.windows.clear();
            removed.dirtyRegions.clear();
            removed.cursorChangeListeners.clear();
            removed.damageListeners.clear();
            removed.lifecycleListeners.clear();
        }
    }

    /**
     * Gets the session ID associated with this JavaFXBridgeWindowManager
     * instance.
     *
     * @return the session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    public void addWindow(WindowInfo windowInfo) {
        // Re-adding a known id keeps the first WindowInfo and fires nothing.
        if (this.windows.putIfAbsent(windowInfo.getWindowId(), windowInfo) == null) {
            this.fireSurfaceChanged(windowInfo.getWindowId());
        }
    }

    public Map<String, WindowInfo> getWindows() {
        // This is the live map, so changes show up in both directions.
        return windows;
    }

    public WindowInfo getWindowInfo(String windowId) {
        return windows.get(windowId);
    }

    public void removeWindow(String windowId) {
        // Pending damage is dropped even when the id is unknown.
        this.dirtyRegions.remove(windowId);
        if (this.windows.remove(windowId) != null) {
            this.fireSurfaceChanged(windowId);
        }
    }

    /** Watch windows for damage. */
    public void addDamageListener(DamageListener listener) {
        damageListeners.add(listener);
    }

    public void removeDamageListener(DamageListener listener) {
        damageListeners.remove(listener);
    }

    /** Watch windows appearing and disappearing. */
    public void addSurfaceLifecycleListener(SurfaceLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeSurfaceLifecycleListener(SurfaceLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /**
     * Report that a window painted without new pixels passing through
     * {@link #updatePixels(String, IntBuffer, int, int)}. The damage listeners
     * are notified if the window is known.
     */
    public void announceDamage(String windowId) {
        if (windows.containsKey(windowId)) {
            fireDamage(windowId);
        }
    }

    public void fireSurfaceChanged(String windowId) {
        // Copy-on-write iteration uses a snapshot, so a listener added during firing is not called
        // this round.
        for (final var listener : lifecycleListeners) {
            try {
                listener.onSurfaceChanged(windowId);
            } catch (final RuntimeException e) {
                // A failing listener is logged, and the remaining listeners are still called.
                LOG.warning("Surface lifecycle listener failed for " + windowId + ": " + e);
            }
        }
    }

    private void fireDamage(String windowId) {
        for (final var listener : damageListeners) {
            try {
                listener.onDamage(windowId);
            } catch (final RuntimeException e) {
                LOG.warning("Damage listener failed for " + windowId + ": " + e);
            }
        }
    }

    /**
     * Accepts a new frame and records what changed.
     * <p>
     * Damage accumulates: several paints can arrive before the damage is taken,
     * and they are merged into their bounding rectangle, so no changed pixel is
     * missed.
     * <p>
     * The pixels are copied; the source buffer is not kept.
     *
     * @param windowId the window the frame belongs to
     * @param pixels the frame in packed ARGB, {@code width * height} values
     * @param width the frame width in pixels
     * @param height the frame height in pixels
     */
    public void updatePixels(String windowId, IntBuffer pixels, int width, int height) {
        final var info = windows.get(windowId);
        // A window that is not yet tracked has its pixels dropped, not buffered.
        if (info == null) {
            return;
        }
        final var damage = info.frame().update(pixels, width, height);
        if (damage != null) {
            // Example: (0,0,10,10) merged with (20,5,5,5) gives (0,0,25,10), including the
            // unchanged pixels between them.
            dirtyRegions.merge(windowId, damage, Rectangle::union);
            fireDamage(windowId);
        }
    }

    /**
     * Marks the whole frame as changed.
     */
    public void markFullyDirty(String windowId) {
        final var info = windows.get(windowId);
        if (info == null || !info.hasFrame()) {
            return;
        }
        // This replaces any accumulated damage, which the full frame already covers.
        dirtyRegions.put(windowId, new Rectangle(0, 0, info.getFrameWidth(), info.getFrameHeight()));
        fireDamage(windowId);
    }

    /**
     * Removes and returns a window's accumulated damage in frame coordinates.
     *
     * @param windowId the window
     * @return the damaged rectangle, or {@code null} when nothing changed (or the
     *         window is not visible)
     */
    public Rectangle takeDirtyRect(String windowId) {
        final var info = windows.get(windowId);
        // A hidden window's damage stays recorded until it is visible again.
        if (info == null || !info.isVisible()) {
            return null;
        }
        return dirtyRegions.remove(windowId);
    }

    /**
     * Returns damage to the accumulator after a failed transfer.
     * <p>
     * The recorded damage and the damage lost to a failed transfer get merged into
     * their combined bounding rectangle.
     *
     * @param bounds the rectangle whose transfer failed, in frame coordinates
     */
    public void restoreDirtyRect(String windowId, Rectangle bounds) {
        if (bounds == null || !windows.containsKey(windowId)) {
            return;
        }
        // A copy is stored, because the first merge keeps the given object as the map value and
        // later edits by the caller would change it.
        dirtyRegions.merge(windowId, new Rectangle(bounds), Rectangle::union);
    }

    /**
     * A PNG image of the whole window.
     *
     * @param windowId the window
     * @return the encoded frame, or {@code null} when no frame is available yet
     */
    public byte[] getImageBufferOf(String windowId) {
        final var info = windows.get(windowId);
        if (info == null || !info.hasFrame()) {
            return null;
        }
        return encode(info.frame().copyAll());
    }

    /**
     * A PNG image of the accumulated damage of a window. Reading the damage
     * takes it, so it is never returned twice.
     *
     * @param windowId the window
     * @return the damaged area with its image, or {@code null} when nothing
     *         changed, the window is not visible, or no frame is available yet
     */
    public DirtyRegion getDirtyRegionOf(String windowId) {
        final var dirty = takeDirtyRect(windowId);
        return dirty == null ? null : encodeRegion(windowId, dirty);
    }

    /**
     * A PNG image of an arbitrary rectangle of a window's frame.
     * <p>
     * The bounds are clamped to the frame.
     *
     * @param windowId the window
     * @param bounds the requested rectangle, in frame coordinates
     * @return the clamped rectangle with its image, or {@code null} when no frame
     *         is available or the rectangle lies entirely outside of it
     */
    public DirtyRegion encodeRegion(String windowId, Rectangle bounds) {
        final var info = windows.get(windowId);
        if (info == null || !info.hasFrame()) {
            return null;
        }
        final var frame = info.frame();
        final var rect = clampToBuffer(bounds, frame.getWidth(), frame.getHeight());
        if (rect == null) {
            return null;
        }
        final var png = encode(frame.copyRegion(rect));
        return png == null ? null : new DirtyRegion(rect, png);
    }

    private static byte[] encode(BufferedImage img) {
        if (img == null) {
            return null;
        }
        // Pre-sizing avoids repeated regrowth. Closing a ByteArrayOutputStream has no effect.
        try (final var baos = new ByteArrayOutputStream(pngSizeEstimate(img.getWidth(), img.getHeight()))) {
            ImageIO.write(img, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            // Encoding failures are logged at debug level and turn into a null result.
            LOG.debug(() -> String.format("Error while creating image buffer: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * A starting size for the PNG buffer: half the pixel count, at least 4096
     * bytes.
     */
    static int pngSizeEstimate(int width, int height) {
        // Multiplying as long avoids int overflow. Example: 800x600 gives 240000, while 50x50
        // gives 1250 and is raised to 4096.
        final var estimate = (long) width * height / 2;
        return (int) Math.max(4096, Math.min(estimate, Integer.MAX_VALUE));
    }

    /**
     * Bounds outside of the frame collapse to the frame's edge, {@code null} when
     * nothing is left inside.
     */
    static Rectangle clampToBuffer(Rectangle bounds, int width, int height) {
        final var left = Math.max(bounds.x, 0);
        final var top = Math.max(bounds.y, 0);
        // Using long keeps x + width from overflowing. Example: (-5, 10, 20, 20) in a 100x25 frame
        // gives (0, 10, 15, 15).
        final var right = Math.min((long) bounds.x + bounds.width, width);
        final var bottom = Math.min((long) bounds.y + bounds.height, height);
        final var w = right - left;
        final var h = bottom - top;
        if (w <= 0 || h <= 0) {
            return null;
        }
        return new Rectangle((int) left, (int) top, (int) w, (int) h);
    }
}
