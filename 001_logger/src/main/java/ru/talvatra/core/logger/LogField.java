/*
 * Keys under which log fields appear in the MDC and in the record text, plus the ' | ' separator
 * placed between fields.
 */
package ru.talvatra.core.logger;

/**
 * Поля лога
 */
public enum LogField {
    OPERATION_NAME("operation"),
    USER("login"),
    LAYER("layer"),
    METHOD("method"),
    REMOTE_IP("remoteIp"),
    MESSAGE("message"),
    EXCEPTION("error"),
    FIELD_SEPARATOR("FIELD_SEPARATOR"),
    FIELD_SEPARATOR_VALUE(" | ");

    public static String EMPTY_VALUE = null;

    public final static String KEY_VALUE_SEPARATOR = ": ";

    private final String value;

    LogField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Label used in the text line; for example, LAYER gives 'layer: '.
     */
    public String displayValue() {
        return this.value + KEY_VALUE_SEPARATOR;
    }
}
