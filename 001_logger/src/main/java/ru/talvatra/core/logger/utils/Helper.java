package ru.talvatra.core.logger.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Вспомогательный класс с вспомогательными методами
 */
public class Helper {

    /**
     * A single shared mapper is used by all callers and is never reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Метод для проверки на что строка не пустая
     *
     * @param value проверяемая строка
     * @return результат проверки - false - строка пустая или null
     */
    public static boolean isStringNonEmpty(String value) {
        // Whitespace-only strings count as non-empty.
        return value != null && value.length() > 0;
    }

    /**
     * Метод экспорта поля в формате JSON
     *
     * @param value исходное поле- объект
     * @return строковое представление поля
     */
    public static String toJson(Object value) throws JsonProcessingException {
        return objectMapper.writeValueAsString(value);
    }

}
