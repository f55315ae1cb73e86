/*
 * Starts the JavaFX platform once and gives the tests helpers that run work on the FX thread,
 * optionally inside a bridge session. Other helpers feed synthetic mouse and key input into a
 * window's VaadinView the way the embedding server would. show creates a stage inside a session
 * and waits until that session's window manager lists it with a rendered frame; info, view and
 * center then read that registration and the scene geometry. The input helpers dispatch from the
 * calling thread, then push an empty task through call so that FX work they queued has run before
 * the test asserts.
 */
package com.sun.glass.ui.vaadin;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.glass.events.KeyEvent;
import com.sun.glass.events.MouseEvent;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager.WindowInfo;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts JavaFX on this platform once per test JVM and drives it as the embedding server does. */
final class Fx {
    static {
        // The latch blocks class initialization until the startup runnable has run on the FX
        // thread, so every helper below can assume a live toolkit.
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        try {
            started.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Without this, hiding the last stage in a test would let JavaFX exit, and later tests
        // could not show windows.
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** Runs the task on the FX thread and returns its result. */
    static <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // The task queues behind all earlier runLater work; calling this from the FX thread itself
        // would block that thread and end in the ten-second timeout.
        Platform.runLater(future);
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeouts, interruptions and exceptions thrown by the task all surface as
            // IllegalStateException, with the task's own exception wrapped in an
            // ExecutionException.
            throw new IllegalStateException(e);
        }
    }

    static <T> T inSession(String sessionId, Callable<T> task) {
        return call(() -> {
            JavaFXSessionRegistry.setCurrentSessionId(sessionId);
            try {
                return task.call();
            } finally {
                // Clearing in finally keeps a failing task from leaving the session set for
                // unrelated FX work that runs later.
                JavaFXSessionRegistry.setCurrentSessionId(null);
            }
        });
    }

    /** Shows a stage in the session and waits for its first frame. */
    static Stage show(String sessionId, Parent root, int width, int height) {
        Stage stage = inSession(sessionId, () -> {
            Stage s = new Stage();
            s.setTitle("stage " + sessionId);
            s.setScene(new Scene(root, width, height));
            s.show();
            return s;
        });
        // info is read twice because it returns null until the window manager has registered the
        // stage.
        waitFor(() -> info(sessionId, stage) != null && info(sessionId, stage).hasFrame());
        return stage;
    }

    static WindowInfo info(String sessionId, Window window) {
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(sessionId);
        // Windows are matched by identity; the result is null when the session has no window
        // manager yet or none of its windows is this one.
        return wm == null ? null : wm.getWindows().values().stream()
                .filter(i -> i.getStageRef() == window).findFirst().orElse(null);
    }

    static VaadinView view(String sessionId, Window window) {
        // Throws NullPointerException when the window is not registered, so call it only after
        // show has returned.
        return (VaadinView) info(sessionId, window).getViewRef();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            // Polls every 20 ms on the calling thread, so conditions that read FX state wrap those
            // reads in call.
            if (System.nanoTime() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A left-button mouse event, or a move with no button; DOWN and DRAG carry the button-down bit. */
    static void mouse(VaadinView view, int type, double x, double y) {
        int button = type == MouseEvent.MOVE ? MouseEvent.BUTTON_NONE : JavaFXBridgeEventRouter.mapDomButtonToGlass(0);
        int held = type == MouseEvent.DOWN || type == MouseEvent.DRAG ? JavaFXBridgeEventRouter.buttonDownBit(button) : 0;
        // Coordinates are truncated, so a center at 59.5 is sent as 59; an UP event carries no
        // held-button bits.
        view.dispatchMouseEvent(type, button, (int) x, (int) y, held, false, false);
    }

    static double[] center(Node node) {
        // Scene coordinates are used directly as view coordinates by click and the tests.
        Bounds b = call(() -> node.localToScene(node.getBoundsInLocal()));
        return new double[] {b.getCenterX(), b.getCenterY()};
    }

    static void click(VaadinView view, Node node) {
        double[] c = center(node);
        mouse(view, MouseEvent.DOWN, c[0], c[1]);
        mouse(view, MouseEvent.UP, c[0], c[1]);
        // The empty task returns only after work queued on the FX thread by the two dispatches has
        // run, so assertions see the click's effects.
        call(() -> null);
    }

    /** Press, typed when the key is one character, and release, as a browser reports a key. */
    static void key(VaadinView view, String domKey, String domCode, int modifiers) {
        int code = JavaFXBridgeEventRouter.mapDomCodeToGlass(domCode);
        // A named key such as "Enter" has more than one character and so sends no characters and
        // no TYPED event; "h" sends PRESS, TYPED 'h' and RELEASE.
        char[] chars = domKey.length() == 1 ? domKey.toCharArray() : new char[0];
        view.dispatchKeyEvent(KeyEvent.PRESS, code, chars, modifiers);
        if (chars.length == 1) view.dispatchKeyEvent(KeyEvent.TYPED, KeyEvent.VK_UNDEFINED, chars, modifiers);
        view.dispatchKeyEvent(KeyEvent.RELEASE, code, chars, modifiers);
        call(() -> null);
    }
}
