/*
 * Correlation identifier for a logged task that renders itself as a key-value string. It places
 * the id in the SLF4J MDC under correlationId so appenders include it, until cleanMDC removes it.
 */
package ru.talvatra.core.logger.entity;

import java.util.UUID;

import org.slf4j.MDC;

import ru.talvatra.core.logger.LogField;
import ru.talvatra.core.logger.utils.Helper;

/**
 * Простая реализация идентификатора заголовка логгируемой задачи
 */
public class SimpleIdentifier implements Identifiable {

    private final String CORRELATION_ID_FIELD = "correlationId";

    private String correlationId;

    public SimpleIdentifier() {
        this.correlationId = UUID.randomUUID().toString();
    }

    public SimpleIdentifier(String correlationId) {
        // A null id is replaced by a random UUID; an empty string is kept and then skipped by
        // fillMDCFields.
        this.correlationId = correlationId == null ? UUID.randomUUID().toString() : correlationId;
    }

    @Override
    public String toLog(String partSeparator) {
        return String.format("%s%s%s", CORRELATION_ID_FIELD, LogField.KEY_VALUE_SEPARATOR, this.correlationId);
    }

    @Override
    public void fillMDCFields() {
        if (Helper.isStringNonEmpty(this.correlationId))
            MDC.put(CORRELATION_ID_FIELD, this.correlationId);
    }

    @Override
    public void cleanMDC() {
        if (MDC.get(CORRELATION_ID_FIELD) != null) MDC.remove(CORRELATION_ID_FIELD);
    }

}
