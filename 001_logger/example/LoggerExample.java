/*
 * Sets a new identifier on the thread, writes info, debug, warn and error records through a CORE
 * layer logger with positional {0} placeholders, then clears the identifier again.
 */
package ru.talvatra.core.logger.example;

import ru.talvatra.core.logger.Log;
import ru.talvatra.core.logger.LoggerFactory;
import ru.talvatra.core.logger.entity.SimpleIdentifier;

/**
 * Example of the logger library: a CORE layer logger, the thread's identifier and a few records.
 * The appender is set in example/logback.xml.
 */
public class LoggerExample {

    private static final Log log = LoggerFactory.getCoreLogger(LoggerExample.class);

    public static void main(final String[] args) {
        Log.setIdentifier(new SimpleIdentifier());
        log.info("Order {0} received from {1}", 42, "client-7");
        log.debug("Checking stock for order {0}", 42);
        log.warn("Stock is low: {0} left", 3);
        try {
            // Always throws NumberFormatException, so the error record below carries that
            // exception as its cause.
            Integer.parseInt("forty-two");
        } catch (NumberFormatException e) {
            log.error(e, "Could not read quantity {0}", "forty-two");
        }
        Log.clearIdentifier();
    }
}
