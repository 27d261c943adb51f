package net.mivorio.dev710560.app831901;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, one distinct number per PendingIntent, so no pending intent replaces
 * another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // Starts at 1; the counter is atomic, so concurrent callers never get the same number.
        return lastId.incrementAndGet();
    }
}
