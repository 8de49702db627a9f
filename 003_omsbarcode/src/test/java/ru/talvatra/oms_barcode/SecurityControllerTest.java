/*
 * Starts a Keycloak stub for the realm oms with users from a file and points
 * keycloak.auth-server-url at it before the service starts. One test logs in with the password
 * grant at the stub's token endpoint and calls /security/roles with the bearer token; the other
 * calls it with no token.
 */
package ru.talvatra.oms_barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

import ru.talvatra.keycloak.stub.KeycloakStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityControllerTest {

    private static HttpServer keycloak;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void keycloakServer(final DynamicPropertyRegistry registry) throws Exception {
        // Port 0 picks a free port; the server is static so the static property method can start
        // it and all tests share it.
        keycloak = KeycloakStub.start(0, "oms", Path.of("../stubs/keycloak/users.json"));
        registry.add("keycloak.auth-server-url", () -> "http://localhost:" + keycloak.getAddress().getPort());
    }

    @AfterAll
    static void stopKeycloak() {
        keycloak.stop(0);
    }

    @Test
    void rolesComeFromTheCallersToken() {
        // A MultiValueMap of strings is sent as an application/x-www-form-urlencoded form, the
        // shape the token endpoint reads.
        final LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "password");
        form.add("client_id", "oms-barcode");
        form.add("username", "admin");
        form.add("password", "admin-pass");
        final Map<String, Object> token = rest.postForObject(
                "http://localhost:" + keycloak.getAddress().getPort() + "/realms/oms/protocol/openid-connect/token", form, Map.class);
        final HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth((String) token.get("access_token"));

        final ResponseEntity<List> roles = rest.exchange("/security/roles", HttpMethod.GET, new HttpEntity<>(headers), List.class);

        assertEquals(HttpStatus.OK, roles.getStatusCode());
        // Sorted so the check doesn't depend on the order the roles come back in.
        assertEquals(List.of("oms-admin", "oms-operator"), roles.getBody().stream().sorted().toList());
    }

    @Test
    void withoutATokenTheCallEndsInTheErrorBody() {
        // Every request is permitted, so the call without a token still reaches the service and
        // ends in the error body with status 500.
        final ResponseEntity<Map> response = rest.getForEntity("/security/roles", Map.class);

        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
        assertEquals(true, response.getBody().get("error"));
        assertEquals("java.lang.NullPointerException", response.getBody().get("errorClass"));
    }
}
