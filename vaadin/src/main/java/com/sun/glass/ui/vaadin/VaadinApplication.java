/*
 * Supplies the glass Application for a headless, per-session setup. runLoop starts a daemon thread
 * that runs the launchable and then drains one unbounded queue of Runnables until it is
 * interrupted. _invokeLater enqueues a task, and _invokeAndWait enqueues one and blocks the caller
 * until it finishes. Nested event loops drain the same queue from inside a running task until
 * _leaveNestedEventLoop marks the top stack entry done. File and folder choosers give a request to
 * a per-session handler and wait in such a nested loop for its callback; the other methods create
 * Vaadin peers or return fixed platform values.
 */
package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.CommonDialogs;
import com.sun.glass.ui.Cursor;
import com.sun.glass.ui.GlassRobot;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.Screen;
import com.sun.glass.ui.Size;
import com.sun.glass.ui.Timer;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Vaadin-specific Application implementation.
 * Uses a BlockingQueue-based event system running on the FX Application Thread.
 */
public final class VaadinApplication extends Application {

    private static final Logger LOG = Logger.getLogger(VaadinApplication.class.getName());

    /**
     * Event queue for all FX operations: every FX task, from invokeLater, invokeAndWait, timers
     * and dialog callbacks, passes through this unbounded queue and runs on one thread.
     */
    private final BlockingQueue<Runnable> eventQueue =
        new LinkedBlockingQueue<>();

    /** Stack for nested event loops (modal dialogs, etc.) */
    private final Deque<Object[]> nestedLoopStack = new ArrayDeque<>();

    /** The FX Application Thread */
    private Thread eventThread;

    /**
     * Runs the launchable on an FX Application Thread, then enters the event loop.
     */
    @Override
    protected void runLoop(Runnable launchable) {
        // The supplier form builds the message only when FINE logging is enabled.
        LOG.fine(() -> "VaadinApplication.runLoop() called on thread: " + Thread.currentThread().getName());

        // Start FX Application Thread
        Thread t = new Thread(() -> {
            LOG.fine("FX Application Thread starting");
            // Set on the new thread itself, so the field stays null until this runs;
            // _invokeAndWait compares against it and finishTerminating interrupts it.
            eventThread = Thread.currentThread();
            // Tells the base Application which thread is the event thread, so its event-thread
            // checks accept this one.
            setEventThread(eventThread);

            // Run the launchable
            LOG.fine("Running launchable...");
            // If the launchable throws, the error is logged and rethrown; the thread then ends and
            // the queue is never drained.
            try {
                launchable.run();
            } catch (Throwable ex) {
                LOG.log(Level.SEVERE, "Launchable threw exception", ex);
                throw ex;
            }

            // Enter event loop
            LOG.fine("Launchable completed, entering event loop");
            // take() blocks while the queue is empty; the loop ends only when the thread is
            // interrupted.
            while (true) {
                try {
                    Runnable task = eventQueue.take();
                    task.run();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that take() cleared before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // A failing task is logged and the loop goes on; an Error is not an Exception,
                    // so it still ends the thread.
                    LOG.log(Level.WARNING, "Event loop error", e);
                }
            }
        }, "JavaFX Application Thread");

        // As a daemon thread it does not keep the JVM alive, and runLoop returns as soon as the
        // thread starts.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void finishTerminating() {
        // Null if runLoop never started its thread. The interrupt makes take() throw, which ends
        // the loop; if a task is running, the flag stays set until the next take().
        if (eventThread != null) {
            eventThread.interrupt();
        }
        super.finishTerminating();
    }

    @Override
    protected void _invokeAndWait(Runnable runnable) {
        // On the event thread the task runs inline: queuing it and waiting would deadlock, since
        // this thread is the only one that drains the queue.
        if (Thread.currentThread() == eventThread) {
            runnable.run();
            return;
        }
        // Each call gets its own lock and flag; the flag is an array so the lambda can set it.
        final Object lock = new Object();
        final boolean[] done = {false};

        // The lock is taken before the task is queued, and the task needs the same lock to signal.
        // Its notify therefore cannot happen before this thread is inside wait(), which releases
        // the lock.
        synchronized (lock) {
            eventQueue.offer(() -> {
                try {
                    runnable.run();
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            });

            // Looping on the flag guards against spurious wakeups.
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // On interrupt the caller stops waiting, but the task stays queued and may
                    // still run later.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    @Override
    protected void _invokeLater(Runnable runnable) {
        // offer on an unbounded LinkedBlockingQueue never blocks, so any thread may call this.
        eventQueue.offer(runnable);
    }

    @Override
    protected Object _enterNestedEventLoop() {
        // Create a marker object to track this loop level
        // Array: [0] = return value, [1] = completed flag
        Object[] loopData = new Object[2];
        // The loop tests this slot by reference against Boolean.FALSE; _leaveNestedEventLoop
        // stores Boolean.TRUE to end it.
        loopData[1] = Boolean.FALSE; // completed = false
        nestedLoopStack.push(loopData);

        // Tasks run on the calling thread from the same queue, and the flag is checked only
        // between tasks. A task run here may open a deeper loop. With loops A then B open,
        // leave(x) marks B, B returns x, and A keeps running.
        while (loopData[1] == Boolean.FALSE) {
            try {
                Runnable task = eventQueue.take();
                task.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the loop with slot 0 still null, so the caller gets null.
                break;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Nested event loop error", e);
            }
        }

        // Inner loops pop before outer ones resume, so the entry removed here is always this
        // level's.
        nestedLoopStack.pop();
        return loopData[0];
    }

    /**
     * These package-level helpers let other classes such as VaadinDnDClipboard and runFileDialog
     * open and close nested loops. The cast assumes the current Application is this class.
     */
    static Object enterLoop() {
        return ((VaadinApplication) Application.GetApplication())._enterNestedEventLoop();
    }

    static void leaveLoop(Object result) {
        ((VaadinApplication) Application.GetApplication())._leaveNestedEventLoop(result);
    }

    @Override
    protected void _leaveNestedEventLoop(Object retValue) {
        // With no loop open the value is dropped. Only the innermost loop is marked, and it stops
        // once its current task returns.
        if (!nestedLoopStack.isEmpty()) {
            Object[] loopData = nestedLoopStack.peek();
            loopData[0] = retValue;
            loopData[1] = Boolean.TRUE;
        }
    }

    // ==================== Factory methods ====================

    @Override
    public Window createWindow(Window owner, Screen screen, int styleMask) {
        return new VaadinWindow(owner, screen, styleMask);
    }

    @Override
    public View createView() {
        return new VaadinView();
    }

    @Override
    public Cursor createCursor(int type) {
        return new VaadinCursor(type);
    }

    @Override
    public Cursor createCursor(int x, int y, Pixels pixels) {
        return new VaadinCursor(x, y, pixels);
    }

    /**
     * Cursor visibility has no effect here.
     */
    @Override
    protected void staticCursor_setVisible(boolean visible) {
    }

    @Override
    protected Size staticCursor_getBestSize(int width, int height) {
        // Any requested cursor size is accepted as it is.
        return new Size(width, height);
    }

    @Override
    public GlassRobot createRobot() {
        return new VaadinRobot();
    }

    @Override
    public Timer createTimer(Runnable runnable) {
        return new VaadinTimer(runnable);
    }

    @Override
    protected int staticTimer_getMinPeriod() {
        // VaadinTimer bounds periods to 1 ms at least and 1_000_000 ms at most.
        return VaadinTimer.MIN_PERIOD;
    }

    @Override
    protected int staticTimer_getMaxPeriod() {
        return VaadinTimer.MAX_PERIOD;
    }

    @Override
    public Pixels createPixels(int width, int height, ByteBuffer data) {
        return new VaadinPixels(width, height, data);
    }

    @Override
    public Pixels createPixels(int width, int height, ByteBuffer data,
                               float scalex, float scaley) {
        return new VaadinPixels(width, height, data, scalex, scaley);
    }

    @Override
    public Pixels createPixels(int width, int height, IntBuffer data) {
        return new VaadinPixels(width, height, data);
    }

    @Override
    public Pixels createPixels(int width, int height, IntBuffer data,
                               float scalex, float scaley) {
        return new VaadinPixels(width, height, data, scalex, scaley);
    }

    @Override
    protected int staticPixels_getNativeFormat() {
        return Pixels.Format.BYTE_BGRA_PRE;
    }

    @Override
    protected double staticScreen_getVideoRefreshPeriod() {
        // A fixed 60 Hz display: 1/60 s is about 0.0167 s per frame.
        return 1.0 / 60.0;
    }

    @Override
    protected Screen[] staticScreen_getScreens() {
        // A single screen, rebuilt on each call, whose size VaadinScreen reads from a system
        // property.
        return new Screen[]{VaadinScreen.createScreen()};
    }

    @Override
    protected CommonDialogs.FileChooserResult staticCommonDialogs_showFileChooser(
            Window owner,
            String folder,
            String filename,
            String title,
            int type,
            boolean multipleMode,
            CommonDialogs.ExtensionFilter[] extensionFilters,
            int defaultFilterIndex) {
        // Filters keep their order, so index i in the request matches extensionFilters[i]; the
        // lookup below relies on that. Null filters give an empty list.
        List<JavaFXFileDialogs.Filter> filters = new ArrayList<>();
        if (extensionFilters != null) {
            for (CommonDialogs.ExtensionFilter filter : extensionFilters) {
                filters.add(new JavaFXFileDialogs.Filter(filter.getDescription(), filter.getExtensions()));
            }
        }
        // Every type other than SAVE opens an OPEN dialog.
        JavaFXFileDialogs.Kind kind = (type == CommonDialogs.Type.SAVE)
                ? JavaFXFileDialogs.Kind.SAVE
                : JavaFXFileDialogs.Kind.OPEN;

        JavaFXFileDialogs.Result result = runFileDialog(owner,
                new JavaFXFileDialogs.Request(kind, title, filename, multipleMode, filters, defaultFilterIndex));
        // An empty file list means the user cancelled, which yields an empty result.
        if (result.files().isEmpty()) {
            return new CommonDialogs.FileChooserResult();
        }
        CommonDialogs.ExtensionFilter filter = null;
        // An out-of-range index gives a null filter. With 3 filters, index 1 maps to
        // extensionFilters[1], while -1 or 3 map to null.
        if (extensionFilters != null && result.filter() >= 0 && result.filter() < extensionFilters.length) {
            filter = extensionFilters[result.filter()];
        }
        return new CommonDialogs.FileChooserResult(result.files(), filter);
    }

    @Override
    protected File staticCommonDialogs_showFolderChooser(
            Window owner,
            String folder,
            String title) {
        // A directory request has no file name, single selection, no filters and no default filter
        // (-1).
        JavaFXFileDialogs.Result result = runFileDialog(owner,
                new JavaFXFileDialogs.Request(JavaFXFileDialogs.Kind.DIRECTORY, title, null, false, List.of(), -1));
        // Returns the first chosen file, or null if the user cancelled.
        return result.files().isEmpty() ? null : result.files().get(0);
    }

    /**
     * Shows a file dialog and blocks until the user responds, returning the user's choice.
     * Blocking is implemented by entering a nested event loop so the FX thread keeps processing
     * other events while the dialog is open.
     *
     * <p>The completion callback leaves the loop by posting a task to the FX queue via
     * {@link #invokeLater}; that task calls {@code leaveLoop} with the result on the FX thread.
     */
    private JavaFXFileDialogs.Result runFileDialog(Window owner, JavaFXFileDialogs.Request request) {
        // The session comes from the owner window if it is a VaadinWindow, otherwise from the
        // registry's current session.
        String sessionId = owner instanceof VaadinWindow vw ? vw.getSessionId() : JavaFXSessionRegistry.currentSessionId();
        JavaFXFileDialogs.Handler handler = JavaFXFileDialogs.handlerOf(sessionId);
        // Without a handler, the request returns CANCELLED at once and no nested loop is entered.
        if (handler == null) {
            LOG.warning("No file dialog handler for session " + sessionId + "; the dialog is cancelled");
            return JavaFXFileDialogs.Result.CANCELLED;
        }
        // The callback may run on any thread. Posting leaveLoop through invokeLater runs it on the
        // FX thread, after enterLoop has pushed its entry, even if the handler answers at once. A
        // null result becomes CANCELLED.
        handler.show(request, result -> invokeLater(() -> leaveLoop(result != null ? result : JavaFXFileDialogs.Result.CANCELLED)));
        // Blocks here while other queued tasks keep running, until the posted leaveLoop marks this
        // loop done.
        Object result = enterLoop();
        // A null value, as after an interrupt, or any other non-Result value counts as cancelled.
        return result instanceof JavaFXFileDialogs.Result r ? r : JavaFXFileDialogs.Result.CANCELLED;
    }

    @Override
    protected long staticView_getMultiClickTime() {
        // Two clicks count as a multi-click when they are within 500 ms and 5 pixels of each other
        // on each axis.
        return 500;
    }

    @Override
    protected int staticView_getMultiClickMaxX() {
        return 5;
    }

    @Override
    protected int staticView_getMultiClickMaxY() {
        return 5;
    }

    @Override
    protected boolean _supportsTransparentWindows() {
        return false;
    }

    @Override
    protected boolean _supportsUnifiedWindows() {
        return false;
    }

    /**
     * Both overloads report 0 for every character.
     */
    protected int _getKeyCodeForChar(char c) {
        return 0;
    }

    @Override
    protected int _getKeyCodeForChar(char c, int hint) {
        return 0;
    }

    @Override
    protected void _showDocument(String uri) {
    }

    @Override
    protected boolean _supportsExtendedWindows() {
        return false;
    }

    @Override
    public boolean hasWindowManager() {
        return false;
    }
}
