/*
 * Issues process-wide request codes from an atomic counter, so calls from any thread get distinct
 * values. The first call returns 1.
 */
package com.bravenix.kenangan.indonesia.ngono;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, one new code per call, so that PendingIntents made for different
 * requests are never merged by Android.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
