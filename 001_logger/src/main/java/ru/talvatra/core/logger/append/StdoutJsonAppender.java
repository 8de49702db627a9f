/*
 * Logback appender that prints each event with a non-empty message to standard output as one JSON
 * object. The object holds the fields AppenderHelper collects, in their insertion order.
 */
package ru.talvatra.core.logger.append;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.Map;

import ru.talvatra.core.logger.utils.Helper;

/**
 * Записываем в STDOUT сообщение в формате JSON
 */
public class StdoutJsonAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Left out of the output when null or empty.
     */
    private String projectName;
    private String environment;

    @Override
    protected void append(ILoggingEvent event) {
        if (event == null || !Helper.isStringNonEmpty(event.getMessage())) {
            return;
        }

        Map<String, String> fieldsCollection = AppenderHelper.getFieldsCollection(event, projectName, environment);

        String result;

        try {
            result = Helper.toJson(fieldsCollection);
        } catch (Exception ex) {
            // On a serialization failure a small JSON error object is printed instead, so the
            // event still produces one output line.
            result = "{\"error\": \"Ошибка сериализации " + ex.getLocalizedMessage() + "\"}";
        }

        System.out.println(result);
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
