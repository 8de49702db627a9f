/*
 * Builds one structured log line per call and writes it through an SLF4J logger bound to the class
 * given at construction. Each info, debug, warn and error overload fills a LogRecord with an
 * identifier (passed in or taken from the calling thread), the layer, the calling method name, the
 * message and the pending remote IP, then hands it to writeLog. writeLog copies the record's
 * fields into the SLF4J MDC, emits the text from LogRecord.getForLog, and then removes those MDC
 * keys, so the fields belong to that one line only. The remote IP and the internal-error flag are
 * per-instance state that each write resets.
 */
package ru.talvatra.core.logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.MDC;

import ru.talvatra.core.logger.entity.Identifiable;

/**
 * Общий класс для вывода логов
 */
class CommonLog {
    /**
     * One identifier per thread, shared by every CommonLog instance; overloads without an
     * Identifiable argument read it through getIdentifier, so it has to be set on the thread
     * before logging and cleared afterwards, or a reused thread keeps the previous value.
     */
    private static final ThreadLocal<Identifiable> threadIdentifiable = new ThreadLocal<>();

    /**
     * Only the Class constructor sets this and logClassName; the no-argument constructor leaves
     * both null.
     */
    private Logger logger;

    /**
     * Layer written into every record; set through setLogLayer, which Log.setLayer calls.
     */
    private LogLayer logLayer;
    private String logClassName;
    /**
     * Applies to the next write only: writeLog sets it back to null after each line, so
     * setRemoteIp has to be called again before every log call that should carry an IP.
     */
    private String remoteIp;
    /**
     * True only while cleanMDC logs its own failure; it makes that nested writeLog skip MDC setup
     * and cleanup so a failing cleanup cannot recurse, and writeLog clears it at the end.
     */
    private boolean isInternalError = false;

    public CommonLog() {
    }

    public static Identifiable getIdentifier() {
        return threadIdentifiable.get();
    }

    /**
     * Binds the identifier to the calling thread only; other threads using the same logger do not
     * see it.
     */
    public static void setIdentifier(Identifiable identifier) {
        threadIdentifiable.set(identifier);
    }

    public static void clearIdentifier() {
        // After this, overloads without an Identifiable argument build records with no identifier.
        threadIdentifiable.set(null);
    }

    protected void setLogLayer(LogLayer logLayer) {
        this.logLayer = logLayer;
    }

    protected void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public CommonLog(Class classForLog) {
        logger = org.slf4j.LoggerFactory.getLogger(classForLog);
        // Exact name that getMethodName compares against stack frames; a nested class has its own
        // name with $, so frames of the outer class do not match, and the reverse holds too.
        logClassName = classForLog.getName();
    }

    /**
     * Identifier comes from the current thread and the method name from the stack: the method of
     * logClassName nearest the top of the stack, or null when that class is not on it.
     */
    public void info(final String message) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.INFO, logRecord);
    }

    /**
     * makeMessage runs before anything is written, so a mismatch between placeholders and
     * arguments throws IllegalArgumentException out of this call and nothing is logged. A call
     * such as info(text, someIdentifiable, moreText) binds to the non-varargs info(String,
     * Identifiable, String), which takes the first argument as the method name.
     */
    public void info(final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.INFO, logRecord);
    }

    /**
     * The given identifier is used even when it is null; there is no fallback to the thread-bound
     * one.
     */
    public void info(Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.INFO, logRecord);
    }

    public void info(Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.INFO, logRecord);
    }

    /**
     * The caller supplies the method name, so no stack walk is done; a null or empty name shows as
     * 'method: null' in the text and is left out of the MDC.
     */
    public void info(String methodName, Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.INFO, logRecord);
    }

    public void info(String methodName, Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.INFO, logRecord);
    }

    /**
     * Same flow as the info overloads; only the level passed to writeLog differs.
     */
    public void debug(final String message) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.DEBUG, logRecord);
    }

    public void debug(final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.DEBUG, logRecord);
    }

    public void debug(Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.DEBUG, logRecord);
    }

    public void debug(Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.DEBUG, logRecord);
    }

    public void debug(String methodName, Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.DEBUG, logRecord);
    }

    public void debug(String methodName, Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.DEBUG, logRecord);
    }

    /**
     * Same flow as the info overloads, written at WARN.
     */
    public void warn(final String message) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.WARN, logRecord);
    }

    public void warn(final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.WARN, logRecord);
    }

    public void warn(Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.WARN, logRecord);
    }

    public void warn(Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.WARN, logRecord);
    }

    public void warn(String methodName, Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.WARN, logRecord);
    }

    public void warn(String methodName, Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.WARN, logRecord);
    }

    public void error(final String message) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    /**
     * The method name comes from the caller's stack here, unlike the error overloads that also
     * take an Identifiable, which search the cause's stack; the cause's message goes into the text
     * and the throwable itself goes to SLF4J.
     */
    public void error(final Throwable cause, final String message) {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .cause(cause)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    /**
     * The declared IllegalArgumentException comes from makeMessage and is thrown before the record
     * is built.
     */
    public void error(final Throwable cause, final String message, final Object... args)
            throws IllegalArgumentException {
        final LogRecord logRecord = LogRecord.identifier(getIdentifier())
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .cause(cause)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    public void error(Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    public void error(Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName())
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    /**
     * The method name is searched in the cause's stack trace, where the throwable was filled in,
     * so it can differ from the method doing the logging; cause must not be null, because
     * getMethodName(cause) reads its stack trace first.
     */
    public void error(Identifiable identifier, final Throwable cause, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName(cause))
                .message(message)
                .cause(cause)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    public void error(Identifiable identifier, final Throwable cause, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(getMethodName(cause))
                .message(makeMessage(message, args))
                .cause(cause)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    /**
     * No cause argument here, so writeLog uses the one-argument SLF4J error call.
     */
    public void error(String methodName, Identifiable identifier, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(message)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    public void error(String methodName, Identifiable identifier, final String message, final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(makeMessage(message, args))
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    public void error(String methodName, Identifiable identifier, final Throwable cause, final String message) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(message)
                .cause(cause)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    public void error(String methodName, Identifiable identifier, final Throwable cause, final String message,
                      final Object... args) {
        final LogRecord logRecord = LogRecord.identifier(identifier)
                .logLayer(logLayer)
                .methodName(methodName)
                .message(makeMessage(message, args))
                .cause(cause)
                .remoteIP(remoteIp)
                .build();
        writeLog(LogLevel.ERROR, logRecord);
    }

    /**
     * Lets callers skip building arguments when debug output is off.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * The MDC is filled before the SLF4J call so an appender pattern can read the fields for this
     * line, and it is cleaned afterwards so the fields do not stay on the thread for later lines.
     */
    private void writeLog(LogLevel level, LogRecord record) {
        if (!isInternalError) {
            setMDC(record);
        }
        switch (level) {
            case TRACE:
                logger.trace(record.getForLog());
                break;
            case DEBUG:
                logger.debug(record.getForLog());
                break;
            case WARN:
                logger.warn(record.getForLog());
                break;
            case ERROR:
                // Only with a cause is the two-argument error call used, which lets SLF4J print
                // the throwable's stack trace with the line.
                if (record.isSetCause()) {
                    logger.error(record.getForLog(), record.getCause());
                } else {
                    logger.error(record.getForLog());
                }
                break;
            case INFO:
            // INFO and any other level go to logger.info.
            default:
                logger.info(record.getForLog());
        }
        // Cleared after every write, so one setRemoteIp call tags just one line.
        setRemoteIp(null);
        if (!isInternalError) {
            cleanMDC(record);
        }
        // Reset here so the flag set by cleanMDC lasts for exactly one nested write; the outer
        // writeLog also reaches this line after cleanMDC returns.
        isInternalError = false;
    }

    /**
     * Each field is put only when canPutToMDC accepts it, so null or empty values add no MDC key;
     * the identifier fills its own fields.
     */
    private void setMDC(LogRecord record) {
        if (record.isIdentifierNotNull()) {
            record.getIdentifier().fillMDCFields();
        }
        if (canPutToMDC(record.getLogLayer())) {
            MDC.put(LogField.LAYER.getValue(), record.getLogLayer().name());
        }
        if (canPutToMDC(record.getMethodName())) {
            MDC.put(LogField.METHOD.getValue(), record.getMethodName());
        }
        if (canPutToMDC(record.getRemoteIP())) {
            MDC.put(LogField.REMOTE_IP.getValue(), record.getRemoteIP());
        }
        // The MDC gets only the cause's message under the error key; the stack trace goes to SLF4J
        // in writeLog.
        if (canPutToMDC(record.getCause())) {
            MDC.put(LogField.EXCEPTION.getValue(), record.getCauseAsString());
        }
    }

    /**
     * All four fixed keys are removed whether or not setMDC put them.
     */
    private void cleanMDC(LogRecord record) {
        try {
            if (record.isIdentifierNotNull()) {
                record.getIdentifier().cleanMDC();
            }
            MDC.remove(LogField.LAYER.getValue());
            MDC.remove(LogField.METHOD.getValue());
            MDC.remove(LogField.REMOTE_IP.getValue());
            MDC.remove(LogField.EXCEPTION.getValue());
        } catch (IllegalArgumentException e) {
            // Set before logging the failure so the nested writeLog skips setMDC and cleanMDC and
            // cannot fail again in a loop.
            isInternalError = true;
            error(e, "Clean MDC");
        }
    }

    /**
     * Walks the current thread's stack from the top. The first frames are Thread.getStackTrace and
     * this class's own methods, which do not match logClassName, so the first match is the logged
     * class's method that called into the logger. Example: a logger for OrderService used inside
     * OrderService.save gives 'save'.
     */
    private String getMethodName() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement traceElement : traceElements) {
            if (logClassName.equals(traceElement.getClassName())) {
                return traceElement.getMethodName();
            }
        }
        // Null when the call comes from another class, including a nested or anonymous class of
        // the logged one; the text then shows 'method: null' and the MDC gets no method key.
        return null;
    }

    /**
     * Same match as above, but over the throwable's recorded stack; null when the throwable never
     * passed through the logged class.
     */
    private String getMethodName(final Throwable cause) {
        for (StackTraceElement traceElement : cause.getStackTrace()) {
            if (logClassName.equals(traceElement.getClassName())) {
                return traceElement.getMethodName();
            }
        }
        return null;
    }

    /**
     * Null is rejected, a String is accepted only when non-empty, and any other object, such as a
     * LogLayer or a Throwable, is accepted.
     */
    private boolean canPutToMDC(final Object value) {
        if (value != null) {
            if (value instanceof String) {
                return !((String) value).isEmpty();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    protected String makeMessage(String message, final Object... args) throws IllegalArgumentException {
        // Without arguments the message is returned unchanged, even when it is null or empty.
        if (args == null || args.length == 0) return message;
        if (message == null || message.length() == 0) {
            throw new IllegalArgumentException("Message can not be NULL or empty!");
        }
        // Matches a brace, exactly one digit and a closing brace, so only indices 0 to 9 are
        // placeholders; '{10}' stays as plain text.
        String insertPointTemplate = "\\{\\d}";
        // Each match is three characters long, so the length lost by removing all matches, divided
        // by 3, counts them. Example: 'User {0} got {1}' has 16 characters and 10 after removal,
        // so 6 / 3 = 2 points.
        int insertPointCount = (message.length() - message.replaceAll(insertPointTemplate, "").length()) / 3;
        // Repeats count separately: 'x {0} y {0}' with one argument has 2 points against 1
        // argument and throws.
        if (insertPointCount > 0 && insertPointCount != args.length) {
            throw new IllegalArgumentException(String.format(
                    "The number of arguments to insert into the message does not match the number of insertion " +
                            "points! Insert points: %d; Arguments: %d", insertPointCount, args.length));
        }
        // Arguments are ignored when the message has no placeholders.
        if (insertPointCount == 0) {
            return message;
        }
        // Each {i} is replaced by args[i] wherever it occurs, in one pass, so argument text is not
        // searched again. quoteReplacement keeps any $ and \ in argument text literal, a null
        // argument becomes the text 'null', and a {i} with no args[i] stays as it is.
        return Pattern.compile(insertPointTemplate.replace("\\d", "(\\d)")).matcher(message).replaceAll(point -> {
            // Example: '{0} {5}' with two arguments passes the count check (2 = 2), and {5} stays
            // literal because 5 is not below args.length.
            final int i = Integer.parseInt(point.group(1));
            return Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : point.group());
        });
    }
}
