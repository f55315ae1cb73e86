package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.MenuItem;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.delegate.MenuItemDelegate;

/**
 * Vaadin menu item delegate.
 * There is no native menu item in headless mode, so every call succeeds and does nothing.
 */
final class VaadinMenuItemDelegate implements MenuItemDelegate {

    @Override public boolean createMenuItem(String title, MenuItem.Callback callback,
                                            int shortcutKey, int shortcutModifiers, Pixels pixels,
                                            boolean enabled, boolean checked) {
        // No-op in headless mode
        return true;
    }

    @Override public boolean setTitle(String title) {
        return true;
    }

    @Override public boolean setCallback(MenuItem.Callback callback) {
        return true;
    }

    @Override public boolean setShortcut(int shortcutKey, int shortcutModifiers) {
        return true;
    }

    @Override public boolean setPixels(Pixels pixels) {
        return true;
    }

    @Override public boolean setEnabled(boolean enabled) {
        return true;
    }

    @Override public boolean setChecked(boolean checked) {
        return true;
    }
}
