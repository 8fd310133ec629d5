package com.ibm.websphere.rainmaker.auditing;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import java.util.Base64;

/**
 * AuditSigner signs the audit file with a private key. It generates the
 * signature file, which is a base64 encoded stream of bytes. 
 *   
 */
public class AuditSigner {
	/**
	 * Created at class load, so getInstance returns this same instance afterwards.
	 */
	private static AuditSigner signer = getInstance();
	private PrivateKey privateKey;
	private byte[] auditSig;
	private String fileName;
	private static String SignatureFileExt = ".sig";

	/**
	 * 
	 * getInstance returns an instance of AuditSigner
	 * 
	 * @return the instance of AuditSigner
	 * 
	 */
	public static AuditSigner getInstance() {
		if (signer == null)
			signer = new AuditSigner();
		return signer;
	}

	/**
	 * 
	 * Load private key for audit signing
	 * 
	 * @param keyStoreName
	 *            the java key store name
	 * @param keyStorePassword
	 *            the password of java key store
	 * @param alias
	 *            the alias of the private key used to sign the audit file
	 * 
	 * @return true if key is loaded successfully, otherwise false
	 * 
	 */
	public boolean loadPrivateKey(String keyStoreName, String keyStorePassword,
			String alias) {
		try {
			this.privateKey = AuditSignatureUtil.getPrivateKey(keyStoreName,
					keyStorePassword, alias);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * Sign the audit file.
	 * 
	 * @return true if the file is signed, otherwise false
	 * 
	 */
	public boolean signAudit() {
		// Needs loadPrivateKey and setFile first. Errors are printed and reported as false, and
		// auditSig keeps its previous value.
		try {
			Signature signatureCreator = Signature.getInstance("SHA1withRSA");
			signatureCreator.initSign(this.privateKey);

			FileInputStream fis = new FileInputStream(this.fileName);
			byte[] buffer = new byte[8192];
			int len;
			// Reads in 8 KB blocks so the whole file is never held in memory at once.
			while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
				signatureCreator.update(buffer, 0, len);
			}
			fis.close();
			// Signs the file's contents as they are at this moment; later appends are not covered.
			this.auditSig = signatureCreator.sign();
			return true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * Set the file to be signed.
	 * 
	 * @param fileName The name of the file to be signed.
	 * 
	 */
	public void setFile(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 
	 * Save the signature file.
	 * 
	 */
	public void saveSignature() {
		FileOutputStream fos;
		try {
			// Writes Base64 text to <fileName>.sig, which is the name and encoding AuditVerifier
			// expects. Call this after signAudit.
			fos = new FileOutputStream(this.fileName + SignatureFileExt);
			try {
				fos.write(Base64.getMimeEncoder().encode(this.auditSig));
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
