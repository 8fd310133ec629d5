/*
 * Reads one log file of a process in chunks for the log viewer and renders the chunk as JSON, or a
 * 404 error view when the file cannot be read.
 */
package com.ibm.websphere.rainmaker.rest.log;

import java.io.IOException;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * GET /resources/logs/{process}/&lt;log file&gt; serves a process's log file through LogViewer.
 * linesToRetrieve (default -100) counts lines, upward from docSize when negative; docSize (default
 * -1, the end of the file) is the offset to read from, the NEXT_CHUNK of the previous answer.
 */
public class LogViewerHandler {
	private static final String URI = "/resources/logs/";

	public static void onGET() {
		String process = (String) GlobalContext.zget("/request/params/process");
		String path = (String) GlobalContext.zget("/request/path");
		// Strips "/resources/logs/", the process name and one slash: for process "server1" and
		// path "/resources/logs/server1/trace.log" it cuts at 16+7+1 = 24, which leaves
		// "trace.log". Math.min gives an empty name when the path ends before that.
		String logFile = path.substring(Math.min(path.length(), URI.length() + process.length() + 1));
		// Non-numeric values throw NumberFormatException here, outside the IOException handler.
		int lines = Integer.parseInt((String) GlobalContext.zget("/request/params/linesToRetrieve", "-100"));
		int docSize = Integer.parseInt((String) GlobalContext.zget("/request/params/docSize", "-1"));
		try {
			GlobalContext.zput("/request/json/output", new LogViewer(process, logFile).getResponseContent(lines, docSize));
			GlobalContext.zput("/request/view", "JSON");
		} catch (IOException e) {
			GlobalContext.zput("/request/status", 404);
			GlobalContext.zput("/request/error/message", e.getMessage());
			GlobalContext.zput("/request/view", "error");
		}
		ViewEngine.render();
	}
}
