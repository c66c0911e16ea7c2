/*
 * Minimal lock contract: blocking acquire, a non-blocking attempt that reports success, and
 * release.
 */
package com.tridium.nd.util;

public abstract interface Lock {
    public abstract void lock();

    public abstract boolean tryLock();

    public abstract void unlock();
}
