/*
 * Starts the service with signing enabled and key number 7, posts a person without an end date,
 * and checks the signed part of the payload: byte 65 is the key number, and bytes 66 to 129 must
 * verify with BouncyCastle as a GOST R 34.10-2012 256-bit signature over bytes 0 to 64 under the
 * public key of the test key container.
 */
package ru.talvatra.oms_barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
                properties = {"cryptopro.enabled=true", "cryptopro.key.number=7"})
class SignedBarcodeTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void barcodeCarriesTheKeyNumberAndASignatureThatVerifies() throws Exception {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        final byte[] png = rest.postForObject("/barcode/getAsImage", new HttpEntity<>(
                "{\"enp\":\"7755330826000285\",\"personLastName\":\"Петров\",\"personFirstName\":\"Иван\","
                        + "\"personMiddleName\":\"Ильич\",\"personBirthday\":\"1990-05-20\",\"personGender\":1}", headers), byte[].class);
        final byte[] payload = new Payload(png).bytes;

        assertEquals(7, payload[65]);
        final Properties container = new Properties();
        // The container is a properties file whose public entry is a Base64 X.509 public key; the
        // path resolves against the working directory.
        try (Reader reader = Files.newBufferedReader(Path.of("../stubs/jcp/keys/oms-test.key"))) {
            container.load(reader);
        }
        final BouncyCastleProvider bouncyCastle = new BouncyCastleProvider();
        final PublicKey publicKey = KeyFactory.getInstance("ECGOST3410-2012", bouncyCastle)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(container.getProperty("public"))));
        final Signature verifier = Signature.getInstance("GOST3411-2012-256WITHECGOST3410-2012-256", bouncyCastle);
        verifier.initVerify(publicKey);
        // Only the 65 data bytes are signed; the key number at byte 65 is not covered.
        verifier.update(payload, 0, 65);
        // The signature is the 64 bytes from 66 to the end.
        assertTrue(verifier.verify(Arrays.copyOfRange(payload, 66, 130)));
    }
}
