/*
 * Hands out increasing ints starting at 1. The atomic counter keeps concurrent callers from
 * getting the same value.
 */
package com.obtano.akkisingh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the process uses.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
