/*
 * Serves GET /security/roles and returns the current caller's roles as a JSON array of strings.
 * The handler receives the raw HttpServletRequest from Spring, passes it to SecurityService and
 * wraps the Set it gets back in a 200 response.
 */
package ru.talvatra.oms_barcode.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import ru.talvatra.core.logger.aop.Loggable;
import ru.talvatra.oms_barcode.service.SecurityService;

/**
 * Контроллер безопасности
 */
@Controller
@RequestMapping(path = "/security")
public class SecurityController {

    /**
     * Injected once through the constructor; the controller has no other state.
     */
    private final SecurityService securityService;

    public SecurityController(final SecurityService securityService) {
        this.securityService = securityService;
    }

    /**
     * Получение ролей пользователя
     *
     * @param request запрос
     * @return роли пользователя
     */
    @Operation(
            operationId = "getUserRoles",
            summary = "Получение ролей текущего пользователя",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Перечень ролей пользователя",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON_VALUE,
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = String.class)
                                    )
                            )
                    )
            }
    )
    @RequestMapping(method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE,
            value = "/roles"
    )
    @Loggable("Get user roles")
    public ResponseEntity<Set<String>> getUserRoles(final HttpServletRequest request) {
        // Spring resolves HttpServletRequest as a handler argument without any annotation. Passing
        // the whole request leaves it to SecurityService to decide which parts of it to read.
        final Set<String> roles = this.securityService.getUserRoles(request);
        // A Set serializes to a JSON array whose element order is the Set's iteration order, so
        // clients should not rely on any ordering.
        return new ResponseEntity<>(roles, HttpStatus.OK);
    }

}
