package com.ibm.websphere.rainmaker.auditing;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.security.Signature;

import java.util.Base64;

/**
 * AuditVerifier verifies if the audit file is signed by the private key which owns a public key. 
 *   
 */
public class AuditVerifier {
	/**
	 * Created at class load, so getInstance returns this same instance afterwards.
	 */
	private static AuditVerifier verifier = getInstance();
	private PublicKey publicKey;
	private String fileName;
	private static String SignatureFileExt = ".sig"; 

	/**
	 * 
	 * getInstance returns an instance of AuditVerifier
	 * 
	 * @return the instance of AuditVerifier
	 * 
	 */
	public static AuditVerifier getInstance() {
		if (verifier == null)
			verifier = new AuditVerifier();
		return verifier;
	}

	/**
	 * 
	 * Load public key for audit verification.
	 * 
	 * @param keyStoreName
	 *            the java key store name
	 * @param keyStorePassword
	 *            the password of java key store
	 * @param alias
	 *            the alias of the public key used to verify the audit file
	 * 
	 * @return true if key is loaded successfully, otherwise false
	 * 
	 */
	public boolean loadPublicKey(String keyStoreName, String keyStorePassword,
			String alias) {
		try {
			this.publicKey = AuditSignatureUtil.getPublicKey(keyStoreName,
					keyStorePassword, alias);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * Set the file to be verified.
	 * 
	 * @param fileName file to be verified
	 * 
	 */
	public void setFile(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 
	 * Verify the signature file against the file it signs.
	 * 
	 * @return true if verified successfully, othewise false
	 * 
	 */
	public boolean verifySign(){
		try {
			Signature signatureVerifier = Signature.getInstance("SHA1withRSA");
			signatureVerifier.initVerify(this.publicKey);
			
			byte[] sigOfFile = null;
			FileInputStream fis = new FileInputStream(this.fileName);
			// The signature file is read as Base64 text, matching what AuditSigner.saveSignature
			// writes.
			sigOfFile = Base64.getMimeDecoder().decode(fis.readAllBytes());
			fis.close();
			
			// fileName is the signature path; the signed file is that path minus its last four
			// characters. Example: audit.log.sig gives audit.log.
			String fileName = this.fileName.substring(0, this.fileName.length()-SignatureFileExt.length());
			fis = new FileInputStream(fileName);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
				signatureVerifier.update(buffer, 0, len);
			}
			fis.close();
			
			// Any exception, such as a missing key or file, returns false, just like a signature
			// mismatch.
			return signatureVerifier.verify(sigOfFile);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * Load the public key from an X.509 certificate file.
	 * 
	 * @param certFileName
	 *            the path of certificate
	 * 
	 */
	public void loadPublicKey(String certFileName){
		// Errors are only printed. publicKey keeps its earlier value, and if none was loaded,
		// verifySign returns false.
		try {
			this.publicKey = AuditSignatureUtil.getPublicKey(certFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void printHelp(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("Usage:\n");
		sb.append("-keystore\tSpecify a keystore\n");
		sb.append("-password\tSpecify the passoword of keystore\n");
		sb.append("-alias\t\tAlias of the public key\n");
		sb.append("-cert\t\tSpecify a Base64 encoded X.509 certificate\n");
		sb.append("-file\t\tSpecify the signature file.\n");
		System.out.println(sb.toString());
	}
	
	public static void main(String[] args){
		String keyStoreName = "", keyStorePass = "", keyAlias = "", fileName = "", certName = "";
		
		// Each option takes the next argument as its value and is matched by prefix. An option
		// given as the last argument throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<args.length; i++){
			if (args[i].startsWith("-keystore")){
				keyStoreName = args[i+1];
			} else if (args[i].startsWith("-password")){
				keyStorePass = args[i+1];
			} else if (args[i].startsWith("-alias")){
				keyAlias = args[i+1];
			} else if (args[i].startsWith("-file")){
				fileName = args[i+1];
			} else if (args[i].startsWith("-cert")){
				certName = args[i+1];
			}
		}
		
		// -file is required.
		if (args.length == 0 || fileName.trim().length() == 0){
			printHelp();
			System.exit(0);
		}
		
		AuditVerifier verifier = AuditVerifier.getInstance();
		
		verifier.setFile(fileName);
		
		// -cert wins over the keystore options. The keystore route needs all three values to be
		// non-blank.
		if (certName.trim().length() > 0){
			verifier.loadPublicKey(certName);
		}else if (keyStoreName.trim().length() > 0 && keyStorePass.trim().length() > 0 
				&& keyAlias.trim().length() > 0){
			verifier.loadPublicKey(keyStoreName, keyStorePass, keyAlias);
		}
		else {
			printHelp();
			System.exit(0);
		}

		// Strips the same four-character suffix that verifySign removes.
		String verifiedFile = verifier.fileName.substring(0, verifier.fileName.length()-SignatureFileExt.length());
		
		if (verifier.verifySign()){
			System.out.println("The file " + verifiedFile + " is authenticated.");
		}else{
			System.out.println("The file " + verifiedFile + " is not authenticated.");
		}
		
	}
}
