package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.delegate.MenuDelegate;
import com.sun.glass.ui.delegate.MenuItemDelegate;

/**
 * Vaadin menu delegate.
 * There is no native menu in headless mode, so every call succeeds and does nothing.
 */
final class VaadinMenuDelegate implements MenuDelegate {

    @Override public boolean createMenu(String title, boolean enabled) {
        // No-op in headless mode
        return true;
    }

    @Override public boolean setTitle(String title) {
        return true;
    }

    @Override public boolean setEnabled(boolean enabled) {
        return true;
    }

    @Override public boolean setPixels(Pixels pixels) {
        return true;
    }

    @Override public boolean insert(MenuDelegate menu, int pos) {
        return true;
    }

    @Override public boolean insert(MenuItemDelegate item, int pos) {
        return true;
    }

    @Override public boolean remove(MenuDelegate menu, int pos) {
        return true;
    }

    @Override public boolean remove(MenuItemDelegate item, int pos) {
        return true;
    }
}
