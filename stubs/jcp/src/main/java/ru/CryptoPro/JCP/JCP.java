/*
 * Stand-in for CryptoPro JCP, which no registry serves: the JCA provider "JCP" with only what the
 * service calls, the HDImageStore key store and the GOST R 34.10-2012 (256 bits) signature, handed
 * on to BouncyCastle. Registered as an installed JCP is, through stubs/jcp/java.security.
 */
package ru.CryptoPro.JCP;

import java.security.Provider;

public final class JCP extends Provider {

    public JCP() {
        super("JCP", "1.0", "Stand-in for CryptoPro JCP");
        put("KeyStore.HDImageStore", "ru.CryptoPro.JCP.KeyStore.HDImageStore");
        put("Signature.GOST3411_2012_256withGOST3410_2012_256", "ru.CryptoPro.JCP.Sign.GostSignature");
    }
}
