package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.GlassRobot;

import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;

/**
 * Vaadin robot implementation.
 * Robot is noop in headless mode.
 */
public final class VaadinRobot extends GlassRobot {

    @Override public void create() {
        // No-op in headless mode
    }

    @Override public void destroy() {
        // No-op in headless mode
    }

    /**
     * Input calls do nothing and never fail, so code driving the robot runs without effect.
     */
    @Override public void keyPress(KeyCode code) {
        // No-op in headless mode
    }

    @Override public void keyRelease(KeyCode code) {
        // No-op in headless mode
    }

    @Override public void mouseMove(double x, double y) {
        // No-op in headless mode
    }

    @Override public void mousePress(MouseButton... buttons) {
        // No-op in headless mode
    }

    @Override public void mouseRelease(MouseButton... buttons) {
        // No-op in headless mode
    }

    @Override public void mouseWheel(int wheelAmt) {
        // No-op in headless mode
    }

    /**
     * The pointer is always reported at 0,0.
     */
    @Override public double getMouseX() {
        return 0;
    }

    @Override public double getMouseY() {
        return 0;
    }

    @Override public Color getPixelColor(double x, double y) {
        // Every sampled pixel reads as black.
        return Color.BLACK;
    }

    /**
     * The given image is returned untouched; otherwise a blank w by h image, with sizes truncated,
     * so 10.7 becomes 10.
     */
    @Override
    public WritableImage getScreenCapture(WritableImage wimg,
                                          double x, double y,
                                          double w, double h,
                                          boolean isPhysical) {
        // Return the given image, or an empty one, in headless mode
        return wimg != null ? wimg : new WritableImage((int) w, (int) h);
    }
}
