/*
 * Puts Keycloak in front of the service: the Keycloak provider is registered on the global
 * authentication manager, authentication leaves sessions alone, and the adapter's own filter setup
 * runs before CSRF is turned off.
 */
package ru.talvatra.oms_barcode.config;

import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * A bearer token becomes a KeycloakAuthenticationToken. No access rule is set: requests without a
 * token pass too.
 */
@KeycloakConfiguration
public class SecurityConfig extends KeycloakWebSecurityConfigurerAdapter {

    @Autowired
    public void configureGlobal(final AuthenticationManagerBuilder auth) {
        auth.authenticationProvider(keycloakAuthenticationProvider());
    }

    @Bean
    @Override
    protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
        // NullAuthenticatedSessionStrategy does nothing on a successful authentication, so no
        // session is created or changed for a bearer-token call.
        return new NullAuthenticatedSessionStrategy();
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        // The adapter's setup must run first, since the lines after only adjust it; with CSRF off,
        // JSON posts pass without a CSRF token.
        super.configure(http);
        http.csrf().disable()
            .authorizeRequests().anyRequest().permitAll();
    }
}
