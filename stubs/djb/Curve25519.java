package djb;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Stand-in for the public-domain Curve25519 library (no registry serves it): the two calls this
 * server makes, handed on to the JDK's X25519. Keys are 32-byte little-endian values as in the
 * library.
 */
public class Curve25519 {

    private static final byte[] BASE_POINT = { 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    /**
     * Clamps the private key k in place and writes its public key to P. The signing key s is not
     * derived: X25519 alone cannot give it and nothing here signs with it.
     */
    public static void keygen(byte[] P, byte[] s, byte[] k) {
        k[0] &= 248;
        k[31] &= 127;
        k[31] |= 64;
        curve(P, k, BASE_POINT);
    }

    /**
     * Writes the shared secret of the private key k and the public key P to Z.
     */
    public static void curve(byte[] Z, byte[] k, byte[] P) {
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            PrivateKey privateKey = factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, k.clone()));
            PublicKey publicKey = factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, littleEndian(P)));
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            System.arraycopy(agreement.generateSecret(), 0, Z, 0, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Curve25519 failed: " + e.getMessage(), e);
        }
    }

    private static BigInteger littleEndian(byte[] value) {
        byte[] bigEndian = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bigEndian[i] = value[value.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }
}
