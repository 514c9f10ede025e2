package com.ralrilin.cleaner.completion;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask {
    Thread worker;
    /**
     * Atomic so isInterrupted reads it correctly across threads. interrupt sets it, and this class
     * never clears it.
     */
    private final AtomicBoolean interrupted = new AtomicBoolean(false);

    protected void onExecutionFinished() {}
    protected abstract void execute();
    protected void onFinish() {}
    protected void onPostExecute() {}
    protected void onPreExecute() {}

    protected final boolean isInterrupted() {
        return interrupted.get();
    }

    final void interrupt() {
        interrupted.set(true);
    }
}
