// Stand-in for the maker's leigh.mecha library, which cannot be had here: hands on to slf4j.
package leigh.mecha.log;

import org.slf4j.LoggerFactory;

public class MechaLoggerFactory {
    public static MechaLogger getLogger(Class<?> c) {
        return new MechaLogger(LoggerFactory.getLogger(c));
    }
}
