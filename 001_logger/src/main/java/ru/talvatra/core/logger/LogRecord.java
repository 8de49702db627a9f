/*
 * Holds the fields of one log line and renders them as text joined by ' | '. Records are made only
 * through the staged Builder, whose interfaces force the order identifier, layer, method name,
 * message, then an optional remote IP and cause before build. CommonLog builds one record per
 * call, reads the getters to fill the MDC and writes getForLog as the message.
 */
package ru.talvatra.core.logger;

import ru.talvatra.core.logger.entity.Identifiable;

/**
 * Класс для хранения полей лога
 */
public class LogRecord {
    private static final String FIELD_SEPARATOR = LogField.FIELD_SEPARATOR_VALUE.getValue();
    private Identifiable identifier;
    private LogLayer logLayer;
    private String methodName;
    private String message;
    private String remoteIP;
    private Throwable cause;

    private LogRecord() {
    }

    /**
     * Identifier, layer, method and message always appear, even as 'null'; remote IP and cause are
     * added only when set. Example with no identifier, layer CORE, method save and message done:
     * 'null | layer: CORE | method: save | message: done'.
     */
    public String getForLog() {
        StringBuilder forLog = new StringBuilder();
        forLog.append(displayIdentifier()).append(FIELD_SEPARATOR);
        forLog.append(displayLogLayer()).append(FIELD_SEPARATOR);
        forLog.append(displayMethodName()).append(FIELD_SEPARATOR);
        forLog.append(displayMessage());
        if (isSetRemoteIp()) {
            forLog.append(FIELD_SEPARATOR).append(displayRemoteIp());
        }
        if (isSetCause()) {
            forLog.append(FIELD_SEPARATOR).append(displayCause());
        }
        return forLog.toString();
    }

    public boolean isSetCause() {
        return cause != null;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Only the throwable's message, which may itself be null, and not its stack trace; an empty
     * string when there is no cause.
     */
    public String getCauseAsString() {
        if (isSetCause()) {
            return cause.getMessage();
        } else {
            return "";
        }
    }

    private String displayCause() {
        return isSetCause() ? LogField.EXCEPTION.displayValue() + getCauseAsString() : "";
    }

    public Identifiable getIdentifier() {
        return identifier;
    }

    public boolean isIdentifierNotNull() {
        return identifier != null;
    }

    public LogLayer getLogLayer() {
        return logLayer;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMessage() {
        return message;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public String getFieldSeparator() {
        return FIELD_SEPARATOR;
    }

    private String displayIdentifier() {
        if (identifier == null) {
            return null;
        }
        // The identifier renders itself and receives the separator, so its own fields can be
        // joined the same way as the rest of the line.
        return identifier.toLog(FIELD_SEPARATOR);
    }

    private String displayLogLayer() {
        return LogField.LAYER.displayValue() + (logLayer != null ? logLayer.name() : null);
    }

    private String displayMethodName() {
        // An empty method name is shown as null, the same as a missing one.
        return LogField.METHOD.displayValue() + (methodName != null && !methodName.isEmpty() ? methodName : null);
    }

    private String displayMessage() {
        return LogField.MESSAGE.displayValue() + message;
    }

    private String displayRemoteIp() {
        return isSetRemoteIp() ? LogField.REMOTE_IP.displayValue() + remoteIP : null;
    }

    public boolean isSetRemoteIp() {
        return remoteIP != null && !remoteIP.isEmpty();
    }

    /**
     * These setters act on a record after build, so they change what a later getForLog prints.
     */
    public void setRemoteIP(final String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public void setIdentifier(Identifiable identifier) {
        this.identifier = identifier;
    }

    public static ILogLayer identifier(Identifiable identifier) {
        return new Builder(identifier);
    }

    /**
     * The interfaces' return types enforce the step order: after message, remoteIP and cause may
     * be called in any order, or skipped, before build.
     */
    private static class Builder implements ILogLayer, IMethodName, IMessage, IBuild {
        private LogRecord instance;

        private Builder(Identifiable identifier) {
            instance = new LogRecord();
            instance.identifier = identifier;
        }

        @Override
        public IMethodName logLayer(final LogLayer logLayer) {
            instance.logLayer = logLayer;
            return this;
        }

        @Override
        public IMessage methodName(final String methodName) {
            instance.methodName = methodName;
            return this;
        }

        @Override
        public IBuild message(final String message) {
            instance.message = message;
            return this;
        }

        @Override
        public IBuild remoteIP(final String remoteIP) {
            instance.remoteIP = remoteIP;
            return this;
        }

        @Override
        public IBuild cause(final Throwable cause) {
            instance.cause = cause;
            return this;
        }

        @Override
        public LogRecord build() {
            // Returns the builder's single instance rather than a copy, so the builder and the
            // record share state.
            return instance;
        }
    }

    public interface IBuild {
        IBuild remoteIP(final String remoteIP);

        IBuild cause(final Throwable cause);

        LogRecord build();
    }

    public interface IMessage {
        IBuild message(final String message);
    }

    public interface IMethodName {
        IMessage methodName(final String methodName);
    }

    public interface ILogLayer {
        IMethodName logLayer(final LogLayer logLayer);
    }
}
