/*
 * Turns any exception escaping a controller into a JSON body with HTTP 500. The standard Spring
 * MVC exceptions are the exception: the inherited ResponseEntityExceptionHandler methods match
 * them more closely, so they keep their own statuses, such as 400 or 415.
 */
package ru.talvatra.oms_barcode.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ControllerAdvisor
    extends ResponseEntityExceptionHandler {

    /**
     * Shows errors
     *
     * @return data about an error
     */
    @ExceptionHandler(value = Throwable.class)
    public ResponseEntity<Map<String, Object>> handleThrowable(final Throwable ex) {
        // LinkedHashMap keeps insertion order, so the JSON lists error, errorClass and
        // errorMessage in that order.
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", true);
        body.put("errorClass", ex.getClass()
                                 .getName());
        // getMessage may return null, in which case the key holds null.
        body.put("errorMessage", ex.getMessage());

        return new ResponseEntity<>(body, HttpStatus.INTERNAL_SERVER_ERROR);
    }

}
