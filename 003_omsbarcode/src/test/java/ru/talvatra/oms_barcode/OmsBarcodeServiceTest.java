/*
 * Runs the whole service on a random port against an MPI stub server read from a persons file,
 * whose address reaches the service as mpi_service.url before the context starts. Tests either
 * post a person as JSON or ask by mpi id, then read the barcode back through Payload and check
 * each field at its byte offset; others check the PDF text, the error bodies, the OpenAPI
 * summaries and the lines the logging aspect writes. The stub is shared by all tests and stopped
 * once they are done.
 */
package ru.talvatra.oms_barcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import ru.talvatra.mpi.stub.MpiStub;
import ru.talvatra.oms_barcode.controller.OmsBarcodeController;
import ru.talvatra.oms_barcode.dto.OmsBarcodeResponse;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OmsBarcodeServiceTest {

    /**
     * Static, because the property source method that starts it is static and runs before the
     * Spring context exists.
     */
    private static HttpServer mpi;

    private static final String PERSON = "{\"enp\":\"7755330826000285\",\"personLastName\":\"Петров\","
            + "\"personFirstName\":\"Иван\",\"personMiddleName\":\"Ильич\",\"personBirthday\":\"1990-05-20\","
            + "\"personGender\":1,\"omsEndDate\":\"2030-01-01\",\"smoName\":\"СМО Здоровье\",\"region\":\"Москва\"}";

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void mpiService(final DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server address; the relative
        // path resolves against the working directory, so the tests must run from the module
        // folder.
        mpi = MpiStub.start(0, Path.of("../stubs/mpi/persons.json"));
        registry.add("mpi_service.url", () -> "http://localhost:" + mpi.getAddress().getPort() + "/mpi");
    }

    @AfterAll
    static void stopMpi() {
        mpi.stop(0);
    }

    private <T> ResponseEntity<T> post(final String path, final String person, final Class<T> type) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body goes out as the raw JSON string; only the content type header is added.
        return rest.postForEntity(path, new HttpEntity<>(person, headers), type);
    }

    @Test
    void postedPersonGetsTheBarcodeWithItsData() throws Exception {
        final ResponseEntity<OmsBarcodeResponse> response = post("/barcode/get", PERSON, OmsBarcodeResponse.class);

        assertEquals(HttpStatus.OK, response.getStatusCode());
        final OmsBarcodeResponse body = response.getBody();
        assertEquals("Петров", body.getPersonLastName());
        assertEquals("СМО Здоровье", body.getSmoName());
        // The barcode field holds a Base64 PNG, which Payload decodes back into the picture's
        // bytes.
        final Payload payload = new Payload(Base64.getDecoder().decode(body.getBarcode()));
        // The data fills bytes 0 to 64: type, an 8-byte ENP, a 51-byte name, gender and two 2-byte
        // dates, 1+8+51+1+2+2 = 65.
        assertEquals(130, payload.bytes.length);
        assertEquals(1, payload.type());
        assertEquals(7755330826000285L, payload.enp());
        // Name parts are upper-cased and joined with | in last, first, middle order.
        assertEquals("ПЕТРОВ|ИВАН|ИЛЬИЧ", payload.name());
        assertEquals(1, payload.gender());
        assertEquals(Payload.days(LocalDate.of(1990, 5, 20)), payload.birthday());
        assertEquals(Payload.days(LocalDate.of(2030, 1, 1)), payload.endDate());
        // Signing is not enabled in this test, so the 65 bytes after the data stay zero;
        // SignedBarcodeTest covers the signed form.
        assertArrayEquals(new byte[65], Arrays.copyOfRange(payload.bytes, 65, 130));
    }

    @Test
    void mpiPersonGetsTheBarcodeWithTheWholeName() throws Exception {
        final OmsBarcodeResponse body = rest.getForObject("/barcode/get?mpi=1000002", OmsBarcodeResponse.class);

        assertEquals("Константинопольский", body.getPersonLastName());
        final Payload payload = new Payload(Base64.getDecoder().decode(body.getBarcode()));
        assertEquals(5098910880000412L, payload.enp());
        // The three parts and two separators take 19+10+8+2 = 39 characters, well inside the 68
        // six-bit codes the 51 bytes hold.
        assertEquals("КОНСТАНТИНОПОЛЬСКИЙ|АЛЕКСАНДРА|ИВАНОВНА", payload.name());
        assertEquals(2, payload.gender());
        assertEquals(Payload.days(LocalDate.of(1992, 11, 2)), payload.birthday());
        // no end date: birthday plus 200 years, past the 16 bits, so their last day
        assertEquals((short) 0xFFFF, payload.endDate());
    }

    @Test
    void imageEndpointsAnswerThePng() throws Exception {
        // Both image endpoints answer raw PNG bytes, not Base64, so Payload takes the body as it
        // is.
        final ResponseEntity<byte[]> byMpi = rest.getForEntity("/barcode/getAsImage?mpi=1000001", byte[].class);
        final ResponseEntity<byte[]> byData = post("/barcode/getAsImage", PERSON, byte[].class);

        assertEquals(MediaType.IMAGE_PNG, byMpi.getHeaders().getContentType());
        assertEquals("ИВАНОВ|ПЁТР|СЕРГЕЕВИЧ", new Payload(byMpi.getBody()).name());
        assertEquals(MediaType.IMAGE_PNG, byData.getHeaders().getContentType());
        assertEquals("ПЕТРОВ|ИВАН|ИЛЬИЧ", new Payload(byData.getBody()).name());
    }

    /**
     * Checks the content type and the %PDF header bytes before PDFBox pulls the text out of the
     * document.
     */
    private static String pdfText(final ResponseEntity<byte[]> response) throws Exception {
        assertEquals(MediaType.APPLICATION_PDF, response.getHeaders().getContentType());
        assertEquals("%PDF", new String(response.getBody(), 0, 4, StandardCharsets.US_ASCII));
        try (PDDocument document = PDDocument.load(response.getBody())) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void pdfEndpointsAnswerThePolicy() throws Exception {
        final String byMpi = pdfText(rest.getForEntity("/barcode/getAsPdf?mpi=1000002", byte[].class));
        final String byData = pdfText(post("/barcode/getAsPdf", PERSON, byte[].class));

        // This mpi person has no end date, and the policy shows a word for an open-ended term in
        // its place; dates print as dd.MM.yyyy, so 1992-11-02 becomes 02.11.1992.
        for (String text : List.of("Константинопольский Александра Ивановна", "02.11.1992", "Женский", "Бессрочно")) {
            assertTrue(byMpi.contains(text), text + " in " + byMpi);
        }
        for (String text : List.of("Петров Иван Ильич", "20.05.1990", "Мужской", "01.01.2030", "СМО Здоровье")) {
            assertTrue(byData.contains(text), text + " in " + byData);
        }
    }

    @Test
    void personWithoutAMiddleNameGetsTheBarcodeAndThePolicy() throws Exception {
        // Dropping the middle name key leaves an empty third part: the name still ends with a
        // separator, and the PDF must not print the word null.
        final String person = PERSON.replace("\"personMiddleName\":\"Ильич\",", "");

        assertEquals("ПЕТРОВ|ИВАН|", new Payload(post("/barcode/getAsImage", person, byte[].class).getBody()).name());
        final String text = pdfText(post("/barcode/getAsPdf", person, byte[].class));
        assertTrue(text.contains("Петров Иван"), text);
        assertFalse(text.contains("null"), text);
    }

    @Test
    void unknownMpiIsAnErrorBodyAndMissingMpiABadRequest() {
        final ResponseEntity<Map> unknown = rest.getForEntity("/barcode/get?mpi=404", Map.class);
        // An mpi the stub doesn't know ends in status 500 with the error map, while leaving mpi
        // out is rejected earlier with 400.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, unknown.getStatusCode());
        assertEquals(Map.of("error", true, "errorClass", "java.lang.RuntimeException",
                            "errorMessage", "Could not find a person by mpi = 404"), unknown.getBody());

        assertEquals(HttpStatus.BAD_REQUEST, rest.getForEntity("/barcode/getAsImage", String.class).getStatusCode());
    }

    @Test
    void apiDocsListTheOperationsWithTheirSummaries() {
        // paths maps each path to its HTTP methods and each method to its operation object.
        final Map<String, Map<String, Map<String, Object>>> paths =
                (Map<String, Map<String, Map<String, Object>>>) rest.getForObject("/v3/api-docs", Map.class).get("paths");

        assertEquals("Получение штрих-кода для полиса ОМС в формате PNG по MPI",
                     paths.get("/barcode/getAsImage").get("get").get("summary"));
        assertEquals("Получение ролей текущего пользователя", paths.get("/security/roles").get("get").get("summary"));
        // Counts operations, not paths: a path with both GET and POST counts twice, 7 in all.
        assertEquals(7, paths.values().stream().mapToInt(Map::size).sum());
    }

    @Test
    void loggableCallsAreLoggedThroughTheAspect() {
        final Logger logger = (Logger) LoggerFactory.getLogger(OmsBarcodeController.class);
        final ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        logger.addAppender(events);
        // DEBUG keeps the aspect's started and finished lines; setLevel(null) in the finally block
        // makes the logger inherit its level again.
        logger.setLevel(Level.DEBUG);
        try {
            rest.getForEntity("/barcode/get?mpi=1000001", String.class);
            rest.getForEntity("/barcode/get?mpi=404", String.class);
        } finally {
            logger.detachAppender(events);
            logger.setLevel(null);
        }

        // Durations vary between runs, so any number before " ms" becomes N; the two calls give
        // four lines, started and finished for 1000001, started and error for 404, and the third
        // line is not checked.
        final List<String> lines = events.list.stream()
                                              .map(e -> e.getLevel() + " " + e.getFormattedMessage().replaceAll("\\d+ ms", "N ms"))
                                              .collect(Collectors.toList());
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(0).matches("DEBUG .*layer: API .*message: Generate barcode and personal data by MPI started"), lines.get(0));
        assertTrue(lines.get(1).endsWith("message: Generate barcode and personal data by MPI finished, duration N ms"), lines.get(1));
        assertTrue(lines.get(3).matches("ERROR .*message: Generate barcode and personal data by MPI error"
                                                + " \\| error: Could not find a person by mpi = 404"), lines.get(3));
    }
}
