/*
 * Reads the caller's Keycloak access token from the servlet request and returns its preferred
 * username or realm roles.
 */
package ru.talvatra.oms_barcode.service;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.keycloak.KeycloakPrincipal;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.stereotype.Service;

@Service
public class SecurityService {

    /**
     * Assumes Keycloak authentication: a null principal throws NullPointerException, and any other
     * principal type throws ClassCastException.
     */
    private AccessToken getToken(final HttpServletRequest request) {
        final KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) request.getUserPrincipal();
        final KeycloakPrincipal<KeycloakSecurityContext> principal = (KeycloakPrincipal<KeycloakSecurityContext>) token.getPrincipal();
        return principal.getKeycloakSecurityContext().getToken();
    }

    public String getUserName(final HttpServletRequest request) {
        return getToken(request).getPreferredUsername();
    }

    public Set<String> getUserRoles(final HttpServletRequest request) {
        // Fails with NullPointerException if the token has no realm-access section.
        return getToken(request).getRealmAccess().getRoles();
    }

}
