// Stand-in for the framework's DtvThreadFactory (the framework is not available): daemon threads
// named after the pool and numbered.
package dtv.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DtvThreadFactory {
    private DtvThreadFactory() {
    }

    public static ThreadFactory make(String argName) {
        AtomicInteger count = new AtomicInteger();
        return argRunnable -> {
            Thread thread = new Thread(argRunnable, argName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
