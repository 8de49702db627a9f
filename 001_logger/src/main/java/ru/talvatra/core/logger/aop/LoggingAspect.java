/*
 * Wraps methods annotated with Loggable in a Spring aspect. It picks a label, logs start and
 * finish with elapsed milliseconds at debug level, then logs and rethrows any throwable the method
 * raises.
 */
package ru.talvatra.core.logger.aop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

import ru.talvatra.core.logger.Log;
import ru.talvatra.core.logger.LoggerFactory;

@Aspect
@Component
public class LoggingAspect {

    @Pointcut("@annotation(ru.talvatra.core.logger.aop.Loggable)")
    public void loggablePointcut() {
    }

    @Around("loggablePointcut()")
    public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Log log = LoggerFactory.getApiLogger(signature.getDeclaringType());

        String loggingInfo;

        try {
            // The label comes from the annotation value, falling back to the method name when
            // empty; a failure here only turns the label into Untitled and does not stop the call.
            loggingInfo = signature.getMethod().getAnnotation(Loggable.class).value();
            if (loggingInfo.isEmpty()) {
                loggingInfo = signature.getName();
            }

        } catch (Throwable e) {
            log.error(e, "Error while getting logging info");
            loggingInfo = "Untitled";
        }

        if (log.isDebugEnabled()) {
            log.debug(loggingInfo + " started");
        }

        try {

            long millis = System.currentTimeMillis();
            Object result = joinPoint.proceed();

            if (log.isDebugEnabled()) {
                // Elapsed time is computed only when debug is on; e.g. start 1000 and end 1250
                // give 250 ms.
                millis = System.currentTimeMillis() - millis;
                log.debug(loggingInfo + " finished, duration " + millis + " ms");
            }
            return result;

        } catch (Throwable e) {
            log.error(e, loggingInfo + " error");
            // Rethrown unchanged so callers still receive the original throwable after it has been
            // logged.
            throw e;
        }
    }
}
