/*
 * Immutable one-field wrapper; the holder reference is final and set only by the constructor.
 */
package com.ralrilin.cleaner.junk;

/**
 * Holds a JunkViewHolder so it can be passed where a HolderListener is expected.
 */
public final class HolderWrapper implements HolderListener {
    public final JunkViewHolder holder;
    public HolderWrapper(JunkViewHolder holder) {
        this.holder = holder;
    }
}
