package ru.talvatra.core.logger;

/**
 * Перечисление для установки слоя, на котором происходит логирование
 */
public enum LogLayer {
    /**
     * The constant name is written as is to the 'layer' MDC key and to the line.
     */
    API,
    CORE,
    COMMON,
    DAL
}
