package ru.talvatra.oms_barcode;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans all of ru.talvatra, so components outside oms_barcode are registered too.
 */
@SpringBootApplication(scanBasePackages = "ru.talvatra")
public class OmsBarcodeServiceApplication {

    public static void main(final String[] args) {
        SpringApplication.run(OmsBarcodeServiceApplication.class, args);
    }

}
