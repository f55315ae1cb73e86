/*
 * Tests FrameBuffer's frame diffing, region copy and unpremultiplying, along with the window
 * manager's damage tracking, PNG region encoding and listener handling. Each manager test uses its
 * own session id and removes that manager at the end, because managers are looked up by session
 * id.
 */
package com.vaadin.swingbridge.javafx.internal.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FramesTest {

    private static IntBuffer frame(int width, int height, int color) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, color);
        return IntBuffer.wrap(pixels);
    }

    @Test
    void frameBufferReportsTheChangedRectangle() {
        FrameBuffer buffer = new FrameBuffer(false);
        // The first frame reports its full area, and an identical frame reports null.
        assertEquals(new Rectangle(0, 0, 10, 8), buffer.update(frame(10, 8, 0xff000000), 10, 8));
        assertNull(buffer.update(frame(10, 8, 0xff000000), 10, 8));
        IntBuffer changed = frame(10, 8, 0xff000000);
        changed.put(2 * 10 + 3, 1).put(5 * 10 + 7, 2);
        // Changes at (3,2) and (7,5) give the smallest rectangle holding both: x from 3 to 7 is
        // width 5, and y from 2 to 5 is height 4.
        assertEquals(new Rectangle(3, 2, 5, 4), buffer.update(changed, 10, 8));
        // A new size reports the whole new frame.
        assertEquals(new Rectangle(0, 0, 4, 4), buffer.update(frame(4, 4, 0), 4, 4));
        // A buffer with fewer pixels than width times height gives null and keeps the stored width
        // at 4.
        assertNull(buffer.update(frame(3, 3, 0), 4, 4));
        assertEquals(4, buffer.getWidth());
    }

    @Test
    void regionCopyKeepsAlphaOnlyWhenTransparent() {
        // Premultiplied alpha 0x80 with red 0x80. Unpremultiplied, red becomes 0x80 * 255 / 0x80 =
        // 0xff, giving 0x80ff0000; when opaque, the alpha is forced to 0xff and red stays 0x80.
        int halfRed = 0x80800000;
        for (boolean transparent : new boolean[] {true, false}) {
            FrameBuffer buffer = new FrameBuffer(transparent);
            IntBuffer pixels = frame(4, 4, 0);
            pixels.put(1 * 4 + 2, halfRed);
            buffer.update(pixels, 4, 4);
            // The region starts at (2,1), so its pixel (0,0) is frame index 1 * 4 + 2.
            BufferedImage image = buffer.copyRegion(new Rectangle(2, 1, 2, 2));
            assertEquals(2, image.getWidth());
            assertEquals(transparent ? 0x80ff0000 : 0xff800000, image.getRGB(0, 0));
        }
        // Alpha 0 and alpha 0xff pass through unchanged, 0x40 under alpha 0x80 becomes 0x7f, and a
        // channel already at 0xff under alpha 0x40 stays at 0xff.
        int[] argb = {0, 0xff102030, 0x80404040, 0x40ff0000};
        FrameBuffer.unpremultiply(argb);
        assertArrayEquals(new int[] {0, 0xff102030, 0x807f7f7f, 0x40ff0000}, argb);
    }

    private static JavaFXBridgeWindowManager managerWith(String session, String... windowIds) {
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.getInstance(session);
        for (String id : windowIds) {
            var info = new JavaFXBridgeWindowManager.WindowInfo(id, session);
            info.setVisible(true);
            wm.addWindow(info);
        }
        return wm;
    }

    @Test
    void damageAccumulatesAndIsTakenOnce() {
        JavaFXBridgeWindowManager wm = managerWith("d1", "w");
        wm.updatePixels("w", frame(20, 20, 0), 20, 20);
        // This take clears the first frame's full-area damage, so the next take sees only later
        // changes.
        wm.takeDirtyRect("w");
        IntBuffer next = frame(20, 20, 0);
        next.put(1 * 20 + 1, 5);
        wm.updatePixels("w", next, 20, 20);
        next.put(10 * 20 + 15, 6);
        wm.updatePixels("w", next, 20, 20);
        // Damage from the two updates is merged: (1,1) and (15,10) give x 1 to 15, width 15, and y
        // 1 to 10, height 10.
        assertEquals(new Rectangle(1, 1, 15, 10), wm.takeDirtyRect("w"));
        assertNull(wm.takeDirtyRect("w"));

        wm.getWindowInfo("w").setVisible(false);
        wm.restoreDirtyRect("w", new Rectangle(2, 2, 3, 3));
        // While the window is hidden, take returns null, yet the restored area is kept: once the
        // window is shown again, it merges with (8,8,2,2) into (2,2,8,8).
        assertNull(wm.takeDirtyRect("w"));
        wm.getWindowInfo("w").setVisible(true);
        wm.restoreDirtyRect("w", new Rectangle(8, 8, 2, 2));
        assertEquals(new Rectangle(2, 2, 8, 8), wm.takeDirtyRect("w"));
        wm.markFullyDirty("w");
        assertEquals(new Rectangle(0, 0, 20, 20), wm.getDirtyRegionOf("w").bounds());
        JavaFXBridgeWindowManager.removeInstance("d1");
    }

    @Test
    void encodeRegionClampsToTheFrame() throws Exception {
        JavaFXBridgeWindowManager wm = managerWith("d2", "w");
        assertNull(wm.getImageBufferOf("w"));
        wm.updatePixels("w", frame(100, 25, 0xff00ff00), 100, 25);
        // Starting at x -5 with width 20 clamps to x 0 and width 15. Starting at y 10 with height
        // 20 clamps to height 15 in a 25-high frame, so (14,14) is the region's last pixel.
        var region = wm.encodeRegion("w", new Rectangle(-5, 10, 20, 20));
        assertEquals(new Rectangle(0, 10, 15, 15), region.bounds());
        var image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(region.imageData()));
        assertEquals(0xff00ff00, image.getRGB(14, 14));
        // A region starting at x 100 lies wholly outside a 100-wide frame, so nothing is encoded.
        assertNull(wm.encodeRegion("w", new Rectangle(100, 0, 5, 5)));
        JavaFXBridgeWindowManager.removeInstance("d2");
    }

    @Test
    void listenersSurviveAFailingOneAndRemovalEmptiesTheManager() {
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.getInstance("d3");
        List<String> events = new ArrayList<>();
        // Each failing listener is registered first, and the listener after it still receives its
        // event.
        wm.addSurfaceLifecycleListener(id -> { throw new IllegalStateException("boom"); });
        wm.addSurfaceLifecycleListener(id -> events.add("surface " + id));
        wm.addDamageListener(id -> { throw new IllegalStateException("boom"); });
        wm.addDamageListener(id -> events.add("damage " + id));
        var info = new JavaFXBridgeWindowManager.WindowInfo("w", "d3");
        wm.addWindow(info);
        // A second window with the same id is ignored: the test sees only one surface event, and
        // the first info is kept.
        wm.addWindow(new JavaFXBridgeWindowManager.WindowInfo("w", "d3"));
        wm.updatePixels("w", frame(2, 2, 0), 2, 2);
        assertEquals(List.of("surface w", "damage w"), events);
        assertEquals(info, wm.getWindowInfo("w"));

        // Removal empties the manager and unregisters it, so damage announced afterwards reaches
        // no listener and the event count stays at 2.
        JavaFXBridgeWindowManager.removeInstance("d3");
        assertTrue(wm.getWindows().isEmpty());
        assertNull(JavaFXBridgeWindowManager.lookup("d3"));
        wm.announceDamage("w");
        assertEquals(2, events.size());
    }
}
