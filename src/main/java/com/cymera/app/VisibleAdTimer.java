/*
 * Counts down a duration that drains only between resume and pause. Resume stamps a start time
 * from the injected clock, the getter subtracts the elapsed time, and pause stores the result as
 * the new remainder.
 */
package com.cymera.app;

public final class VisibleAdTimer {
    private long remaining;
    private Long runningFrom;
    private final java.util.function.LongSupplier clock;

    public VisibleAdTimer(long initialDurationMs, java.util.function.LongSupplier clock) {
        this.remaining = Math.max(0L, initialDurationMs);
        this.clock = clock;
    }

    public void resume() {
        // A second resume keeps the first stamp, and a finished timer never restarts.
        if (runningFrom == null && remaining > 0L) runningFrom = clock.getAsLong();
    }

    public long getRemainingMillis() {
        // For example, remaining 5000, started at 1000 and now 3000 gives 3000; a clock that moves
        // backward counts as zero elapsed.
        long elapsed = runningFrom == null ? 0L : Math.max(0L, clock.getAsLong() - runningFrom);
        return Math.max(0L, remaining - elapsed);
    }

    public void pause() {
        remaining = getRemainingMillis();
        runningFrom = null;
    }
}
