package com.mivorio.dev413647.app1067694;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code not given before in this process, so
 * two PendingIntents never replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
