package com.sun.glass.ui.vaadin;

import com.sun.glass.events.WindowEvent;
import com.sun.glass.ui.Cursor;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.Screen;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;
import com.sun.javafx.stage.WindowHelper;
import com.sun.javafx.tk.TKStage;
import com.sun.javafx.tk.quantum.WindowStage;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class VaadinWindow extends Window {
    private static final Logger LOG = Logger.getLogger(VaadinWindow.class.getName());

    /**
     * Window ids are unique within the JVM: "javafx-window-1", "javafx-window-2", and so on.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong(0);

    /**
     * Per-session window currently holding a focus grab. An outside mouse
     * press ({@link #ungrabOnPressOutside}) drops the grab and calls
     * {@code notifyFocusUngrab} on the grabber.
     */
    private static final Map<String, VaadinWindow> FOCUS_GRABS = new ConcurrentHashMap<>();

    private final String windowId;
    private boolean visible;
    private String title = "";
    private String sessionId;
    private boolean resizable = true;

    /**
     * Session id for windows whose owning session could not be resolved at
     * construction time.
     */
    static final String UNATTACHED_SESSION_ID = "<unattached>";

    VaadinWindow(Window owner, Screen screen, int styleMask) {
        super(owner, screen, styleMask);
        this.windowId = "javafx-window-" + ID_COUNTER.incrementAndGet();
        // Prefer the thread's current session, then the owner window's
        // session, then the session found on the current stack.
        resolveSessionId(owner);
        LOG.fine(() -> "VaadinWindow created: windowId=" + windowId
            + " styleMask=" + styleMask
            + " hasOwner=" + (owner != null)
            + " sessionId=" + sessionId);
    }

    /**
     * Never leaves sessionId null. The fallback is UNATTACHED_SESSION_ID.
     */
    private void resolveSessionId(Window owner) {
        String s = JavaFXSessionRegistry.currentSessionId();
        if (s != null) { sessionId = s; return; }
        if (owner instanceof VaadinWindow vw && vw.sessionId != null) {
            sessionId = vw.sessionId; return;
        }
        s = JavaFXSessionRegistry.sessionIdForCurrentStack();
        if (s != null) { sessionId = s; return; }
        LOG.warning("Could not resolve session for VaadinWindow "
            + windowId + " (styleMask=" + getStyleMask()
            + ", thread=" + Thread.currentThread().getName()
            + "). Window will not render in any tenant.");
        sessionId = UNATTACHED_SESSION_ID;
    }

    public String getWindowId() { return windowId; }
    public String getSessionId() { return sessionId; }

    /**
     * Returns null when the session has no manager or this window is not registered, e.g. while
     * hidden.
     */
    private JavaFXBridgeWindowManager.WindowInfo windowInfo() {
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
        return wm == null ? null : wm.getWindowInfo(windowId);
    }

    // === Native/platform method overrides ===

    @Override protected long _createWindow(long ownerPtr, long screenPtr, int styleMask) {
        // Non-zero sentinel; there is no native window behind this one.
        return 1L;
    }
    @Override protected boolean _close(long ptr) {
        // Clears the grab only if this window holds it, then unregisters the window.
        FOCUS_GRABS.remove(sessionId, this);
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
        if (wm != null) wm.removeWindow(windowId);
        return true;
    }
    @Override protected boolean _setView(long ptr, View view) {
        // The view is attached before anything else, so its uploads and events can reach this
        // window. The manager's info exists only once the window has been shown.
        if (view instanceof VaadinView vv) vv.setOwnerWindow(this);
        JavaFXBridgeWindowManager.WindowInfo info = windowInfo();
        if (info != null && view != null) info.setViewRef(view);
        return true;
    }
    @Override protected void _updateViewSize(long ptr) {
        View view = getView();
        // A zero-sized window is not forwarded to the view.
        if (view instanceof VaadinView vv && width > 0 && height > 0) {
            vv.dispatchResize(width, height);
        }
    }
    @Override protected boolean _setMenubar(long ptr, long menubarPtr)        { return true; }
    @Override protected boolean _minimize(long ptr, boolean minimize)         { return true; }
    @Override protected boolean _maximize(long ptr, boolean maximize, boolean wasMaximized) { return true; }
    @Override protected void _setBounds(long ptr, int x, int y, boolean xSet, boolean ySet,
                                        int w, int h, int cw, int ch, float xGravity, float yGravity) {
        // Only take x/y whose set flag is true; sizes fall back from the
        // window size to the content size.
        if (xSet) this.x = x;
        if (ySet) this.y = y;
        // A positive window size wins. Otherwise the content size is used. If both are zero, the
        // old size is kept.
        if (w > 0) this.width = w; else if (cw > 0) this.width = cw;
        if (h > 0) this.height = h; else if (ch > 0) this.height = ch;
        JavaFXBridgeWindowManager.WindowInfo info = windowInfo();
        if (info != null) {
            // Compared before the info is overwritten. Surface-changed fires only on a move, not
            // on a resize alone.
            boolean moved = info.getX() != this.x || info.getY() != this.y;
            info.setX(this.x); info.setY(this.y);
            info.setWidth(this.width); info.setHeight(this.height);
            if (moved) {
                JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
                if (wm != null) wm.fireSurfaceChanged(windowId);
            }
        }
        // The stage learns the position too, or popups it places keep the old one.
        if (xSet || ySet) notifyMove(this.x, this.y);
        notifyResize(WindowEvent.RESIZE, this.width, this.height);
        View view = getView();
        if (view instanceof VaadinView vv && width > 0 && height > 0) {
            vv.dispatchResize(this.width, this.height);
        }
    }
    @Override protected boolean _setVisible(long ptr, boolean visible) {
        LOG.fine(() -> "VaadinWindow._setVisible(" + visible + ") windowId=" + windowId
            + " sessionId=" + sessionId + " size=" + width + "x" + height);
        this.visible = visible;
        if (visible) {
            // Showing obtains the session's manager through getInstance, while every other path
            // only looks it up and gives up on null.
            JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.getInstance(sessionId);
            // A fresh info is built on each show from this window's fields, because hiding removes
            // the old one from the manager.
            JavaFXBridgeWindowManager.WindowInfo info = new JavaFXBridgeWindowManager.WindowInfo(windowId, sessionId);
            info.setVisible(true);
            info.setTitle(title);
            info.setX(x); info.setY(y);
            info.setWidth(width); info.setHeight(height);
            info.setStyleMask(getStyleMask());
            info.setHasOwner(getOwner() != null);
            if (getOwner() instanceof VaadinWindow owner) {
                info.setOwnerWindowId(owner.getWindowId());
            }
            info.setResizable(resizable);
            View view = getView();
            if (view != null) info.setViewRef(view);
            // Populate stageRef / popup / transparent flags before the
            // window is added to the manager.
            bindToJavaFXWindow(info);
            wm.addWindow(info);
            // Apply the session's current render scale so newly opened
            // windows match it.
            applyRenderScale(JavaFXSessionRegistry.renderScaleFor(sessionId));
            if (view instanceof VaadinView vv && width > 0 && height > 0) {
                vv.dispatchResize(width, height);
            }
            notifyFocus(WindowEvent.FOCUS_GAINED);
        } else {
            JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
            if (wm != null) wm.removeWindow(windowId);
        }
        return true;
    }
    @Override protected boolean _setResizable(long ptr, boolean resizable) {
        this.resizable = resizable;
        JavaFXBridgeWindowManager.WindowInfo info = windowInfo();
        if (info != null) info.setResizable(resizable);
        return true;
    }
    public boolean isResizable() { return resizable; }

    /**
     * Apply the given render scale to this window's output scale, unless it
     * is not positive or already in effect.
     */
    public void applyRenderScale(float factor) {
        // A non-positive factor is ignored. No event fires when both axes already have this scale.
        if (factor <= 0) return;
        if (factor == getOutputScaleX() && factor == getOutputScaleY()) return;
        notifyScaleChanged(1.0f, 1.0f, factor, factor);
    }
    @Override protected boolean _requestFocus(long ptr, int event) {
        // No native window manager: report focus gained synchronously.
        notifyFocus(WindowEvent.FOCUS_GAINED);
        return true;
    }
    @Override protected void _setFocusable(long ptr, boolean isFocusable) { }
    /**
     * Register this window as the current focus grab for its session;
     * {@link #ungrabOnPressOutside} drives the release.
     */
    @Override protected boolean _grabFocus(long ptr) {
        // Replaces any earlier grabber in the session without notifying it.
        FOCUS_GRABS.put(sessionId, this);
        return true;
    }
    @Override protected void _ungrabFocus(long ptr) {
        FOCUS_GRABS.remove(sessionId, this);
    }

    /**
     * Called on a mouse press in this window. If another window holds the
     * session's focus grab and does not (transitively) own this window, drop
     * the grab and call {@code notifyFocusUngrab} on the grabber.
     */
    void ungrabOnPressOutside() {
        VaadinWindow grabber = FOCUS_GRABS.get(sessionId);
        // Pressing inside the grabbing window itself leaves the grab in place.
        if (grabber == null || grabber == this) return;
        // Presses in windows owned by the grabber, such as nested popups, keep the grab.
        if (isOwnedBy(grabber)) return;
        // A conditional remove, so a grab taken by another window in the meantime is left alone.
        FOCUS_GRABS.remove(sessionId, grabber);
        grabber.notifyFocusUngrab();
    }

    /** True iff {@code candidate} is a (transitive) owner of this window. */
    private boolean isOwnedBy(Window candidate) {
        // Walks the owner chain up to a window with no owner. The window itself is not counted.
        for (Window w = getOwner(); w != null; w = w.getOwner()) {
            if (w == candidate) return true;
        }
        return false;
    }
    @Override protected boolean _setTitle(long ptr, String title) {
        // A null title is stored as an empty string, which is also the value sent to the manager.
        this.title = title != null ? title : "";
        JavaFXBridgeWindowManager.WindowInfo info = windowInfo();
        if (info != null) info.setTitle(this.title);
        return true;
    }
    @Override protected void _setLevel(long ptr, int level)                   { }
    @Override protected void _setAlpha(long ptr, float alpha)                 { }
    @Override protected boolean _setBackground(long ptr, float r, float g, float b) { return true; }
    @Override protected void _setEnabled(long ptr, boolean enabled)           { }
    @Override protected boolean _setMinimumSize(long ptr, int width, int height) { return true; }
    @Override protected boolean _setMaximumSize(long ptr, int width, int height) { return true; }
    @Override protected void _setIcon(long ptr, Pixels pixels)                { }
    @Override protected void _setCursor(long ptr, Cursor cursor) {
        // A null cursor sends no change event.
        if (cursor == null) return;
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
        if (wm != null) wm.fireCursorChanged(windowId, cursor.getType());
    }
    @Override protected void _toFront(long ptr)                               { }
    @Override protected void _toBack(long ptr)                                { }
    protected void _enterModal(long ptr)                                      { }
    protected void _enterModalWithWindow(long ptr, long windowPtr)            { }
    protected void _exitModal(long ptr)                                       { }
    @Override protected void _requestInput(long ptr, String text, int type,
                                           double width, double height,
                                           double Mxx, double Mxy, double Mxz, double Mxt,
                                           double Myx, double Myy, double Myz, double Myt,
                                           double Mzx, double Mzy, double Mzz, double Mzt) { }
    @Override protected void _releaseInput(long ptr)                          { }

    @Override
    public void notifyResize(int type, int width, int height) {
        // The fields are set before super, so anything super triggers reads the new size.
        this.width = width;
        this.height = height;
        super.notifyResize(type, width, height);
    }

    /**
     * Find the JavaFX {@link javafx.stage.Window} whose platform peer is this
     * Glass {@link Window}, register it with the session registry and record
     * it, together with its popup and transparency flags, in {@code info}.
     */
    private void bindToJavaFXWindow(JavaFXBridgeWindowManager.WindowInfo info) {
        // Any failure is only logged. The window is still added, but without a stage reference.
        try {
            for (javafx.stage.Window jfxWin : javafx.stage.Window.getWindows()) {
                TKStage peer = WindowHelper.getPeer(jfxWin);
                // Matched by identity of the stage's platform window. The first match wins.
                if (peer instanceof WindowStage ws
                        && ws.getPlatformWindow() == this) {
                    if (sessionId != null) {
                        JavaFXSessionRegistry.registerJfxWindow(jfxWin, sessionId);
                    }
                    info.setStageRef(jfxWin);
                    // Popups are classified by type.
                    boolean isPopup = jfxWin instanceof javafx.stage.PopupWindow;
                    info.setPopup(isPopup);
                    // Popups are always marked transparent. Stages are marked transparent only
                    // with the TRANSPARENT style.
                    info.setTransparent(isPopup
                        || (jfxWin instanceof javafx.stage.Stage s
                            && s.getStyle() == javafx.stage.StageStyle.TRANSPARENT));
                    return;
                }
            }
        } catch (Throwable t) {
            LOG.warning("bindToJavaFXWindow failed for " + windowId + ": " + t);
        }
    }
}
