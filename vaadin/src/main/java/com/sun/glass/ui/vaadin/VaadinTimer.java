package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.Timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Vaadin timer implementation using ScheduledExecutorService.
 * Uses invokeLater to post pulses to FX Application Thread queue.
 */
public final class VaadinTimer extends Timer {

    // Timer limits in milliseconds
    static final int MIN_PERIOD = 1;           // 1ms minimum
    static final int MAX_PERIOD = 1_000_000;   // ~16.6 minutes maximum

    /**
     * One shared thread schedules every timer; daemon, so it never keeps the JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VaadinFX-Timer");
            t.setDaemon(true);
            return t;
        });

    private ScheduledFuture<?> future;

    /** True while a fired pulse is queued on the FX thread but not yet run. Coalesces pulses. */
    private final AtomicBoolean pulsePending = new AtomicBoolean();

    VaadinTimer(Runnable runnable) {
        super(runnable);
    }

    @Override
    protected long _start(Runnable runnable, int period) {
        // Post each pulse to the FX Application Thread queue so callback runs there.
        // Pulses are coalesced: if a pulse is still queued when the next tick fires, the new tick
        // drops; otherwise a long callback would pile pulses up without end.
        future = SCHEDULER.scheduleAtFixedRate(
            () -> postPulse(runnable),
            0, period, TimeUnit.MILLISECONDS);
        return 1; // Return non-zero handle
    }

    @Override
    protected long _start(Runnable runnable) {
        // Default: 100ms period
        future = SCHEDULER.scheduleAtFixedRate(
            () -> postPulse(runnable),
            0, 100, TimeUnit.MILLISECONDS);
        return 1; // Return non-zero handle
    }

    private void postPulse(Runnable runnable) {
        // At most one pulse per timer sits in the FX queue at a time.
        if (!pulsePending.compareAndSet(false, true)) {
            return; // previous pulse still queued - skip this tick
        }
        Application.invokeLater(() -> {
            // Cleared before the callback runs, so a tick during a long callback queues exactly
            // one more pulse.
            pulsePending.set(false);
            runnable.run();
        });
    }

    @Override
    protected void _stop(long timer) {
        if (future != null) {
            // cancel(false) does not interrupt a post in progress, and a pulse already queued
            // still runs after stop.
            future.cancel(false);
            future = null;
        }
    }

    @Override
    protected void _pause(long timer) {
        // Pause not supported - ScheduledFuture doesn't support pause/resume
    }

    @Override
    protected void _resume(long timer) {
        // Resume not supported - would need to restart with original delay
    }

}
