package com.ralrilin.cleaner.viewmodel;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Set on every setValue and cleared by the first dispatch, so each value reaches at most one
     * wrapped observer.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    private void dispatchIfPending(Observer observer, T value) {
        if (pending.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        // Every registered wrapper shares this one pending flag, so only the first wrapper to run
        // after a set receives the value.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(owner, value -> {
            dispatchIfPending(observer, value);
        });
    }

    @Override
    public void setValue(T value) {
        // Set before super.setValue, so any dispatch that super.setValue triggers finds the flag
        // already true.
        pending.set(true);
        super.setValue(value);
    }
}
