/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Builds a thread factory whose threads are named by the format in zza. */
public class zzuh {
    public String zza;

    public ThreadFactory zzb() {
        final String format = zza;
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, String.format(format, count.getAndIncrement()));
            thread.setDaemon(true);
            return thread;
        };
    }
}
