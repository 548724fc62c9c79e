package com.fenvanix.washingtonusa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents with equal
 * intents are never shared.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}
