/*
 * The glass platform factory for the Vaadin backend. createApplication supplies the queue-driven
 * VaadinApplication, and createClipboardDelegate supplies the delegate that hands out system and
 * drag-and-drop clipboards. The menu delegates are built without using the menu object passed in.
 */
package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.Menu;
import com.sun.glass.ui.MenuBar;
import com.sun.glass.ui.MenuItem;
import com.sun.glass.ui.PlatformFactory;
import com.sun.glass.ui.delegate.ClipboardDelegate;
import com.sun.glass.ui.delegate.MenuBarDelegate;
import com.sun.glass.ui.delegate.MenuDelegate;
import com.sun.glass.ui.delegate.MenuItemDelegate;

/**
 * Provides Vaadin-specific implementations of platform-abstraction delegate objects.
 */
public final class VaadinPlatformFactory extends PlatformFactory {

    @Override
    public Application createApplication() {
        // Each call returns a new instance, so the factory keeps no state.
        return new VaadinApplication();
    }

    @Override
    public MenuBarDelegate createMenuBarDelegate(MenuBar menubar) {
        return new VaadinMenuBarDelegate();
    }

    @Override
    public MenuDelegate createMenuDelegate(Menu menu) {
        return new VaadinMenuDelegate();
    }

    @Override
    public MenuItemDelegate createMenuItemDelegate(MenuItem menuItem) {
        return new VaadinMenuItemDelegate();
    }

    @Override
    public ClipboardDelegate createClipboardDelegate() {
        return new VaadinClipboardDelegate();
    }
}
