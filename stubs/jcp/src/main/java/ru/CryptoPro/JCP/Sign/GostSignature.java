/*
 * Stand-in for CryptoPro JCP's GOST3411_2012_256withGOST3410_2012_256 signature, which no registry
 * serves: handed on to BouncyCastle's GOST3411-2012-256WITHECGOST3410-2012-256, 64-byte signatures.
 */
package ru.CryptoPro.JCP.Sign;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GostSignature extends SignatureSpi {

    private static final BouncyCastleProvider BOUNCY_CASTLE = new BouncyCastleProvider();

    private final Signature signature;

    public GostSignature() throws NoSuchAlgorithmException {
        signature = Signature.getInstance("GOST3411-2012-256WITHECGOST3410-2012-256", BOUNCY_CASTLE);
    }

    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        signature.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
        signature.update(b);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
        signature.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return signature.sign();
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
        return signature.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) {
        throw new UnsupportedOperationException();
    }
}
