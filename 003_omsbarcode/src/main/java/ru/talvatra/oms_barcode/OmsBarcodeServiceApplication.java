package ru.talvatra.oms_barcode;

import org.keycloak.adapters.springboot.KeycloakSpringBootConfigResolver;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * Scans all of ru.talvatra, so components outside oms_barcode are registered too.
 */
@SpringBootApplication(scanBasePackages = "ru.talvatra")
public class OmsBarcodeServiceApplication {

    public static void main(final String[] args) {
        SpringApplication.run(OmsBarcodeServiceApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate(final RestTemplateBuilder builder) {
        return builder.build();
    }

    /**
     * Reads the Keycloak adapter's settings from application.properties. Kept out of SecurityConfig
     * to avoid a circular reference.
     */
    @Bean
    public KeycloakSpringBootConfigResolver keycloakConfigResolver() {
        return new KeycloakSpringBootConfigResolver();
    }

}
