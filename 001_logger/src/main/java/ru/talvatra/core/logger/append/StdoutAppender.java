/*
 * Logback appender that prints each event with a non-empty message to standard output as one line
 * of key and value pairs. AppenderHelper builds the pairs from the event, the MDC, and the
 * configured project name and environment.
 */
package ru.talvatra.core.logger.append;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.Map;

import ru.talvatra.core.logger.LogField;
import ru.talvatra.core.logger.utils.Helper;

public class StdoutAppender extends AppenderBase<ILoggingEvent> {

    private String projectName;
    private String environment;

    @Override
    protected void append(ILoggingEvent event) {
        // Events without a message are dropped entirely, including their MDC fields and stack
        // trace.
        if (event == null || !Helper.isStringNonEmpty(event.getMessage())) {
            return;
        }

        Map<String, String> flatFieldsCollection = AppenderHelper.getFieldsCollection(event, projectName, environment);

        StringBuilder resultBuilder = new StringBuilder();
        flatFieldsCollection.forEach((key, value) -> {
            // Each pair, including the first, is preceded by the field separator, so the line
            // starts with it; a null value prints as the text null.
            resultBuilder.append(LogField.FIELD_SEPARATOR_VALUE.getValue())
                    .append(key).append(LogField.KEY_VALUE_SEPARATOR).append(value);
        });

        System.out.println(resultBuilder.toString());
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

}
