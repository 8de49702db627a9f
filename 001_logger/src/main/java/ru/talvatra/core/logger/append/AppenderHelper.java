package ru.talvatra.core.logger.append;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.talvatra.core.logger.LogField;
import ru.talvatra.core.logger.utils.Helper;

public class AppenderHelper {

    /**
     * Builds the ordered field map for one event: timestamp, level, MDC entries, message, optional
     * project and environment, then stack trace. LinkedHashMap keeps this order in the output.
     */
    static Map<String, String> getFieldsCollection(ILoggingEvent event, String projectName, String environment) {
        // Контейнер для составления данных для записи в журнал
        Map<String, String> fieldCollection = new LinkedHashMap<>();
        // автоматически добавляем дату-время
        fieldCollection.put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        // The timestamp is the time of formatting, not the event's own time.
        fieldCollection.put("appLevel", event.getLevel().levelStr);

        // добавляем mdc-данные
        Map<String, String> mdc = event.getMDCPropertyMap();
        String fieldSeparator = LogField.FIELD_SEPARATOR_VALUE.getValue();
        // MDC keys named timestamp or appLevel overwrite those values but keep their earlier
        // position. An MDC key named message is replaced by the cleaned message.
        for (Map.Entry<String, String> pair : mdc.entrySet()) {
            fieldCollection.put(pair.getKey(), pair.getValue());
        }
        // из message извлекаем реальное сообщение
        fieldCollection.put("message", getCleanMessage(event.getMessage(), fieldSeparator));

        // параметры приложения
        if (Helper.isStringNonEmpty(projectName)) {
            fieldCollection.put("projectName", projectName);
        }
        if (Helper.isStringNonEmpty(environment)) {
            fieldCollection.put("environment", environment);
        }
        // стек исключения, если есть
        if (event.getThrowableProxy() != null) {
            fieldCollection.put("stacktrace", CoreConstants.LINE_SEPARATOR + ThrowableProxyUtil.asString(event.getThrowableProxy()));
        }

        // сводим последовательности переносов строк к одному \n
        Map<String, String> flatFieldsCollection = new LinkedHashMap<>();
        // Runs of CR and LF collapse to one \n, so "a\r\n\r\nb" becomes "a\nb". Empty values
        // become null.
        fieldCollection.forEach((k, v) -> {
            flatFieldsCollection.put(k,
                    Helper.isStringNonEmpty(v) ? v.replaceAll("[\r\n]+","\n") : null);
        });

        return flatFieldsCollection;
    }

    /**
     * Метод для вытягивания реального сообщения из коллекции
     *
     * @param eventMessage  - исходное сообщение
     * @param fieldSeparator-сепаратор всей коллекции полей
     * @return реальное сообщение
     */
    private static String getCleanMessage(String eventMessage, String fieldSeparator) {
        if (fieldSeparator != null) {
            // The whole separator splits the message, so a message may hold its characters alone.
            // The first part starting with the message label is returned, minus the label.
            for (String part : eventMessage.split(Pattern.quote(fieldSeparator))) {
                final String field = part.stripLeading();
                if (field.startsWith(LogField.MESSAGE.displayValue())) {
                    return field.substring(LogField.MESSAGE.displayValue().length()).trim();
                }
            }
            return eventMessage;
        } else {
            return eventMessage;
        }
    }

}
