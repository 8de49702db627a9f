/*
 * Exposes three barcode endpoints under /barcode: /get returns JSON, /getAsPdf returns PDF bytes
 * and /getAsImage returns PNG bytes. Each is reachable by GET with an mpi query parameter or by
 * POST with an OmsBarcodeRequest JSON body. Every handler hands its input to OmsBarcodeService and
 * wraps what comes back in a 200 ResponseEntity, so all lookup and rendering happens in the
 * service. Nothing is caught here; exceptions propagate to ControllerAdvisor.
 */
package ru.talvatra.oms_barcode.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import ru.talvatra.core.logger.aop.Loggable;
import ru.talvatra.oms_barcode.dto.OmsBarcodeRequest;
import ru.talvatra.oms_barcode.dto.OmsBarcodeResponse;
import ru.talvatra.oms_barcode.service.OmsBarcodeService;

/**
 * Controller of Oms Barcode Services
 */
@Controller
@RequestMapping(path = "/barcode")
public class OmsBarcodeController {

    /**
     * The only collaborator, set once in the constructor and shared by all six handlers; the
     * controller keeps no per-request state.
     */
    private final OmsBarcodeService omsBarcodeService;

    public OmsBarcodeController(final OmsBarcodeService omsBarcodeService) {
        this.omsBarcodeService = omsBarcodeService;
    }

    /**
     * Make barcode by MPI
     *
     * @param mpi MPI
     * @return barcode with info
     */
    @Operation(
            operationId = "get",
            summary = "Получение штрих-кода для полиса ОМС и персональных данных по MPI",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Сформированный штрих-код (в base64) и персональные данные",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON_VALUE,
                                    schema = @Schema(implementation = OmsBarcodeResponse.class)
                            )
                    )
            }
    )
    @RequestMapping(
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE,
            value = "/get"
    )
    @Loggable("Generate barcode and personal data by MPI")
    public ResponseEntity<OmsBarcodeResponse> get(
            @Parameter(name = "mpi", description = "МПИ", required = true)
            @RequestParam(name = "mpi")
            final String mpi
    )
            throws Exception {
        // GET and POST share the /get path and are told apart only by HTTP method. A request
        // without mpi never reaches this line, because Spring raises
        // MissingServletRequestParameterException and the inherited handler answers 400. An empty
        // value such as ?mpi= does reach it and is passed on as an empty string.
        final OmsBarcodeResponse response = omsBarcodeService.get(mpi);
        // The status is fixed at 200. Returning a ResponseEntity makes Spring serialize the
        // OmsBarcodeResponse to JSON even though this class is a plain @Controller without
        // @ResponseBody.
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Make barcode by person data
     *
     * @param request request with the information about the person
     * @return barcode with info
     */
    @Operation(
            operationId = "get",
            summary = "Получение штрих-кода для полиса ОМС и персональных данных",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Сформированный штрих-код (в base64) и персональные данные",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON_VALUE,
                                    schema = @Schema(implementation = OmsBarcodeResponse.class)
                            )
                    )
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            value = "/get"
    )
    @Loggable("Generate barcode and personal data by personal data")
    public ResponseEntity<OmsBarcodeResponse> get(
            @RequestBody
            final OmsBarcodeRequest request
    )
            throws Exception {
        // consumes limits this variant to application/json bodies; any other Content-Type is
        // rejected with 415 before this method runs. No @Valid is applied, so the bound request is
        // passed to the service as is.
        final OmsBarcodeResponse response = omsBarcodeService.get(request);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Get barcode of oms and person data as PDF by MPI
     *
     * @param mpi MPI
     * @return pdf file
     */
    @Operation(
            operationId = "getAsPdf",
            summary = "Получение штрих-кода для полиса ОМС в формате PDF по MPI",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Сформированный штрих-код в формате PDF",
                            content = @Content(
                                    mediaType = "application/pdf"
                            )
                    )
            }
    )
    @RequestMapping(
            method = RequestMethod.GET,
            produces = "application/pdf",
            value = "/getAsPdf"
    )
    @Loggable("Generate barcode as PDF by MPI")
    public ResponseEntity<byte[]> getAsPdf(
            @Parameter(name = "mpi", description = "МПИ", required = true)
            @RequestParam(name = "mpi")
            final String mpi
    )
            throws Exception {
        // The service's byte array is written unchanged as the body, with Content-Type
        // application/pdf taken from produces. A client whose Accept header excludes
        // application/pdf gets 406 instead of reaching this method.
        final byte[] content = omsBarcodeService.getAsPdf(mpi);
        return new ResponseEntity<>(content, HttpStatus.OK);
    }


    /**
     * Make barcode by person data
     *
     * @param request request with the information about the person
     * @return the pdf of the barcode of oms and person data
     */
    @Operation(
            operationId = "getAsPdf",
            summary = "Получение штрих-кода для полиса ОМС в формате PDF",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Сформированный штрих-код в формате PDF",
                            content = @Content(
                                    mediaType = "application/pdf"
                            )
                    )
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = "application/pdf",
            value = "/getAsPdf"
    )
    @Loggable("Generate barcode as PDF by personal data")
    public ResponseEntity<byte[]> getAsPdf(
            @RequestBody
            final OmsBarcodeRequest request
    ) throws Exception {
        // Same PDF response shape as the GET variant, but the service is handed the whole posted
        // OmsBarcodeRequest rather than an mpi string.
        final byte[] content = omsBarcodeService.getAsPdf(request);
        return new ResponseEntity<>(content, HttpStatus.OK);
    }


    /**
     * Get barcode of oms and person data as image (PNG) by MPI
     *
     * @param mpi MPI
     * @return image (PNG) file
     */
    @Operation(
            operationId = "getAsImage",
            summary = "Получение штрих-кода для полиса ОМС в формате PNG по MPI",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Сформированный штрих-код в формате PNG",
                            content = @Content(
                                    mediaType = "image/png"
                            )
                    )
            }
    )
    @RequestMapping(
            method = RequestMethod.GET,
            produces = "image/png",
            value = "/getAsImage"
    )
    @Loggable("Generate barcode as image by MPI")
    public ResponseEntity<byte[]> getAsImage(
            @Parameter(name = "mpi", description = "МПИ", required = true)
            @RequestParam(name = "mpi")
            final String mpi
    )
            throws Exception {
        // Mirrors getAsPdf for image/png: the bytes from the service are sent as they are, so they
        // must already be PNG-encoded for the declared Content-Type to hold.
        final byte[] content = omsBarcodeService.getAsImage(mpi);
        return new ResponseEntity<>(content, HttpStatus.OK);
    }


    /**
     * Make barcode by person data
     *
     * @param request request with the information about the person
     * @return the barcode of oms and person data as image (PNG)
     */
    @Operation(
            operationId = "getAsImage",
            summary = "Получение штрих-кода для полиса ОМС в формате PNG",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Сформированный штрих-код в формате PNG",
                            content = @Content(
                                    mediaType = "image/png"
                            )
                    )
            }
    )
    @RequestMapping(
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = "image/png",
            value = "/getAsImage"
    )
    @Loggable("Generate barcode as image by personal data")
    public ResponseEntity<byte[]> getAsImage(
            @RequestBody
            final OmsBarcodeRequest request
    ) throws Exception {
        // POST counterpart of the PNG endpoint. Both /getAsImage handlers share a path, so the
        // HTTP method and the consumes constraint decide which one Spring picks.
        final byte[] content = omsBarcodeService.getAsImage(request);
        return new ResponseEntity<>(content, HttpStatus.OK);
    }

}
