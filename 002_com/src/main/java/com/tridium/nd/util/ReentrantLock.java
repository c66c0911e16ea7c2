/*
 * Reentrant mutual-exclusion lock built on Java object monitors. The Sync object records the
 * owning thread and a hold count, both guarded by its own monitor. lock blocks with wait until the
 * lock is free, and unlock wakes one waiter with notify once the count drops to zero. Each
 * successful lock or tryLock by a thread must be matched by one unlock from that same thread.
 */
package com.tridium.nd.util;

public class ReentrantLock implements Lock {
    private final Sync sync = new NonfairSync();


    public void lock() {
        this.sync.lock();
    }


    public boolean tryLock() {
        return this.sync.tryLock();
    }


    public void unlock() {
        this.sync.unlock();
    }


    public int getHoldCount() {
        return this.sync.getHoldCount();
    }


    public boolean isHeldByCurrentThread() {
        return this.sync.isHeldByCurrentThread();
    }


    public boolean isLocked() {
        return this.sync.isLocked();
    }

    /**
     * Shared state: owner is null while the lock is free, and holds counts how many unreleased
     * acquisitions the owner has.
     */
    static abstract class Sync {
        protected transient Thread owner;
        protected transient int holds;

        /**
         * Guards against wrap-around: at Integer.MAX_VALUE holds, adding one gives a negative
         * number, so an Error is thrown and the count is left unchanged.
         */
        final void incHolds() {
            int nextHolds = this.holds + 1;
            if (nextHolds < 0) {
                throw new Error("Maximum lock count exceeded.");
            }

            this.holds = nextHolds;
        }


        public abstract void lock();


        /**
         * Never blocks: it takes a free lock with one hold, adds a hold if the caller already owns
         * it, and otherwise returns false at once.
         */
        public boolean tryLock() {
            Thread caller = Thread.currentThread();
            synchronized (this) {
                if (this.owner == null) {
                    this.owner = caller;
                    this.holds = 1;
                    return true;
                }
                if (caller == this.owner) {
                    incHolds();
                    return true;
                }

                return false;
            }
        }


        public abstract void unlock();


        /**
         * Returns 0 to any thread that is not the owner, even while the lock is held.
         */
        public synchronized int getHoldCount() {
            int hold = 0;
            if (isHeldByCurrentThread()) {
                hold = this.holds;
            }
            return hold;
        }


        public synchronized boolean isHeldByCurrentThread() {
            boolean held = false;
            if (this.holds > 0) {
                if (Thread.currentThread() == this.owner)
                    held = true;
            }
            return held;
        }

        /**
         * True whenever any thread owns the lock, not only the caller.
         */
        public synchronized boolean isLocked() {
            boolean locked = false;
            if (this.owner != null) {
                locked = true;
            }
            return locked;
        }


        protected synchronized Thread getOwner() {
            return this.owner;
        }

        private final void init() {
            this.owner = null;
            this.holds = 0;
        }


        protected Sync() {
            init();
        }
    }

    /**
     * Lets a thread that calls lock while the lock happens to be free take it at once, even if
     * other threads are waiting.
     */
    static final class NonfairSync extends ReentrantLock.Sync {
        public final void lock() {
            Thread caller = Thread.currentThread();
            synchronized (this) {
                if (this.owner == null) {
                    this.owner = caller;
                    this.holds = 1;
                    return;
                }
                if (caller == this.owner) {
                    incHolds();
                    return;
                }

                // Clears any pending interrupt so that wait does not throw immediately; the
                // interrupt is recorded and restored in finally, so waiting cannot be cut short by
                // interruption.
                boolean wasInterrupted = Thread.interrupted();
                try {
                    do {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            wasInterrupted = true;
                        }
                    }
                    while (this.owner != null);
                    this.owner = caller;
                    this.holds = 1;
                } finally {
                    if (wasInterrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Throws IllegalMonitorStateException for any thread but the owner. Only the final release
         * clears owner and wakes a single waiting thread.
         */
        public final synchronized void unlock() {
            if (Thread.currentThread() != this.owner)
                throw new IllegalMonitorStateException("Not owner.");
            this.holds -= 1;
            if (this.holds == 0) {
                this.owner = null;
                notify();
            }
        }
    }
}
