/*
 * Loads a PKCS#8 private key and two X.509 certificates when constructed, and throws
 * IllegalStateException if any of them cannot be read. It then performs the key operations that
 * devices request over the connection. receivedData passes the request tag to process, which picks
 * the operation, and sends the answer back. If the key type cannot serve the tag, the tag is
 * unknown or the operation throws, a status frame goes back instead. The key type is found by
 * trial, so which operations work depends on whether an RSA, EC or DH key was loaded.
 */
package belrabex.encryption;

import belrabex.GatewayDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHPublicKeySpec;

import org.apache.log4j.Logger;

/**
 * Holds this server's private key (PKCS#8 PEM) with its certificate and the CA certificate, signs
 * the handshake and answers the devices' key requests: 96 sign, 98 decrypt, 100 DH secret, 102 sign
 * a SHA-256 hash, 108 sign a hash with a curve key, 110 ECDH secret. Each is answered with tag+1 on
 * the request's session; a request the key cannot serve gets a status frame (tag 0, data {1}).
 */
public class EncryptionHelper {
	private static Logger log = Logger.getLogger(EncryptionHelper.class);


	/**
	 * DER prefix of the DigestInfo of a SHA-256 hash (RFC 8017, 9.2).
	 */
	private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
			0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	private GatewayDeviceConnection connection;
	/**
	 * Holds whichever of RSA, EC or DH first parsed the file; every operation below depends on its
	 * type.
	 */
	private PrivateKey key;
	private byte[] keyCert;
	private byte[] caCert;

	public EncryptionHelper(GatewayDeviceConnection connection, String rsaKeyPath, String rsaCertPath, String caCertPath) {
		this.connection = connection;
		try {
			key = readPrivateKey(rsaKeyPath);
			keyCert = readCertificate(rsaCertPath);
			caCert = readCertificate(caCertPath);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot load the server key or certificates: " + e.getMessage(), e);
		}
	}

	private static PrivateKey readPrivateKey(String path) throws IOException, GeneralSecurityException {
		String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
		// Removes the BEGIN and END armour lines and decodes the rest; the MIME decoder skips the
		// line breaks.
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
		GeneralSecurityException failure = null;
		// Tries each key factory in turn and keeps only the latest failure, so a key that none of
		// them accept throws the DH factory's error.
		for (String algorithm : new String[] { "RSA", "EC", "DH" }) {
			try {
				return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
			} catch (GeneralSecurityException e) {
				failure = e;
			}
		}
		throw failure;
	}

	private static byte[] readCertificate(String path) throws IOException, GeneralSecurityException {
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			// Keeps the DER encoding, which the getters and their length variants return.
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
		}
	}

	public byte[] getKeyCert() {
		return keyCert;
	}

	public int getKeyCertLength() {
		return keyCert.length;
	}

	public byte[] getCaCert() {
		return caCert;
	}

	public int getCaCertLength() {
		return caCert.length;
	}

	/**
	 * SHA-256 signature of the message with the server key.
	 */
	public byte[] encryption_sign_message(byte[] message) {
		try {
			// The algorithm name follows the key, e.g. SHA256withRSA or SHA256withECDSA; a name
			// that Signature does not offer surfaces as IllegalStateException.
			return sign("SHA256with" + signatureKeyType(), message);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot sign: " + e.getMessage(), e);
		}
	}

	private String signatureKeyType() {
		// EC keys report the algorithm EC, but the signature name needs ECDSA.
		return key instanceof ECPrivateKey ? "ECDSA" : key.getAlgorithm();
	}

	private byte[] sign(String algorithm, byte[] data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		// The session id is handed to the connection as decimal text.
		String session = Long.toString(sessionId);
		try {
			byte[] result = process(tag, data);
			if (result != null) {
				// The answer tag is the request tag plus one, e.g. a request with tag 96 is
				// answered with tag 97.
				connection.sendSimple(tag + 1, deviceId, session, result);
				return;
			}
			log.debug("Key request " + tag + " cannot be served by a " + key.getAlgorithm() + " key");
		} catch (GeneralSecurityException | RuntimeException e) {
			log.debug("Key request " + tag + " from device " + deviceId + " failed: " + e.getMessage());
		}
		// Reached when process returned null or threw, so the device still gets an answer on its
		// session.
		connection.sendSimple(GatewayDeviceConnection.StatusTag, deviceId, session, new byte[] { 1 });
	}

	/**
	 * @return the answer, null when the key's algorithm cannot do the operation
	 */
	private byte[] process(int tag, byte[] data) throws GeneralSecurityException {
		boolean rsa = "RSA".equals(key.getAlgorithm());
		switch (tag) {
		case GatewayDeviceConnection.KeySignRequest:
			return sign("SHA256with" + signatureKeyType(), data);
		case GatewayDeviceConnection.KeyDecryptRequest:
			if (!rsa) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// PKCS#1 v1.5 decryption with the private key; the data must be the length of the
			// modulus.
			return cipher.doFinal(data);
		case GatewayDeviceConnection.KeySignWithHashRequest:
			if (!rsa) {
				return null;
			}
			// The DigestInfo prefix goes in front of the hash, which is then signed raw. This
			// produces the same signature that SHA256withRSA would give over the message the hash
			// came from, without hashing again.
			byte[] digestInfo = Arrays.copyOf(SHA256_DIGEST_INFO, SHA256_DIGEST_INFO.length + data.length);
			System.arraycopy(data, 0, digestInfo, SHA256_DIGEST_INFO.length, data.length);
			return sign("NONEwithRSA", digestInfo);
		case GatewayDeviceConnection.KeyDhmCalcSecretRequest:
			if (!(key instanceof DHPrivateKey)) {
				return null;
			}
			DHPrivateKey dhKey = (DHPrivateKey) key;
			// The device's public value arrives as an unsigned big-endian number and is paired
			// with the p and g of this key.
			return agree("DH", KeyFactory.getInstance("DH").generatePublic(
					new DHPublicKeySpec(new BigInteger(1, data), dhKey.getParams().getP(), dhKey.getParams().getG())));
		case GatewayDeviceConnection.KeySignHashKeyCurveRequest:
			// NONEwithECDSA treats the given bytes as the hash and does not hash them again.
			return key instanceof ECPrivateKey ? sign("NONEwithECDSA", data) : null;
		case GatewayDeviceConnection.KeyECDHCalcSecretRequest:
			if (!(key instanceof ECPrivateKey)) {
				return null;
			}
			// the peer's point comes uncompressed: 0x04 | X | Y
			int size = (data.length - 1) / 2;
			// Half of the bytes after the leading format byte are X and the rest are Y, e.g. 65
			// bytes give two 32-byte coordinates.
			ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + size)),
					new BigInteger(1, Arrays.copyOfRange(data, 1 + size, data.length)));
			// The peer's point is placed on the curve of this key.
			return agree("ECDH", KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, ((ECPrivateKey) key).getParams())));
		default:
			return null;
		}
	}

	private byte[] agree(String algorithm, PublicKey peerKey) throws GeneralSecurityException {
		KeyAgreement agreement = KeyAgreement.getInstance(algorithm);
		// The private key starts the agreement, and a single final doPhase with the peer key
		// completes it, so the raw shared secret is returned.
		agreement.init(key);
		agreement.doPhase(peerKey, true);
		return agreement.generateSecret();
	}
}
