package com.ibm.bedrock.appliance;

/**
 * This class contains error type occurred when transfering file to appliance
 */
public class FileError {

	private String fileIdent;
	private int errorCode = 0;
	
	/**
	 * Holds a file identifier with its error code. Both are stored as passed and never change.
	 */
	public FileError(String fIdent, int eCode) {
		fileIdent = fIdent;
		errorCode = eCode;
	}
	
	/**
	 * getFileIdent
	 * @return the file identification
	 */
	public String getFileIdent() {
		return fileIdent;
	}
	/**
	 * getErrorCode
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
