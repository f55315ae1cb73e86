/*
 * Checks how the bridge's per-session window manager tracks JavaFX windows: a shown stage is
 * listed with its title, size and a rendered image, and it is removed again when hidden. Further
 * tests check that bounds sent from the browser move the stage and that a session render scale
 * enlarges frames. Others check that code from a registered class loader opens windows in that
 * loader's session, that animation produces damage and new frames, and that the primary screen
 * size can be configured. Each test uses its own session id, so the window lists it asserts on
 * hold only its own windows.
 */
package com.sun.glass.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import javafx.animation.Animation;
import javafx.animation.RotateTransition;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class WindowTest {

    @Test
    void shownStageIsListedAndRenderedThenRemovedWhenHidden() throws Exception {
        List<String> surfaces = new CopyOnWriteArrayList<>();
        // getInstance is used rather than lookup so the manager exists and the listener is
        // attached before the stage shows, catching the first surface event.
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.getInstance("w1");
        wm.addSurfaceLifecycleListener(surfaces::add);
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: red");
        Stage stage = Fx.show("w1", root, 200, 100);

        var info = Fx.info("w1", stage);
        assertEquals(List.of(info), List.copyOf(wm.getWindows().values()));
        assertEquals("stage w1", info.getTitle());
        assertEquals(200, info.getWidth());
        assertEquals(100, info.getHeight());
        // One surface event, carrying the window id, follows the show.
        assertEquals(List.of(info.getWindowId()), surfaces);
        // The buffer holds an encoded image that ImageIO can decode, sized like the stage.
        var image = ImageIO.read(new ByteArrayInputStream(wm.getImageBufferOf(info.getWindowId())));
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        // The center pixel is opaque red from the root's background style.
        assertEquals(0xffff0000, image.getRGB(100, 50));

        Fx.call(() -> { stage.hide(); return null; });
        // Hiding removes the window and adds a second surface event.
        assertTrue(wm.getWindows().isEmpty());
        assertEquals(2, surfaces.size());
    }

    @Test
    void boundsFromTheBrowserMoveAndResizeTheStage() {
        Stage stage = Fx.show("w15", new StackPane(), 100, 50);
        VaadinWindow window = Fx.view("w15", stage).getOwnerWindow();
        Fx.call(() -> {
            // Must run on the FX thread; the stage should end at x 30, y 40 with a size of 120 by
            // 70.
            window.setBounds(30, 40, true, true, 120, 70, 0, 0, 0, 0);
            return null;
        });
        assertEquals(List.of(30.0, 40.0, 120.0, 70.0),
                Fx.call(() -> List.of(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())));
        // The window manager's record follows the stage to the new x as well.
        assertEquals(30, Fx.info("w15", stage).getX());
    }

    @Test
    void renderScaleEnlargesTheFramesOfWindowsOpenedAfterIt() {
        // Set before show, since the scale applies to windows opened after it: a 100 by 50 stage
        // gets a 200 by 100 frame.
        JavaFXSessionRegistry.setRenderScale("w10", 2);
        Stage stage = Fx.show("w10", new StackPane(), 100, 50);
        var info = Fx.info("w10", stage);
        // Polled because the scaled frame may arrive after the first one.
        Fx.waitFor(() -> info.getFrameWidth() == 200 && info.getFrameHeight() == 100);
    }

    /** Opens a window; loaded by a class loader of its own in the test. */
    public static class Opener implements Runnable {
        @Override
        public void run() {
            Stage stage = new Stage();
            stage.setTitle("opened");
            stage.setScene(new Scene(new Group(), 50, 50));
            stage.show();
        }
    }

    @Test
    void windowOpenedByASessionsClassLoaderLandsInThatSession() throws Exception {
        byte[] bytes;
        // Reads Opener's bytecode so a second, distinct class with the same name can be defined
        // below.
        try (InputStream in = Opener.class.getResourceAsStream("WindowTest$Opener.class")) {
            bytes = in.readAllBytes();
        }
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only Opener is defined by this loader; everything else, including Runnable,
                // comes from the parent, which is why the instance can be cast to Runnable.
                return name.equals(Opener.class.getName())
                        ? defineClass(name, bytes, 0, bytes.length) : super.loadClass(name, resolve);
            }
        };
        // This Opener is a different class from WindowTest.Opener, with the anonymous loader as
        // its class loader.
        Runnable opener = (Runnable) loader.loadClass(Opener.class.getName()).getDeclaredConstructor().newInstance();
        // No session id is set on the FX thread; the session comes only from the loader of the
        // code that creates the stage.
        JavaFXSessionRegistry.registerClassLoader(loader, "w12");
        try {
            Fx.call(() -> {
                opener.run();
                return null;
            });
        } finally {
            // Unregistered in finally so the loader's mapping does not outlive the test.
            JavaFXSessionRegistry.unregisterClassLoader(loader);
        }
        var windows = JavaFXBridgeWindowManager.lookup("w12").getWindows().values();
        // The stage opened by that code is the only window in session w12.
        assertEquals(List.of("opened"), windows.stream().map(i -> i.getTitle()).toList());
    }

    @Test
    void runningAnimationBringsNewDamageAndFrames() throws Exception {
        Rectangle spinner = new Rectangle(40, 10, Color.BLUE);
        Stage stage = Fx.show("w13", new StackPane(spinner), 80, 80);
        String id = Fx.info("w13", stage).getWindowId();
        var wm = JavaFXBridgeWindowManager.lookup("w13");
        // The frame before the animation starts, compared at the end.
        byte[] before = wm.getImageBufferOf(id);
        AtomicInteger damage = new AtomicInteger();
        // Attached after show has waited for the first frame, so the count reflects repaints that
        // follow it.
        wm.addDamageListener(w -> damage.incrementAndGet());
        Fx.call(() -> {
            RotateTransition spin = new RotateTransition(Duration.seconds(1), spinner);
            spin.setByAngle(360);
            spin.setCycleCount(Animation.INDEFINITE);
            spin.play();
            return null;
        });
        // Two damage events show the animation keeps repainting rather than painting once.
        Fx.waitFor(() -> damage.get() >= 2);
        assertNotNull(wm.getDirtyRegionOf(id));
        assertFalse(java.util.Arrays.equals(before, wm.getImageBufferOf(id)));
    }

    @Test
    void screenIsConfigurableWithinRange() {
        var bounds = Fx.call(() -> Screen.getPrimary().getBounds());
        // The default primary screen is 2560 by 1440.
        assertEquals(2560, bounds.getWidth());
        assertEquals(1440, bounds.getHeight());
        // Spaces are trimmed and the separator may be an upper-case X.
        assertArrayEquals(new int[] {1920, 1080}, VaadinScreen.configuredSize(" 1920 X 1080 "));
        // Each rejected value, whether missing, out of range like width 100 or height 9000,
        // incomplete, non-numeric or with three parts, falls back to the default; the value is
        // passed as the failure message.
        for (String bad : new String[] {null, "100x1080", "1920x9000", "1920x", "axb", "1x2x3"}) {
            assertArrayEquals(new int[] {2560, 1440}, VaadinScreen.configuredSize(bad), bad);
        }
    }
}
