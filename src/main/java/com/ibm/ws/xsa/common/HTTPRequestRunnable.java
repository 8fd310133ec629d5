/*
 * Carries one HTTP request as a Runnable so it can run on its own thread. run hands the stored
 * URI, configuration and operation to HTTPUtils, choosing a multipart upload when a file list was
 * given and a plain JSON request otherwise, and keeps the result map for getResponse.
 */
package com.ibm.ws.xsa.common;

import java.io.File;
import java.util.List;
import java.util.Map;

import zero.core.connection.Connection;

public class HTTPRequestRunnable implements Runnable {
	protected String resourceURI;
	protected Map<String, Object> protocolConfiguration;
	protected Connection.Operation operation;
	protected Object body = null;
	// the following two variables to allow uploading file
	private List<File> listOfFiles;
	private List<String> fileIDs;

	/**
	 * Stays null until run returns, so a reader on another thread should first join the thread
	 * that ran it.
	 */
	private Map<String, Object> response;
	
	public Map<String, Object> getResponse() {
		return response;
	}
	
	public HTTPRequestRunnable(String resourceURI, Map<String, Object> protocolConfiguration, Connection.Operation operation) {
		this.resourceURI = resourceURI;
		this.protocolConfiguration = protocolConfiguration;
		this.operation = operation;
	}
	
	// an extra body is needed for Put/POST
	public HTTPRequestRunnable(String resourceURI, Map<String, Object> protocolConfiguration, Connection.Operation operation, Object body) {
		this.resourceURI = resourceURI;
		this.protocolConfiguration = protocolConfiguration;
		this.operation = operation;
		this.body = body;
	}
	
	// file upload needs the list of files and the list of their field IDs
	public HTTPRequestRunnable(String resourceURI, Map<String, Object> protocolConfiguration, Connection.Operation operation, List<File> listOfFiles, List<String> fileIDs) {
		this.resourceURI = resourceURI;
		this.protocolConfiguration = protocolConfiguration;
		this.operation = operation;
		this.listOfFiles = listOfFiles;
		this.fileIDs = fileIDs;
	}
	
	public void run() {
		// A null file list selects sendRequest with the stored body, which may itself be null for
		// a request with no body; an upload ignores body, and neither path sends extra headers.
		if (listOfFiles == null) {
			this.response = HTTPUtils.sendRequest( resourceURI, null, body, protocolConfiguration, operation );
		}
		else {
			this.response = HTTPUtils.sendUploadRequest(resourceURI, null, listOfFiles, fileIDs, protocolConfiguration, operation);
		}
	}
}
