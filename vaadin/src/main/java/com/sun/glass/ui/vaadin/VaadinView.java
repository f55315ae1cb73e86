/*
 * Headless Glass view with no native surface. Pixel uploads are turned into an int buffer and
 * handed to the window manager of the owning window's session. The public dispatch methods queue
 * input onto the application thread through Application.invokeLater, and each event then runs
 * inside withSession. Mouse events go to drag-and-drop handling while the session has an active
 * drag. The static DISPATCHING slot lets dragSource report which view is delivering the current
 * mouse event. Until setOwnerWindow is called, uploads are dropped and coordinates stay
 * window-relative.
 */
package com.sun.glass.ui.vaadin;

import com.sun.glass.events.MouseEvent;
import com.sun.glass.ui.Application;
import com.sun.glass.ui.Clipboard;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.View;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Headless view. Uploaded pixels are forwarded to the session's window
 * manager; pointer and key events arrive through the public dispatch
 * methods ({@link #dispatchMouseEvent} etc.).
 */
public final class VaadinView extends View {
    private static final Logger LOG = Logger.getLogger(VaadinView.class.getName());
    /**
     * Shared by all views; it only throttles the upload logging.
     */
    private static final AtomicInteger UPLOAD_COUNT = new AtomicInteger(0);

    /**
     * Set by the owning window when the view is attached. It supplies the session id and the
     * screen offset for every event.
     */
    private VaadinWindow ownerWindow;

    void setOwnerWindow(VaadinWindow w) { this.ownerWindow = w; }
    public VaadinWindow getOwnerWindow() { return ownerWindow; }

    /**
     * A non-zero handle is returned because no native view exists.
     */
    @Override protected long _create(Map args)                       { return 1L; }
    @Override protected long _getNativeView(long ptr)                { return 0L; }
    @Override protected int _getX(long ptr)                          { return 0; }
    @Override protected int _getY(long ptr)                          { return 0; }
    @Override protected void _setParent(long ptr, long parent)       { }
    @Override protected boolean _close(long ptr)                     { return true; }

    @Override protected void _scheduleRepaint(long ptr) {
        // No native surface: mark the whole view dirty so a repaint of
        // the full area is requested.
        int w = getWidth(), h = getHeight();
        // A zero-sized view requests no repaint.
        if (w > 0 && h > 0) notifyRepaint(0, 0, w, h);
    }

    @Override protected void _begin(long ptr)                        { }
    @Override protected void _end(long ptr)                          { }
    @Override protected long _getNativeFrameBuffer(long ptr)         { return 0; }
    @Override
    protected void _uploadPixels(long ptr, Pixels pixels) {
        // Without an owner there is no session to deliver to, so the frame is dropped.
        if (ownerWindow == null) return;
        int n = UPLOAD_COUNT.incrementAndGet();
        // Logs the first three uploads, then every 100th, for example counts 1, 2, 3, 100 and 200.
        if (n <= 3 || n % 100 == 0) {
            LOG.fine(() -> "_uploadPixels called (count=" + n + ") windowId=" + ownerWindow.getWindowId());
        }
        Buffer buf = pixels.getPixels();
        int w = pixels.getWidth(), h = pixels.getHeight();
        IntBuffer px;
        // An IntBuffer is used as is. A ByteBuffer is duplicated so the caller's position and byte
        // order stay untouched, then read as little-endian ints. Any other buffer type skips the
        // upload.
        if (buf instanceof IntBuffer ib) px = ib;
        else if (buf instanceof ByteBuffer bb)
            px = bb.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        else return;
        // If the session has no manager, the frame is silently dropped.
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(ownerWindow.getSessionId());
        if (wm != null) wm.updatePixels(ownerWindow.getWindowId(), px, w, h);
    }

    @Override protected boolean _enterFullscreen(long ptr, boolean w, boolean h, boolean r)
                                                                     { return false; }
    @Override protected void _exitFullscreen(long ptr, boolean w)    { }
    @Override protected void _enableInputMethodEvents(long ptr, boolean enable) { }

    /**
     * Unlike the other dispatch methods, this runs synchronously on the calling thread.
     */
    public void dispatchResize(int width, int height) {
        runWithSession(() -> notifyResize(width, height));
    }

    public void dispatchMouseEvent(int type, int button, int x, int y,
                                   int modifiers, boolean isPopupTrigger,
                                   boolean isSynthesized) {
        // The session id is read on the calling thread before queueing, so the event runs under
        // the owner's session as it was when the event was dispatched.
        String sid = currentSessionId();
        Application.invokeLater(() -> withSession(sid, () -> {
            // A press here releases a focus grab held by a window that does not own this one,
            // before the event is delivered.
            if (type == MouseEvent.DOWN && ownerWindow != null) {
                ownerWindow.ungrabOnPressOutside();
            }
            VaadinDnDClipboard.Drag d = VaadinDnDClipboard.dragOf(sid);
            // DRAG and MOVE are consumed by the drag. UP ends the drag and still falls through to
            // normal mouse delivery.
            if (d != null && handleDrag(d, sid, type, x, y)) return;
            // The previous value is saved so nested dispatches restore it on exit.
            VaadinView prev = DISPATCHING;
            DISPATCHING = this;
            try {
                notifyMouse(type, button, x, y, screenX(x), screenY(y),
                            modifiers, isPopupTrigger, isSynthesized);
            } finally {
                DISPATCHING = prev;
            }
        }));
    }

    public void dispatchScrollEvent(int x, int y, double dx, double dy,
                                    int modifiers, int lines, int chars,
                                    int defaultLines, int defaultChars,
                                    double xMul, double yMul) {
        String sid = currentSessionId();
        Application.invokeLater(() -> withSession(sid, () ->
            notifyScroll(x, y, screenX(x), screenY(y), dx, dy, modifiers,
                         lines, chars, defaultLines, defaultChars, xMul, yMul)));
    }

    public void dispatchMenuEvent(int x, int y, boolean isKeyboardTrigger) {
        String sid = currentSessionId();
        Application.invokeLater(() -> withSession(sid, () ->
            notifyMenu(x, y, screenX(x), screenY(y), isKeyboardTrigger)));
    }

    public void dispatchKeyEvent(int type, int keyCode, char[] keyChars, int modifiers) {
        String sid = currentSessionId();
        Application.invokeLater(() -> withSession(sid, () ->
            notifyKey(type, keyCode, keyChars, modifiers)));
    }

    /**
     * The view currently dispatching a mouse event, if any. Only valid
     * during a synchronous mouse-handling pass.
     */
    private static VaadinView DISPATCHING;
    /**
     * Non-null only while notifyMouse runs inside dispatchMouseEvent.
     */
    static VaadinView dragSource() { return DISPATCHING; }

    private boolean handleDrag(VaadinDnDClipboard.Drag d, String sid, int type, int x, int y) {
        int xAbs = screenX(x), yAbs = screenY(y);
        switch (type) {
            case MouseEvent.DRAG:
            case MouseEvent.MOVE:
                // While a drag is active, MOVE is followed like DRAG: keep
                // the target entered and re-fire dragOver.
                if (d.over != this) {
                    // The old target is left before this view is entered, so at most one view is
                    // ever in the entered state.
                    if (d.over != null) d.over.notifyDragLeave();
                    notifyDragEnter(x, y, xAbs, yAbs, Clipboard.ACTION_MOVE);
                    d.over = this;
                } else {
                    notifyDragOver(x, y, xAbs, yAbs, Clipboard.ACTION_MOVE);
                }
                return true;
            case MouseEvent.UP:
                if (d.over != this) {
                    if (d.over != null) d.over.notifyDragLeave();
                    notifyDragEnter(x, y, xAbs, yAbs, Clipboard.ACTION_MOVE);
                }
                int accepted = notifyDragDrop(x, y, xAbs, yAbs, Clipboard.ACTION_MOVE);
                // The drag-end notice goes to the view that started the drag when one is recorded,
                // otherwise to the drop view.
                VaadinView target = d.source != null ? d.source : this;
                target.notifyDragEnd(accepted);
                VaadinDnDClipboard.finish(sid, accepted);
                // Returning false lets the release also reach notifyMouse after the drop.
                return false;
            default:
                return false;
        }
    }

    /**
     * Screen coordinate is the window origin plus the local value: a window at x=100 with local
     * x=20 gives 120.
     */
    private int screenX(int x) { return ownerWindow != null ? ownerWindow.getX() + x : x; }
    private int screenY(int y) { return ownerWindow != null ? ownerWindow.getY() + y : y; }

    private void runWithSession(Runnable r) {
        withSession(currentSessionId(), r);
    }

    private String currentSessionId() {
        return ownerWindow != null ? ownerWindow.getSessionId() : null;
    }

    /**
     * Sets the session id even when it is null, but swaps the context class loader only if the
     * registry has one for it. Both are restored in finally, so an exception in the task cannot
     * leak the session onto the thread.
     */
    private static void withSession(String sid, Runnable r) {
        String oldSid = JavaFXSessionRegistry.currentSessionId();
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        ClassLoader sessionCl = JavaFXSessionRegistry.classLoaderFor(sid);
        JavaFXSessionRegistry.setCurrentSessionId(sid);
        if (sessionCl != null) Thread.currentThread().setContextClassLoader(sessionCl);
        try {
            r.run();
        } finally {
            JavaFXSessionRegistry.setCurrentSessionId(oldSid);
            if (sessionCl != null) Thread.currentThread().setContextClassLoader(oldCl);
        }
    }
}
