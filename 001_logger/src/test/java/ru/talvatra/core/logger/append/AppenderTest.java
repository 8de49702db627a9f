/*
 * Drives StdoutAppender and StdoutJsonAppender by attaching them to this class's logback logger
 * and capturing System.out while a CORE layer Log writes. print sets up, runs the logging, then
 * always restores System.out and detaches the appenders, so tests don't leak into each other. The
 * text format is checked for field order and message cleanup, the JSON format for key order, the
 * stack trace and empty messages.
 */
package ru.talvatra.core.logger.append;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.talvatra.core.logger.Log;
import ru.talvatra.core.logger.LoggerFactory;

class AppenderTest {

    private final Logger logger = (Logger) org.slf4j.LoggerFactory.getLogger(AppenderTest.class);
    private final Log log = LoggerFactory.getCoreLogger(AppenderTest.class);

    /**
     * Runs the logging with the appenders attached and returns what they printed.
     */
    @SafeVarargs
    private String print(final Runnable logging, final AppenderBase<ILoggingEvent>... appenders) {
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Not additive, so appenders on the root logger don't also print these events into the
        // captured output.
        logger.setAdditive(false);
        logger.setLevel(Level.DEBUG);
        for (AppenderBase<ILoggingEvent> appender : appenders) {
            appender.start();
            logger.addAppender(appender);
        }
        // Output lands in the buffer only if the appenders look up System.out when they write,
        // which these tests rely on.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            logging.run();
        } finally {
            System.setOut(stdout);
            logger.detachAndStopAllAppenders();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void textAppenderPrintsFieldsInOrderWithTheCleanMessage() {
        final StdoutAppender appender = new StdoutAppender();
        appender.setProjectName("oms");
        // "\r\n\r\n" must come out as a single "\n": carriage returns are dropped and the blank
        // line removed, as the message check below shows.
        final String line = print(() -> log.info("first\r\n\r\nsecond"), appender);

        assertTrue(line.startsWith(" | timestamp: "));
        final int level = line.indexOf(" | appLevel: INFO | ");
        final int layer = line.indexOf(" | layer: CORE");
        // The log call runs inside the lambda, so the method field holds the lambda's synthetic
        // name, which starts with lambda$ and the test name.
        final int method = line.indexOf(" | method: lambda$textAppenderPrintsFieldsInOrderWithTheCleanMessage");
        final int message = line.indexOf(" | message: first\nsecond | projectName: oms");
        // Level must come before layer and method and the message after both; the order of layer
        // and method between themselves is not checked.
        assertTrue(level > 0 && layer > level && method > level && message > layer && message > method, line);
        // No environment was set, so that field is left out entirely.
        assertFalse(line.contains("environment"));
        assertFalse(line.contains("\r"));
    }

    @Test
    void jsonAppenderPrintsFieldsInOrderWithTheStackTrace() throws Exception {
        final StdoutJsonAppender appender = new StdoutJsonAppender();
        appender.setProjectName("oms");
        appender.setEnvironment("test");
        final String json = print(() -> log.error(new IllegalStateException("disk full"), "write failed"), appender);

        // A LinkedHashMap keeps the JSON key order, which the key checks below need.
        final LinkedHashMap<String, String> fields = new ObjectMapper().readValue(json, new TypeReference<>() {
        });
        final List<String> keys = new ArrayList<>(fields.keySet());
        assertEquals(List.of("timestamp", "appLevel"), keys.subList(0, 2));
        assertEquals(List.of("message", "projectName", "environment", "stacktrace"), keys.subList(keys.size() - 4, keys.size()));
        assertEquals("ERROR", fields.get("appLevel"));
        assertEquals("CORE", fields.get("layer"));
        assertEquals("disk full", fields.get("error"));
        assertEquals("write failed", fields.get("message"));
        // The trace starts with a line break, then the exception's own line, then its frames.
        assertTrue(fields.get("stacktrace").startsWith("\njava.lang.IllegalStateException: disk full\n\tat "));
    }

    @Test
    void jsonAppenderKeepsAMessageWithTheSeparatorsCharacterAndEmptiesAnEmptyOne() throws Exception {
        final String[] lines = print(() -> {
            log.info("ПЕТРОВ|ИВАН|ИЛЬИЧ");
            log.info("");
        }, new StdoutJsonAppender()).split("\n");

        final ObjectMapper mapper = new ObjectMapper();
        // The field separator character survives unchanged inside a JSON message.
        assertEquals("ПЕТРОВ|ИВАН|ИЛЬИЧ", mapper.readValue(lines[0], Map.class).get("message"));
        assertNull(mapper.readValue(lines[1], Map.class).get("message"));
    }

    @Test
    void bothAppendersPrintNothingForAnEmptyMessage() {
        // Written straight to logback rather than through Log, and still neither appender prints
        // anything for the empty message.
        assertEquals("", print(() -> logger.info(""), new StdoutAppender(), new StdoutJsonAppender()));
    }
}
