package kd.bos.ais.core;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Waits, at most 20 s, for what the module's pools and queues deliver a moment later. */
public final class Polling {

    private Polling() {
    }

    /** The first value that is not null, or null when none came. */
    public static <T> T value(Supplier<T> probe) throws InterruptedException {
        // 200 tries 100 ms apart bound the wait at about 20 s, plus the time the probe takes.
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Whether the condition came true. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // false maps to null so that value keeps waiting; true stops it.
        return value(() -> condition.getAsBoolean() ? Boolean.TRUE : null) != null;
    }
}
