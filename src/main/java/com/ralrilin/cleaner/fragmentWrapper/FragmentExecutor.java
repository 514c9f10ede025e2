/*
 * Base for fragment jobs: subclasses put the work in onExecute and may override the other hooks.
 * onInterrupt sets a flag that onExecute must poll through isInterrupted to stop early.
 */
package com.ralrilin.cleaner.fragmentWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FragmentExecutor {

    Thread executionThread;

    /**
     * Nothing here clears the flag once it is set.
     */
    private final AtomicBoolean isInterrupted = new AtomicBoolean(false);
    protected final boolean isInterrupted() {
        return isInterrupted.get();
    }
    final void onInterrupt() {
        isInterrupted.set(true);
    }

    protected void onPreExecute() {}
    protected abstract void onExecute();
    protected void onPostExecute() {}
    protected void onExecutionFinished() {}
}
