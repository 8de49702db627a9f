/*
 * Stand-in for the Keycloak sign-in server, which can't be had here. A small HTTP server on
 * localhost for one realm: POST /realms/{realm}/protocol/openid-connect/token takes the password
 * grant and answers an RS256 access token with the user's realm roles; GET
 * /realms/{realm}/protocol/openid-connect/certs answers the JWKS of the signing key, a key pair made
 * at start; GET /realms/{realm}/.well-known/openid-configuration names those endpoints for the
 * adapter. Users, passwords and roles come from a JSON data file (stubs/keycloak/users.json).
 * Settings: -Dkeycloak.port (8180), -Dkeycloak.realm (oms), -Dkeycloak.users (stubs/keycloak/users.json).
 */
package ru.talvatra.keycloak.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKBuilder;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;

public class KeycloakStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final int TOKEN_LIFESPAN = 300;

    /**
     * One entry of the users file.
     */
    public static class User {
        public String username;
        public String password;
        public Set<String> roles;
    }

    private final String issuer;
    private final Map<String, User> users = new HashMap<>();
    private final KeyPair keyPair;
    private final String kid = UUID.randomUUID().toString();

    private KeycloakStub(final String issuer, final User[] users) throws NoSuchAlgorithmException {
        this.issuer = issuer;
        for (User user : users) {
            this.users.put(user.username, user);
        }
        // A new key pair is made on each start and kept only in memory, so tokens from an earlier
        // run fail against the new JWKS, unlike Keycloak, which keeps its realm keys.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
    }

    /**
     * Starts the server on localhost; port 0 takes a free one.
     */
    public static HttpServer start(final int port, final String realm, final Path usersFile)
            throws IOException, NoSuchAlgorithmException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String realmPath = "/realms/" + realm;
        final KeycloakStub stub = new KeycloakStub("http://localhost:" + server.getAddress().getPort() + realmPath,
                                                   MAPPER.readValue(Files.readAllBytes(usersFile), User[].class));
        server.createContext(realmPath + "/.well-known/openid-configuration", stub::configuration);
        server.createContext(realmPath + "/protocol/openid-connect/token", stub::token);
        server.createContext(realmPath + "/protocol/openid-connect/certs", stub::certs);
        server.start();
        return server;
    }

    private void configuration(final HttpExchange exchange) throws IOException {
        final String endpoints = issuer + "/protocol/openid-connect";
        // The authorization and logout endpoints named here have no context on this server, so
        // requests to them get a 404, whereas Keycloak serves both.
        send(exchange, 200, Map.of("issuer", issuer,
                                   "authorization_endpoint", endpoints + "/auth",
                                   "token_endpoint", endpoints + "/token",
                                   "end_session_endpoint", endpoints + "/logout",
                                   "jwks_uri", endpoints + "/certs"));
    }

    private void token(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                     kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // Only the password grant is taken, and client_id is never checked against any client or
        // secret, unlike Keycloak, which checks the client.
        if (!"POST".equals(exchange.getRequestMethod()) || !"password".equals(form.get("grant_type"))) {
            send(exchange, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        final User user = users.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            send(exchange, 401, Map.of("error", "invalid_grant", "error_description", "Invalid user credentials"));
            return;
        }
        final long now = System.currentTimeMillis() / 1000;
        final AccessToken token = new AccessToken();
        token.id(UUID.randomUUID().toString());
        token.issuer(issuer);
        // The subject is a name-based UUID of the username, so it is the same after every restart;
        // Keycloak uses the stored user id instead.
        token.subject(UUID.nameUUIDFromBytes(user.username.getBytes(StandardCharsets.UTF_8)).toString());
        token.type("Bearer");
        token.issuedFor(form.get("client_id"));
        token.iat(now);
        token.exp(now + TOKEN_LIFESPAN);
        token.setPreferredUsername(user.username);
        token.setRealmAccess(new AccessToken.Access().roles(user.roles));
        final String jwt = new JWSBuilder().kid(kid).type("JWT").jsonContent(token).rsa256(keyPair.getPrivate());
        // No refresh_token is returned, unlike Keycloak's password grant.
        send(exchange, 200, Map.of("access_token", jwt, "token_type", "Bearer", "expires_in", TOKEN_LIFESPAN));
    }

    private void certs(final HttpExchange exchange) throws IOException {
        final JSONWebKeySet keys = new JSONWebKeySet();
        keys.setKeys(new JWK[]{JWKBuilder.create().kid(kid).algorithm("RS256").rsa(keyPair.getPublic())});
        send(exchange, 200, keys);
    }

    private static void send(final HttpExchange exchange, final int status, final Object value) throws IOException {
        final byte[] body = MAPPER.writeValueAsBytes(value);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer server = start(Integer.getInteger("keycloak.port", 8180), System.getProperty("keycloak.realm", "oms"),
                                        Path.of(System.getProperty("keycloak.users", "stubs/keycloak/users.json")));
        System.out.println("Keycloak stand-in listens on http://localhost:" + server.getAddress().getPort());
    }
}
