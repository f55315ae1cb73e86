package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Clipboard;
import com.sun.glass.ui.SystemClipboard;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.util.HashMap;

/**
 * Routes the SYSTEM clipboard through SwingBridge's session-scoped clipboard registry so that
 * each session sees its own clipboard contents, not a single app-wide one.
 */
final class VaadinSystemClipboard extends SystemClipboard {

    VaadinSystemClipboard() {
        super(Clipboard.SYSTEM);
    }

    private static String sessionId() {
        // Falls back to the session found on the current stack.
        String sessionId = JavaFXSessionRegistry.currentSessionId();
        return sessionId != null ? sessionId : JavaFXSessionRegistry.sessionIdForCurrentStack();
    }

    @Override
    protected boolean isOwner() {
        return false;
    }

    @Override
    protected void pushToSystem(HashMap<String, Object> cacheData, int supportedActions) {
        // The whole map is stored for the session; supportedActions is not used.
        JavaFXClipboards.copied(sessionId(), cacheData);
    }

    @Override
    protected void pushTargetActionToSystem(int actionDone) {
        // not applicable to the clipboard
    }

    @Override
    protected Object popFromSystem(String mimeType) {
        // The session is looked up anew on each call, so reads follow the caller's session.
        return JavaFXClipboards.contents(sessionId()).get(mimeType);
    }

    @Override
    protected int supportedSourceActionsFromSystem() {
        return Clipboard.ACTION_COPY;
    }

    @Override
    protected String[] mimesFromSystem() {
        return JavaFXClipboards.contents(sessionId()).keySet().toArray(new String[0]);
    }
}
