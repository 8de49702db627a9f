/*
 * Checks Log against logback: an appender on the logger named after this class keeps each event
 * and a copy of the MDC taken during the append, so a test sees both the finished line and the
 * fields set around the write. After each test the appender is detached and the thread's
 * identifier cleared, so no correlation id carries into the next test.
 */
package ru.talvatra.core.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import ru.talvatra.core.logger.entity.SimpleIdentifier;

class LogTest {

    private final Logger logger = (Logger) org.slf4j.LoggerFactory.getLogger(LogTest.class);
    private final Log log = LoggerFactory.getApiLogger(LogTest.class);
    private final List<ILoggingEvent> events = new ArrayList<>();
    private final List<Map<String, String>> mdcDuringWrite = new ArrayList<>();
    private final AppenderBase<ILoggingEvent> capture = new AppenderBase<>() {
        @Override
        protected void append(final ILoggingEvent event) {
            events.add(event);
            // The copy must be taken here, because the fields are gone from the MDC once the write
            // returns, as the first test asserts.
            mdcDuringWrite.add(new HashMap<>(MDC.getCopyOfContextMap()));
        }
    };

    @BeforeEach
    void attach() {
        // An AppenderBase that is not started drops events, so it is started before it is
        // attached; DEBUG lets every level through.
        capture.start();
        logger.addAppender(capture);
        logger.setLevel(Level.DEBUG);
    }

    @AfterEach
    void detach() {
        logger.detachAppender(capture);
        Log.clearIdentifier();
    }

    @Test
    void writesFieldsInOrderAndKeepsThemInMdcOnlyDuringTheWrite() {
        Log.setIdentifier(new SimpleIdentifier("corr-1"));
        log.info("saved {0} of {1}", 2, 3);

        // Fields come in the order correlation id, layer, method, message; {0} and {1} become 2
        // and 3, and method is the calling test method.
        assertEquals("correlationId: corr-1 | layer: API | method: writesFieldsInOrderAndKeepsThemInMdcOnlyDuringTheWrite"
                             + " | message: saved 2 of 3", events.get(0).getFormattedMessage());
        assertEquals(Map.of("correlationId", "corr-1", "layer", "API",
                            "method", "writesFieldsInOrderAndKeepsThemInMdcOnlyDuringTheWrite"), mdcDuringWrite.get(0));
        assertTrue(MDC.getCopyOfContextMap() == null || MDC.getCopyOfContextMap().isEmpty());
    }

    @Test
    void errorCarriesTheCauseToTheLineMdcAndEvent() {
        final IllegalStateException cause = new IllegalStateException("disk full");
        log.error(cause, "write failed");

        final ILoggingEvent event = events.get(0);
        assertEquals(Level.ERROR, event.getLevel());
        // The cause's message is added as an error field after the message and sits in the MDC
        // only for the write, while the same exception object travels on the event.
        assertTrue(event.getFormattedMessage().endsWith("| message: write failed | error: disk full"));
        assertEquals("disk full", mdcDuringWrite.get(0).get("error"));
        assertSame(cause, ((ch.qos.logback.classic.spi.ThrowableProxy) event.getThrowableProxy()).getThrowable());
        assertNull(MDC.get("error"));
    }

    @Test
    void refusesAnArgumentCountMismatchAndAnEmptyMessageWithArguments() {
        assertThrows(IllegalArgumentException.class, () -> log.info("{0} and {1}", 1));
        assertThrows(IllegalArgumentException.class, () -> log.warn("", 1));
        // Both calls throw before anything is written, so no event reaches the appender.
        assertTrue(events.isEmpty());
    }
}
