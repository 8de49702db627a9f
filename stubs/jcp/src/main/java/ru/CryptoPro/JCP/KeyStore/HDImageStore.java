/*
 * Stand-in for CryptoPro JCP's HDImageStore key store, which no registry serves. load(null, password)
 * reads the key containers of a folder (-Djcp.hdimage.dir, by default stubs/jcp/keys): each
 * ALIAS.key holds a GOST R 34.10-2012 private key in PKCS#8, encrypted with AES-GCM under a
 * PBKDF2 key of its password, and its public key. getEntry with the right password answers a
 * JCPPrivateKeyEntry; a wrong one is refused.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class HDImageStore extends KeyStoreSpi {

    private static final String SUFFIX = ".key";

    private static final BouncyCastleProvider BOUNCY_CASTLE = new BouncyCastleProvider();

    private final Map<String, Properties> containers = new HashMap<>();

    @Override
    public void engineLoad(final InputStream stream, final char[] password) throws IOException {
        containers.clear();
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("jcp.hdimage.dir", "stubs/jcp/keys")))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(SUFFIX))::iterator) {
                final Properties container = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    container.load(reader);
                }
                final String name = file.getFileName().toString();
                containers.put(name.substring(0, name.length() - SUFFIX.length()), container);
            }
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protection)
            throws UnrecoverableEntryException {
        if (!(protection instanceof KeyStore.PasswordProtection)) {
            throw new UnrecoverableEntryException("A password is needed for " + alias);
        }
        try {
            final PrivateKey key = engineGetKey(alias, ((KeyStore.PasswordProtection) protection).getPassword());
            return key == null ? null : new JCPPrivateKeyEntry(key);
        } catch (UnrecoverableKeyException e) {
            throw (UnrecoverableEntryException) new UnrecoverableEntryException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public PrivateKey engineGetKey(final String alias, final char[] password) throws UnrecoverableKeyException {
        final Properties container = containers.get(alias);
        if (container == null) {
            return null;
        }
        final Base64.Decoder base64 = Base64.getDecoder();
        final byte[] pkcs8;
        try {
            final PBEKeySpec spec = new PBEKeySpec(password, base64.decode(container.getProperty("salt")),
                                                   Integer.parseInt(container.getProperty("iterations")), 256);
            final byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"),
                        new GCMParameterSpec(128, base64.decode(container.getProperty("iv"))));
            pkcs8 = cipher.doFinal(base64.decode(container.getProperty("private")));
        } catch (GeneralSecurityException e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException("Wrong password for " + alias).initCause(e);
        }
        try {
            return KeyFactory.getInstance("ECGOST3410-2012", BOUNCY_CASTLE)
                             .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException("Bad key container " + alias).initCause(e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(containers.keySet());
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        return containers.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return containers.size();
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        return containers.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        return false;
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        // This stub answers no certificate for any alias, while the CryptoPro store returns the
        // certificate installed in the container when it has one.
        return null;
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        return null;
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
        // This stub refuses every write, while the CryptoPro store can save a key entry as a new
        // container.
        throw new UnsupportedOperationException("The stand-in key store is read-only");
    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
        throw new UnsupportedOperationException("The stand-in key store is read-only");
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert) {
        throw new UnsupportedOperationException("The stand-in key store is read-only");
    }

    @Override
    public void engineDeleteEntry(final String alias) {
        throw new UnsupportedOperationException("The stand-in key store is read-only");
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] password) {
        throw new UnsupportedOperationException("The stand-in key store is read-only");
    }
}
