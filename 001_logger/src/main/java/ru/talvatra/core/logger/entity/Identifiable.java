package ru.talvatra.core.logger.entity;

/**
 * Универсальный идентификатор заголовка логгируемой задачи
 */
public interface Identifiable {

    /**
     * Метод для получения соответствующей ключ=значение строки для лога
     *
     * @return строка для записи в лог
     */
    String toLog(String partSeparator);

    /**
     * Метод для заполнения полей MDC с идентификаторами
     */
    void fillMDCFields();

    /**
     * Метод для очистки полей из MDC
     */
    void cleanMDC();
}
