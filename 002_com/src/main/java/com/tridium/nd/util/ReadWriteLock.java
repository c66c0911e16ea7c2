/*
 * Pairs two Lock views, one used for reading and one used for writing.
 */
package com.tridium.nd.util;

public abstract interface ReadWriteLock {
    public abstract Lock readLock();

    public abstract Lock writeLock();
}
