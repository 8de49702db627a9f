/*
 * Shortcuts that each build a new Log for the given class with one fixed layer (API, CORE, COMMON
 * or DAL), so callers choose the layer by method name rather than going through the Log builder.
 */
package ru.talvatra.core.logger;

public class LoggerFactory {
    public static Log getApiLogger(Class clazz) {
        return Log.classForLog(clazz).logLayer(LogLayer.API).build();
    }

    public static Log getCoreLogger(Class clazz) {
        return Log.classForLog(clazz).logLayer(LogLayer.CORE).build();
    }

    public static Log getCommonLogger(Class clazz) {
        return Log.classForLog(clazz).logLayer(LogLayer.COMMON).build();
    }

    public static Log getDalLogger(Class clazz) {
        return Log.classForLog(clazz).logLayer(LogLayer.DAL).build();
    }
}
