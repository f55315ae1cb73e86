package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Clipboard;
import com.sun.glass.ui.delegate.ClipboardDelegate;

/**
 * Vaadin clipboard delegate.
 *
 * <p>Returns {@link VaadinSystemClipboard} for the system clipboard and
 * {@link VaadinDnDClipboard} for drag and drop; other names are not supported.
 */
public final class VaadinClipboardDelegate implements ClipboardDelegate {

    @Override
    public Clipboard createClipboard(String clipboardName) {
        // Constants are compared first, so a null name also gets null.
        if (Clipboard.SYSTEM.equals(clipboardName)) {
            return new VaadinSystemClipboard();
        } else if (Clipboard.DND.equals(clipboardName)) {
            return new VaadinDnDClipboard();
        }
        // Any other name gets null, so callers must handle a missing clipboard.
        return null;
    }
}
