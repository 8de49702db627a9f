/*
 * Runtime-visible marker on methods that LoggingAspect wraps with start, finish and error logs.
 */
package ru.talvatra.core.logger.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация мечения методов для журналирования
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Loggable {
    /**
     * Left empty by default, in which case the aspect logs the method name instead.
     */
    String value() default "";
}
