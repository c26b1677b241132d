/*
 * Lets one thread wait for a signal from another through this object's monitor.
 */
package com.mividex.transmit;

/**
 * A binary signal: lock() waits for an unlock(), and an unlock that comes first is kept for the
 * next lock().
 */
class EsLock {

    private boolean mUnlocked = false;

    public synchronized void lock() {
        while (!mUnlocked) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt is printed and the wait goes on.
                e.printStackTrace();
            }
        }
        // Consumes the pending unlock; two unlocks before one lock count as one, so the next lock
        // waits again.
        mUnlocked = false;
    }

    public synchronized void unlock() {
        mUnlocked = true;
        notifyAll();
    }
}
