/*
 * Hands out increasing ints starting at 1 from an atomic counter, so concurrent callers never get
 * the same number.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh number per call, for PendingIntent request codes. */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
