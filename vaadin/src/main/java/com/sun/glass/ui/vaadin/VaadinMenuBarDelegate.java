package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.delegate.MenuBarDelegate;
import com.sun.glass.ui.delegate.MenuDelegate;

/**
 * Vaadin menu bar delegate.
 * There is no native menu bar in headless mode: menus show in the scene as popup windows,
 * so every call succeeds and does nothing.
 */
final class VaadinMenuBarDelegate implements MenuBarDelegate {

    @Override public boolean createMenuBar() {
        // No-op in headless mode
        return true;
    }

    @Override public boolean insert(MenuDelegate menu, int pos) {
        return true;
    }

    @Override public boolean remove(MenuDelegate menu, int pos) {
        return true;
    }

    @Override public long getNativeMenu() {
        // No native menu behind this one
        return 0L;
    }
}
