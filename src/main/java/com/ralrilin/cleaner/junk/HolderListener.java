package com.ralrilin.cleaner.junk;

/**
 * Marker interface with no methods; HolderWrapper implements it.
 */
interface HolderListener {
}
