// Stand-in for the maker's leigh.mecha library, which cannot be had here: counts events by name
// and logs each count with its rate since the watch was made.
package leigh.mecha.util;

import java.util.HashMap;
import java.util.Map;

import leigh.mecha.log.MechaLogger;

public class VelocityWatch {
    private final MechaLogger logger;
    private final long start = System.nanoTime();
    private final Map<String, Long> counts = new HashMap<>();

    public VelocityWatch(MechaLogger logger) {
        this.logger = logger;
    }

    public synchronized void event(String name) {
        long count = counts.merge(name, 1L, Long::sum);
        double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
        logger.info("Velocity. [event: {}] [count: {}] [per second: {}]", name, count,
                String.format("%.2f", count / seconds));
    }
}
