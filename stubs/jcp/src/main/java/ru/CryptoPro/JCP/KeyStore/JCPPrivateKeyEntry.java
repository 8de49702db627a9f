/*
 * Stand-in for CryptoPro JCP's key entry, which no registry serves: the entry that the HDImageStore
 * key store answers for a private key.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.security.KeyStore;
import java.security.PrivateKey;

public class JCPPrivateKeyEntry implements KeyStore.Entry {

    private final PrivateKey privateKey;

    public JCPPrivateKeyEntry(final PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
