package com.vaadin.swingbridge.javafx.internal.graphics;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;

/**
 * One JavaFX window's current pixel content, watched for changes.
 * <p>
 * This component keeps the previous frame, so it can tell what actually
 * changed. It only records and detects the change; nothing is encoded or sent
 * anywhere here.
 * <p>
 * Every window owns one instance. All of its methods lock that instance's
 * monitor, so two windows never contend.
 */
final class FrameBuffer {

    private final boolean transparent;
    private int width;
    private int height;
    private int[] pixels;
    // Reused row buffer for change detection, sized to the frame width
    private int[] row;

    FrameBuffer(boolean transparent) {
        this.transparent = transparent;
    }

    boolean isTransparent() {
        return transparent;
    }

    synchronized int getWidth() {
        return width;
    }

    synchronized int getHeight() {
        return height;
    }

    synchronized boolean isEmpty() {
        return pixels == null;
    }

    /**
     * Compare a freshly produced frame against the stored one and update the
     * stored one.
     * <p>
     * The very first frame for a window, or a frame of a new size, is taken in
     * full and reported as changed in full. Any later frame is compared with
     * what is already stored, and only the changed pixels are reported.
     *
     * @param source the new frame, in packed ARGB; not modified
     * @param width the new frame width in pixels
     * @param height the new frame height in pixels
     * @return the smallest rectangle covering the changed pixels, or
     *         {@code null} when nothing changed or the source is too small to
     *         hold the frame
     */
    synchronized Rectangle update(IntBuffer source, int width, int height) {
        // A zero or negative size is ignored and leaves the stored frame untouched.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Pixels are stored row by row, so pixel (x, y) sits at index y * width + x; a 4x3 frame
        // needs 12 values.
        final var length = width * height;
        // A larger source is accepted and only its first width * height values are read. The
        // absolute bulk gets below leave the source's position where it was.
        if (source.limit() < length) {
            return null;
        }
        // On the first frame or a size change, the old content is dropped and the whole new frame
        // counts as changed.
        if (pixels == null || width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            pixels = new int[length];
            row = new int[width];
            source.get(0, pixels, 0, length);
            return new Rectangle(0, 0, width, height);
        }
        // minX starts at width and maxX at -1, so the first changed row sets both. minY stays -1
        // while no row has changed.
        var minX = width;
        var minY = -1;
        var maxX = -1;
        var maxY = -1;
        for (var y = 0; y < height; y++) {
            final var offset = y * width;
            source.get(offset, row, 0, width);
            final var first = firstDifference(row, pixels, offset, width);
            if (first < 0) {
                continue; // the row is unchanged
            }
            final var last = lastDifference(row, pixels, offset, width, first);
            if (minY < 0) {
                minY = y;
            }
            maxY = y;
            minX = Math.min(minX, first);
            maxX = Math.max(maxX, last);
            // Only the span from first to last is copied, because pixels outside it already match.
            // A row differing at columns 3 and 7 copies 5 values.
            System.arraycopy(row, first, pixels, offset + first, last - first + 1);
        }
        if (minY < 0) {
            return null;
        }
        // Example: changes in rows 2 to 4 and columns 5 to 9 give Rectangle(5, 2, 5, 3).
        return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    // The first index at which {@code row} differs from {@code stored} at the
    // same offset, or {@code -1} when the two rows are equal.
    private static int firstDifference(int[] row, int[] stored, int offset, int width) {
        for (var x = 0; x < width; x++) {
            if (row[x] != stored[offset + x]) {
                return x;
            }
        }
        return -1;
    }

    // The last index at which {@code row} differs from {@code stored}, never
    // below {@code first}.
    private static int lastDifference(int[] row, int[] stored, int offset, int width, int first) {
        // The scan stops above first, which is already known to differ, so an unchanged middle is
        // never compared twice.
        for (var x = width - 1; x > first; x--) {
            if (row[x] != stored[offset + x]) {
                return x;
            }
        }
        return first;
    }

    /**
     * A copy of the whole frame.
     *
     * @return the frame, or {@code null} when no frame was taken yet
     */
    synchronized BufferedImage copyAll() {
        if (pixels == null) {
            return null;
        }
        return copyRegion(new Rectangle(0, 0, width, height));
    }

    /**
     * A copy of one rectangle of the frame.
     *
     * @param region the rectangle to copy, in frame coordinates; must lie inside
     *            the frame
     * @return the copied region, or {@code null} when no frame was taken yet
     */
    synchronized BufferedImage copyRegion(Rectangle region) {
        if (pixels == null) {
            return null;
        }
        // Only a transparent window keeps alpha. TYPE_INT_RGB ignores the top byte.
        final var image = new BufferedImage(region.width, region.height,
                transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // This writes straight into the image's backing array.
        final var target = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (var y = 0; y < region.height; y++) {
            // Example: for a region at (2, 1) in a 10-wide frame, row y is read from index (1 + y)
            // * 10 + 2.
            System.arraycopy(pixels, (region.y + y) * width + region.x, target, y * region.width, region.width);
        }
        if (transparent) {
            unpremultiply(target);
        }
        return image;
    }

    /**
     * Converts premultiplied pixels into straight ones.
     */
    static void unpremultiply(int[] argb) {
        for (var i = 0; i < argb.length; i++) {
            final var p = argb[i];
            // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
            final var a = p >>> 24;
            if (a == 0) {
                argb[i] = 0;
            } else if (a != 255) {
                // Example: a = 128 and premultiplied red 64 give 64 * 255 / 128 = 127. The cap
                // holds a component above its alpha at 255.
                final var r = Math.min(255, ((p >> 16) & 0xff) * 255 / a);
                final var g = Math.min(255, ((p >> 8) & 0xff) * 255 / a);
                final var b = Math.min(255, (p & 0xff) * 255 / a);
                argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
    }
}
