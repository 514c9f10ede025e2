package com.ralrilin.cleaner.completion;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask {
    Thread worker;
    /**
     * Atomic so isRunning reads it correctly across threads. markRunning sets it, and this class
     * never clears it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    protected void onStart() {}
    protected abstract void execute();
    protected void onFinish() {}
    protected void onStop() {}
    protected void onCancel() {}

    protected final boolean isRunning() {
        return running.get();
    }

    final void markRunning() {
        running.set(true);
    }
}
