/*
 * Tests the per-session clipboard records and the session registry: how the registry finds a
 * session from the class loaders on the current stack, and what it keeps or drops as loaders are
 * registered and unregistered.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class SessionStateTest {

    @Test
    void clipboardAnnouncesTextOnlyAndPasteReplacesTheRecord() {
        List<String> texts = new ArrayList<>();
        JavaFXClipboards.setTextListener("c1", texts::add);
        // An HTML-only copy reaches no text listener, and only the TEXT entry of a later copy is
        // announced.
        JavaFXClipboards.copied("c1", Map.of("text/html", "<b>x</b>"));
        JavaFXClipboards.copied("c1", Map.of(JavaFXClipboards.TEXT, "plain", "text/html", "<b>plain</b>"));
        assertEquals(List.of("plain"), texts);
        // A paste replaces the whole record with its text alone, so the HTML entry is gone.
        JavaFXClipboards.pasted("c1", "from browser");
        assertEquals(Map.of(JavaFXClipboards.TEXT, "from browser"), JavaFXClipboards.contents("c1"));
        // With a null session, copy and paste are dropped, and the contents come back as an empty
        // map.
        JavaFXClipboards.copied(null, Map.of(JavaFXClipboards.TEXT, "lost"));
        JavaFXClipboards.pasted(null, "lost");
        assertEquals(Map.of(), JavaFXClipboards.contents(null));
        JavaFXClipboards.remove("c1");
        // After removal, the contents read as an empty map rather than null.
        assertEquals(Map.of(), JavaFXClipboards.contents("c1"));
    }

    /** Asks the registry for the session of its own stack; loaded by a class loader of its own. */
    public static class Asker implements Supplier<String> {
        @Override
        public String get() {
            return JavaFXSessionRegistry.sessionIdForCurrentStack();
        }
    }

    @Test
    void stackWalkFindsARegisteredClassLoader() throws Exception {
        byte[] bytes;
        // The class bytes are read so the custom loader can define its own copy of Asker.
        try (InputStream in = Asker.class.getResourceAsStream("SessionStateTest$Asker.class")) {
            bytes = in.readAllBytes();
        }
        // Only Asker is defined here, and everything else is delegated, so the registry class
        // stays shared with the test while the copy's defining loader is this one.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(Asker.class.getName())
                        ? defineClass(name, bytes, 0, bytes.length) : super.loadClass(name, resolve);
            }
        };
        @SuppressWarnings("unchecked")
        Supplier<String> asker = (Supplier<String>) loader.loadClass(Asker.class.getName())
                .getDeclaredConstructor().newInstance();
        JavaFXSessionRegistry.registerClassLoader(loader, "r1");
        // The copy finds r1 because its loader is on the stack, while an Asker from the test's own
        // loader finds no session.
        assertEquals("r1", asker.get());
        assertNull(new Asker().get());
        assertSame(loader, JavaFXSessionRegistry.classLoaderFor("r1"));
        JavaFXSessionRegistry.unregisterClassLoader(loader);
        // After unregistering, the same copy finds no session.
        assertNull(asker.get());
    }

    @Test
    void unregisteringDropsScaleAndScreenOnlyWhileTheLoaderIsBound() {
        ClassLoader first = new ClassLoader() { }, second = new ClassLoader() { };
        JavaFXSessionRegistry.registerClassLoader(first, "r2");
        // Registering a second loader for r2 makes it the bound one, so unregistering the first
        // keeps the loader and the scale.
        JavaFXSessionRegistry.registerClassLoader(second, "r2");
        JavaFXSessionRegistry.setRenderScale("r2", 2);
        JavaFXSessionRegistry.setScreenSize("r2", 800, 600);
        JavaFXSessionRegistry.unregisterClassLoader(first);
        assertSame(second, JavaFXSessionRegistry.classLoaderFor("r2"));
        assertEquals(2f, JavaFXSessionRegistry.renderScaleFor("r2"));

        var screen = JavaFXSessionRegistry.screenFor("r2");
        JavaFXSessionRegistry.setScreenSize("r2", 1024, 768);
        // A new size updates the existing screen object in place rather than replacing it.
        assertSame(screen, JavaFXSessionRegistry.screenFor("r2"));
        assertEquals(1024, screen.width());
        assertEquals(768, screen.height());
        // A zero width drops the screen altogether.
        JavaFXSessionRegistry.setScreenSize("r2", 0, 768);
        assertNull(JavaFXSessionRegistry.screenFor("r2"));

        JavaFXSessionRegistry.setScreenSize("r2", 800, 600);
        // Unregistering the bound loader clears the loader and the screen, and the scale falls
        // back to 1.
        JavaFXSessionRegistry.unregisterClassLoader(second);
        assertNull(JavaFXSessionRegistry.classLoaderFor("r2"));
        assertEquals(1f, JavaFXSessionRegistry.renderScaleFor("r2"));
        assertNull(JavaFXSessionRegistry.screenFor("r2"));
    }
}
