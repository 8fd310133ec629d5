package com.ibm.websphere.rainmaker.auditing;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * 
 * AuditSignatureUtil is a utility class for loading private key and public key.
 * 
 *
 */
public class AuditSignatureUtil {
	/**
	 * 
	 * Get the public key
	 * 
	 * @param keyStoreName the keystore for loading the public key
	 * @param keyStorePassword the password of keystore
	 * @param alias the alias of public key
	 * @return the public key
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * 
	 */
	public static PublicKey getPublicKey(final String keyStoreName,
			final String keyStorePassword, final String alias)
			throws KeyStoreException, CertificateException,
			NoSuchAlgorithmException, IOException {
		// If the alias has no certificate, getCertificate returns null and this line throws
		// NullPointerException.
		KeyStore keyStore = initKeyStore(keyStoreName, keyStorePassword);
		PublicKey pubKey = keyStore.getCertificate(alias).getPublicKey();
		return pubKey;
	}

	/**
	 * 
	 * Get the private key
	 * 
	 * @param keyStoreName the keystore for loading the private key
	 * @param keyStorePassword the password of keystore, also used as the key password
	 * @param alias the alias of private key
	 * @return the private key
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * 
	 */
	public static PrivateKey getPrivateKey(final String keyStoreName,
			final String keyStorePassword, final String alias)
			throws UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = initKeyStore(keyStoreName, keyStorePassword);
		// The keystore password also unlocks the key. Returns null for an unknown alias, and
		// throws ClassCastException if the entry is not a private key.
		PrivateKey priKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword
				.toCharArray());
		return priKey;
	}
	
	/**
	 * 
	 * Get the public key from an X.509 certificate file
	 * 
	 * @param certFileName the certificate file
	 * @return the public key, or null if the file is empty
	 * @throws CertificateException
	 * @throws IOException
	 * 
	 */
	public static PublicKey getPublicKey(final String certFileName) throws CertificateException, IOException{
		FileInputStream in = new FileInputStream(certFileName);
		try {
			DataInputStream dis = new DataInputStream(in);
			
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			
			// Buffer size comes from available(), which for a local file is its remaining length. An
			// empty file skips parsing and returns null.
			byte[] bytes = new byte[dis.available()];
			dis.readFully(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			
			if (bais.available() > 0){
				// Only the first certificate in the file is read.
				PublicKey pk = factory.generateCertificate(bais).getPublicKey();
				return pk;
			}
			return null;
		} finally {
			in.close();
		}
	}

	private static KeyStore initKeyStore(final String keyStoreName,
			final String keyStorePassword) throws CertificateException,
			IOException, KeyStoreException, NoSuchAlgorithmException {
		char[] keystorePwd = keyStorePassword.toCharArray();
		// The keystore file must be in JKS format.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream fis = new FileInputStream(keyStoreName);
		keyStore.load(fis, keystorePwd);
		fis.close();
		return keyStore;
	}
}
