/*
 * Reads one command per line, picks a handler by the first word and the word count, and forwards
 * the command to the bridge's window manager, clipboards, file dialogs or session registry, or to
 * a window's VaadinView. Three maps hold the state that commands and listeners share: each
 * session's class loader, each session's pending file-dialog callback, and the mouse buttons held
 * in each window. A session must be opened before any command names it or its windows, because
 * every lookup searches only the sessions in SESSIONS. A failing command prints an error line and
 * the loop goes on, while "quit" or the end of input exits the process.
 */
package com.vaadin.swingbridge.javafx.example;

import com.sun.glass.events.KeyEvent;
import com.sun.glass.events.MouseEvent;
import com.sun.glass.ui.vaadin.VaadinView;
import com.sun.javafx.application.ParametersImpl;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Stands in for the web server that embeds this platform, which is not in this repository.
 *
 * <p>The server keeps one session per browser tab, runs the user's JavaFX application in a class
 * loader of its own, sends window damage to the browser as PNG and turns the browser's DOM events
 * into Glass events. This host does the same driven by typed commands, one a line on standard
 * input, and prints one line for each thing the platform reports.
 */
public final class ExampleHost {

    /** The class loader of each open session. */
    private static final Map<String, URLClassLoader> SESSIONS = new ConcurrentHashMap<>();
    /** The file dialog each session is waiting on. */
    private static final Map<String, Consumer<JavaFXFileDialogs.Result>> DIALOGS = new ConcurrentHashMap<>();
    /** The mouse buttons held in each window, as Glass modifier bits. */
    private static final Map<String, Integer> BUTTONS = new ConcurrentHashMap<>();

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // Both properties are set before Platform.startup so that the toolkit picks the Vaadin
        // Glass platform and the software Prism pipeline as it starts.
        System.setProperty("glass.platform", "Vaadin");
        System.setProperty("prism.order", "sw");
        // Blocks until the FX thread has run the startup callback, so the first command finds the
        // toolkit ready.
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        // Without this, the toolkit would exit once the last window of a session closed, and
        // sessions opened later could not start.
        Platform.setImplicitExit(false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into a single empty word, so it is skipped instead of being
            // reported as malformed.
            if (words[0].isEmpty()) continue;
            try {
                run(words, line.trim());
            } catch (Exception e) {
                // Some exceptions carry no message, so their toString is printed instead.
                print("error " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        System.exit(0);
    }

    /**
     * Synchronized because lines come from the command loop and from platform listeners, which may
     * run on other threads; this keeps each line whole and flushed at once.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void run(String[] w, String line) throws Exception {
        // The key joins the command word and the word count, so a command with the wrong number of
        // words falls through to default. For example, "click w1 10 20" gives click/4 and sends
        // DOM button 0.
        switch (w[0] + "/" + w.length) {
            case "open/4" -> open(w[1], w[2], w[3]);
            case "windows/1" -> windows();
            case "png/3" -> {
                // The window's session leads to its manager, and a window that has not rendered a
                // frame yet has no image to write.
                byte[] png = JavaFXBridgeWindowManager.lookup(window(w[1]).getSessionId()).getImageBufferOf(w[1]);
                if (png == null) throw new IllegalStateException("no frame yet for " + w[1]);
                Files.write(Path.of(w[2]), png);
            }
            // The DOM button is optional and defaults to 0, the primary button.
            case "mouse/5", "mouse/6" -> mouse(w[1], w[2], num(w[3]), num(w[4]), w.length > 5 ? num(w[5]) : 0);
            case "click/4", "click/5" -> {
                int button = w.length > 4 ? num(w[4]) : 0;
                mouse(w[1], "down", num(w[2]), num(w[3]), button);
                mouse(w[1], "up", num(w[2]), num(w[3]), button);
            }
            case "wheel/6" -> view(w[1]).dispatchScrollEvent(num(w[2]), num(w[3]),
                    // DOM deltas grow towards the end of the page, Glass deltas towards its start.
                    -Double.parseDouble(w[4]), -Double.parseDouble(w[5]), 0, 0, 0, 0, 0, 1.0, 1.0);
            case "menu/4" -> view(w[1]).dispatchMenuEvent(num(w[2]), num(w[3]), false);
            case "bounds/6" -> {
                var window = view(w[1]).getOwnerWindow();
                // setBounds is queued on the FX thread with runLater, so this command returns
                // before the window actually moves.
                Platform.runLater(() -> window.setBounds(num(w[2]), num(w[3]), true, true,
                        num(w[4]), num(w[5]), 0, 0, 0, 0));
            }
            // This fails when the session has no file dialog waiting, because answer only finds
            // callbacks stored by the dialog handler.
            case "cancel/2" -> answer(w[1], JavaFXFileDialogs.Result.CANCELLED);
            case "scale/3" -> JavaFXSessionRegistry.setRenderScale(w[1], Float.parseFloat(w[2]));
            case "end/2" -> end(known(w[1]));
            default -> {
                // Commands that take a variable number of words are matched here. A key command
                // takes the window, the DOM key, the DOM code and any number of modifier words.
                if (w[0].equals("key") && w.length >= 4) {
                    key(view(w[1]), w[2], w[3], List.of(w).subList(4, w.length));
                } else if (w[0].equals("type") && w.length >= 3) {
                    VaadinView view = view(w[1]);
                    // The limit of 3 keeps everything after the window id as one string, so spaces
                    // inside the text survive. Each character is sent with an empty code, so its
                    // key code comes from the character itself.
                    for (char c : line.split("\\s+", 3)[2].toCharArray()) {
                        key(view, String.valueOf(c), "", List.of());
                    }
                } else if (w[0].equals("paste") && w.length >= 3) {
                    // Like type, paste keeps the rest of the line whole, spaces included.
                    JavaFXClipboards.pasted(known(w[1]), line.split("\\s+", 3)[2]);
                } else if (w[0].equals("files") && w.length >= 3) {
                    // Each word after the session id becomes one chosen file.
                    List<File> files = Arrays.stream(w, 2, w.length).map(File::new).toList();
                    answer(w[1], new JavaFXFileDialogs.Result(files, 0));
                } else {
                    throw new IllegalArgumentException("malformed command: " + line);
                }
            }
        }
    }

    /**
     * Registers a class loader for the session, listens to what the platform reports for it, and
     * starts the application in that loader. Its windows find the session through the loader.
     */
    private static void open(String sessionId, String classPath, String className) throws Exception {
        // A repeated open is refused before anything is loaded, so the state of the open session
        // stays as it is.
        if (SESSIONS.containsKey(sessionId)) throw new IllegalArgumentException("session " + sessionId + " is open");
        List<URL> urls = new ArrayList<>();
        for (String entry : classPath.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The host's loader is the parent, so the application gets JavaFX and the bridge from it,
        // while its own classes come from the given class path.
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ExampleHost.class.getClassLoader());
        // The application is created before the session is recorded, so a missing class or a
        // missing no-arg constructor ends the command with nothing registered.
        Application app = (Application) loader.loadClass(className).getDeclaredConstructor().newInstance();
        SESSIONS.put(sessionId, loader);
        JavaFXSessionRegistry.registerClassLoader(loader, sessionId);
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.getInstance(sessionId);
        wm.addSurfaceLifecycleListener(windowId -> {
            print("surface " + windowId);
            // The cursor listener is added only when the manager holds info for the window.
            if (wm.getWindowInfo(windowId) != null) {
                wm.addCursorChangeListener(windowId, type -> print("cursor " + windowId + " " + type));
            }
        });
        // Prints the dirty rectangle and the byte count of its encoded image; nothing is printed
        // when there is no dirty region.
        wm.addDamageListener(windowId -> {
            var region = wm.getDirtyRegionOf(windowId);
            if (region != null) {
                var r = region.bounds();
                print("damage " + windowId + " " + r.x + " " + r.y + " " + r.width + " " + r.height
                        + " " + region.imageData().length);
            }
        });
        JavaFXClipboards.setTextListener(sessionId, text -> print("copied " + sessionId + " " + text));
        // The callback is kept until a files or cancel command answers it. A second dialog in the
        // same session replaces the callback of the first.
        JavaFXFileDialogs.setHandler(sessionId, (request, callback) -> {
            DIALOGS.put(sessionId, callback);
            StringBuilder line = new StringBuilder("dialog " + sessionId + " " + request.kind() + " " + request.title());
            for (JavaFXFileDialogs.Filter filter : request.filters()) {
                line.append(' ').append(String.join(",", filter.extensions()));
            }
            print(line.toString());
        });
        // The application gets an empty parameter set. init runs on this command thread, and start
        // runs later on the FX thread with a new primary stage.
        ParametersImpl.registerParameters(app, new ParametersImpl());
        app.init();
        Platform.runLater(() -> {
            try {
                app.start(new Stage());
            } catch (Exception e) {
                // A start failure cannot reach the command loop's handler from the FX thread, so
                // it is printed here along with the session id.
                print("error " + sessionId + " failed to start: " + e);
            }
        });
    }

    /**
     * Prints one line per window: id, session, quoted title, x, y, width, height, "popup" or "-",
     * and the owner id or "-". Sessions and windows are sorted by id, so the output is stable.
     */
    private static void windows() {
        SESSIONS.keySet().stream().sorted().forEach(sessionId ->
            JavaFXBridgeWindowManager.getInstance(sessionId).getWindows().values().stream()
                .sorted((a, b) -> a.getWindowId().compareTo(b.getWindowId()))
                .forEach(info -> print(info.getWindowId() + " " + sessionId + " \"" + info.getTitle() + "\" "
                        + info.getX() + " " + info.getY() + " " + info.getWidth() + " " + info.getHeight()
                        + " " + (info.isPopup() ? "popup" : "-")
                        + " " + (info.getOwnerWindowId() == null ? "-" : info.getOwnerWindowId()))));
    }

    /**
     * Keeps a held-button mask per window: down sets the button's bit, up clears it, and drag and
     * move leave it as it is. For example, DOM button 0 down and then DOM button 2 down gives 32 |
     * 64 = 96.
     */
    private static void mouse(String windowId, String action, int x, int y, int domButton) {
        VaadinView view = view(windowId);
        int button = JavaFXBridgeEventRouter.mapDomButtonToGlass(domButton);
        int bit = JavaFXBridgeEventRouter.buttonDownBit(button);
        int held = BUTTONS.getOrDefault(windowId, 0);
        int type = switch (action) {
            case "down" -> { held |= bit; yield MouseEvent.DOWN; }
            case "up" -> { held &= ~bit; yield MouseEvent.UP; }
            case "drag" -> MouseEvent.DRAG;
            // A move reports no button, though the held mask still goes with the event.
            case "move" -> { button = MouseEvent.BUTTON_NONE; yield MouseEvent.MOVE; }
            default -> throw new IllegalArgumentException("unknown mouse action " + action);
        };
        // The mask is stored before dispatch, so the event and the next command see the same set
        // of buttons.
        BUTTONS.put(windowId, held);
        view.dispatchMouseEvent(type, button, x, y, held, false, false);
    }

    /** Press, typed when the key is one character, and release, as a browser reports a key. */
    private static void key(VaadinView view, String key, String code, List<String> modifiers) {
        // Every modifier is checked before any event goes out, so a bad modifier sends nothing.
        for (String m : modifiers) {
            if (!List.of("shift", "ctrl", "alt", "meta").contains(m)) {
                throw new IllegalArgumentException("unknown modifier " + m);
            }
        }
        int mask = JavaFXBridgeEventRouter.buildModifierMask(modifiers.contains("shift"),
                modifiers.contains("ctrl"), modifiers.contains("alt"), modifiers.contains("meta"));
        // The physical code is tried first, and when it gives VK_UNDEFINED the key name or
        // character is used instead. For example, an empty code with key "a" gives 0 and then
        // 0x41.
        int keyCode = JavaFXBridgeEventRouter.mapDomCodeToGlass(code);
        if (keyCode == KeyEvent.VK_UNDEFINED) keyCode = JavaFXBridgeEventRouter.mapDomKeyToGlass(key);
        // Only a one-character key carries text, so a named key such as ArrowLeft sends a press
        // and a release but no typed event.
        char[] chars = key.length() == 1 ? key.toCharArray() : new char[0];
        view.dispatchKeyEvent(KeyEvent.PRESS, keyCode, chars, mask);
        if (chars.length == 1) view.dispatchKeyEvent(KeyEvent.TYPED, KeyEvent.VK_UNDEFINED, chars, mask);
        view.dispatchKeyEvent(KeyEvent.RELEASE, keyCode, chars, mask);
    }

    private static void answer(String sessionId, JavaFXFileDialogs.Result result) {
        // known runs first, so an unknown session and a session with no dialog give different
        // errors. The callback is removed before it is called, so a second answer fails.
        var callback = DIALOGS.remove(known(sessionId));
        if (callback == null) throw new IllegalArgumentException("no open file dialog in session " + sessionId);
        callback.accept(result);
    }

    /** Hides the session's windows, then drops everything kept for it. */
    private static void end(String sessionId) {
        // All teardown runs on the FX thread, after any work queued there before it.
        Platform.runLater(() -> {
            var wm = JavaFXBridgeWindowManager.getInstance(sessionId);
            // The windows are copied first, so hiding a stage cannot change the collection while
            // it is being walked.
            for (var info : List.copyOf(wm.getWindows().values())) {
                if (info.getStageRef() instanceof javafx.stage.Window stage) stage.hide();
            }
            JavaFXBridgeWindowManager.removeInstance(sessionId);
            JavaFXClipboards.remove(sessionId);
            JavaFXFileDialogs.remove(sessionId);
            DIALOGS.remove(sessionId);
            // SESSIONS loses the id only here, so the id stays known to other commands until this
            // runnable has run.
            JavaFXSessionRegistry.unregisterClassLoader(SESSIONS.remove(sessionId));
        });
    }

    private static String known(String sessionId) {
        if (!SESSIONS.containsKey(sessionId)) throw new IllegalArgumentException("unknown session " + sessionId);
        return sessionId;
    }

    private static JavaFXBridgeWindowManager.WindowInfo window(String windowId) {
        // Every open session's manager is searched, and the first one that knows the window id
        // wins.
        for (String sessionId : SESSIONS.keySet()) {
            var info = JavaFXBridgeWindowManager.getInstance(sessionId).getWindowInfo(windowId);
            if (info != null) return info;
        }
        throw new IllegalArgumentException("unknown window " + windowId);
    }

    private static VaadinView view(String windowId) {
        if (window(windowId).getViewRef() instanceof VaadinView view) return view;
        throw new IllegalArgumentException("window " + windowId + " has no view");
    }

    private static int num(String value) {
        return Integer.parseInt(value);
    }
}
