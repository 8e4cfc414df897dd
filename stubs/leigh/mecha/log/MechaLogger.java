// Stand-in for the maker's leigh.mecha library, which cannot be had here: hands on to slf4j.
package leigh.mecha.log;

import org.slf4j.Logger;

public class MechaLogger {
    private final Logger logger;

    MechaLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }
}
