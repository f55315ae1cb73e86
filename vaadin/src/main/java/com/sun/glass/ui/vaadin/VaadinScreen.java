package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Screen;

/**
 * Builds the single virtual {@link Screen} offered to the glass layer.
 *
 * <p>The screen has a fixed virtual resolution rather than a probed one; the default is QHD.
 *
 * <p>The resolution is overridable through the {@code swingbridge.screenSize} system property,
 * as {@code widthxheight}. Values below {@value #MIN_EDGE} or above {@value #MAX_EDGE} are
 * ignored, and anything unparseable falls back to the default.
 */
public final class VaadinScreen {

    /** System property carrying the virtual screen size as {@code widthxheight}. */
    static final String SCREEN_SIZE_PROPERTY = "swingbridge.screenSize";

    /** QHD. */
    static final int DEFAULT_WIDTH = 2560;
    static final int DEFAULT_HEIGHT = 1440;

    // Accepted range for each configured edge.
    static final int MIN_EDGE = 240;
    static final int MAX_EDGE = 8192;

    private VaadinScreen() {}

    /**
     * The property is read on every call, so a change applies to screens created afterwards.
     */
    static Screen createScreen() {
        int[] size = configuredSize(System.getProperty(SCREEN_SIZE_PROPERTY));
        int width = size[0];
        int height = size[1];
        return new Screen(
            1L/*id*/, 32/*depth*/, 0, 0, width, height, 0, 0, width, height,
            0, 0, width, height, 1, 1, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Parses a {@code widthxheight} override, tolerating surrounding whitespace and case so a human
     * can hand-write it. Anything that is not exactly two in-range dimensions is not an override.
     */
    static int[] configuredSize(String value) {
        if (value != null) {
            // " 1920 X 1080 " gives 1920 by 1080; "1920x1080x2" has three parts and "1920x" splits
            // to one, so both give the default.
            String[] parts = value.trim().toLowerCase().split("x");
            if (parts.length == 2) {
                try {
                    // An empty part such as in "x1080" throws here; negatives parse but fail the
                    // range check.
                    int width = Integer.parseInt(parts[0].trim());
                    int height = Integer.parseInt(parts[1].trim());
                    if (inRange(width) && inRange(height)) {
                        return new int[] { width, height };
                    }
                } catch (NumberFormatException ignored) {
                    // Not an override after all: the default is the safe answer.
                }
            }
        }
        return new int[] { DEFAULT_WIDTH, DEFAULT_HEIGHT };
    }

    private static boolean inRange(int edge) {
        return edge >= MIN_EDGE && edge <= MAX_EDGE;
    }
}
