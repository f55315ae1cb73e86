package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.Clipboard;
import com.sun.glass.ui.SystemClipboard;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drag and drop clipboard keeping one in-flight drag per session.
 *
 * <p>The drag is synchronous: {@link #pushToSystem} blocks in a nested event loop until
 * {@link #finish} reports the drop, while the dragged content stays available to readers
 * of this clipboard.
 */
final class VaadinDnDClipboard extends SystemClipboard {

    /** One in-flight drag: what it carries, where it started and where it is currently hovering. */
    static final class Drag {
        final Map<String, Object> content;
        final VaadinView source;
        /** view the drag currently hovers */
        VaadinView over;
        /** the resolved action, set when the drag completes */
        int performedAction = Clipboard.ACTION_NONE;
        Drag(Map<String, Object> content, VaadinView source) {
            this.content = content;
            this.source = source;
        }
    }

    // Concurrent: one entry per session, accessed from several threads.
    private static final Map<String, Drag> DRAGS = new ConcurrentHashMap<>();

    VaadinDnDClipboard() {
        super(Clipboard.DND);
    }

    /** The in-flight drag for {@code sessionId}, or {@code null}. */
    static Drag dragOf(String sessionId) {
        // The null check is needed because ConcurrentHashMap rejects null keys.
        return sessionId == null ? null : DRAGS.get(sessionId);
    }

    /** The drop was reported: unblock the waiting {@link #pushToSystem} call. */
    static void finish(String sessionId, int performedAction) {
        // Removed before the loop is left, so a new drag for this session can start; a repeated or
        // unknown drop report does nothing.
        Drag drag = DRAGS.remove(sessionId);
        if (drag != null) {
            drag.performedAction = performedAction;
            // Leaves the innermost nested loop, so the loop entered by pushToSystem must be
            // innermost when this runs.
            VaadinApplication.leaveLoop(drag);
        }
    }

    private static String sessionId() {
        String sessionId = JavaFXSessionRegistry.currentSessionId();
        return sessionId != null ? sessionId : JavaFXSessionRegistry.sessionIdForCurrentStack();
    }

    @Override
    protected boolean isOwner() {
        return false;
    }

    @Override
    protected void pushToSystem(HashMap<String, Object> cacheData, int supportedActions) {
        // Starts a drag for the current session and blocks until it is dropped or cancelled.
        // Without a session, or with a drag already in flight, nothing happens.
        String sessionId = sessionId();
        // Returns without calling actionPerformed, so the caller gets no action result.
        if (sessionId == null || DRAGS.containsKey(sessionId)) {
            return;
        }
        // A copy, so later changes to cacheData do not alter the drag; Map.copyOf throws on null
        // keys or values.
        Drag drag = new Drag(Map.copyOf(cacheData), VaadinView.dragSource());
        // Registered before blocking, so readers during the drag and finish() can see it.
        DRAGS.put(sessionId, drag);
        try {
            // The nested loop must run on the event thread.
            Application.checkEventThread();
            VaadinApplication.enterLoop();
        } finally {
            // finish() has removed it already, unless the loop ended without a drop report.
            DRAGS.remove(sessionId, drag);
        }
        // performedAction is still ACTION_NONE if the loop ended without finish(), for example on
        // interrupt.
        actionPerformed(drag.performedAction);
    }

    @Override
    protected void pushTargetActionToSystem(int actionDone) {
        // not applicable - the action is resolved in pushToSystem()
    }

    @Override
    protected Object popFromSystem(String mimeType) {
        Drag drag = dragOf(sessionId());
        return drag == null ? null : drag.content.get(mimeType);
    }

    @Override
    protected int supportedSourceActionsFromSystem() {
        return Clipboard.ACTION_COPY_OR_MOVE;
    }

    @Override
    protected String[] mimesFromSystem() {
        Drag drag = dragOf(sessionId());
        return drag == null ? new String[0] : drag.content.keySet().toArray(new String[0]);
    }
}
