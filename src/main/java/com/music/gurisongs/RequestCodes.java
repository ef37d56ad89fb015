package com.music.gurisongs;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes. */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A new request code each call. */
    static int next() {
        return last.incrementAndGet();
    }
}
