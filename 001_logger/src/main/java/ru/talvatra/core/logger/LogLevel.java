/*
 * Severities that CommonLog.writeLog maps to the matching SLF4J logger method.
 */
package ru.talvatra.core.logger;

/**
 * Уровни логирования
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
