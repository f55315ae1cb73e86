package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Cursor;
import com.sun.glass.ui.Pixels;

/**
 * Vaadin cursor implementation.
 * Cursor is noop in headless mode.
 */
public final class VaadinCursor extends Cursor {

    /**
     * Creates a cursor from native cursor type.
     */
    VaadinCursor(int nativeCursorType) {
        super(nativeCursorType);
    }

    /**
     * Creates a custom cursor.
     */
    VaadinCursor(int x, int y, Pixels pixels) {
        super(x, y, pixels);
    }

    /**
     * Every custom cursor gets the same handle 1 and its pixels are never read.
     */
    @Override
    protected long _createCursor(int x, int y, Pixels pixels) {
        // No-op in headless mode
        return 1L; // Return non-zero handle
    }
}
