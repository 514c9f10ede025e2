package com.ralrilin.cleaner.viewmodel;

import android.util.Log;

import androidx.lifecycle.q;
import androidx.lifecycle.y;
import androidx.lifecycle.z;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends y<T> {

    /**
     * Set on every o and cleared by the first dispatch, so each value reaches at most one wrapped
     * observer.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    private void dispatchIfPending(z observer, T value) {
        if (pending.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }

    @Override
    public void h(q owner, final z<? super T> observer) {
        // Every registered wrapper shares this one pending flag, so only the first wrapper to run
        // after a set receives the value.
        if (g()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        super.h(owner, value -> {
            dispatchIfPending(observer, value);
        });
    }

    @Override
    public void o(T value) {
        // Set before super.o, so any dispatch that super.o triggers finds the flag already true.
        pending.set(true);
        super.o(value);
    }
}
