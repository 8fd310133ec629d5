package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.core.CMXConnection;
import com.ibm.pdq.cmx.internal.core.JSONHelper;
import com.ibm.pdq.cmx.internal.core.Message;
import com.ibm.pdq.cmx.internal.core.ProcessingException;
import com.ibm.pdq.cmx.internal.core.Processor;
import com.ibm.pdq.cmx.internal.json4j.JSONArray;
import com.ibm.pdq.cmx.internal.json4j.JSONObject;
import com.ibm.pdq.cmx.server.EventHandler;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

/**
 * This is the server side of the monitor processor.
 *
 */
public class MonitorProcessorAS implements Processor{

	/**
	 * logger used to produce trace messages
	 */
	private DataLogger logger_ = Log.getGlobalLogger();
	
	/**
	 * entry point for processor
	 * 
	 */
	public void processAsynchronousMessage(Message request, CMXConnection connection) throws Exception {
		try {
			JSONArray json = JSONHelper.convertJSONByteBuffer(request);
			// Element 0 is the command. Only the periodic command is accepted.
			String command = json.get(0).toString();
			if (!command.equals(Constants.CMD_PERIODIC)) {
				throw new Exception("message not supported");
			}
			
			
			String clientProcessId = connection.getUID();
			String clientHost = connection.getUrl();
	
			// Element 1 must be the monitor data array; any other type throws and is wrapped
			// below.
			JSONArray monitorData = (JSONArray)json.get(1);
			
			// Without a registered handler the message is parsed and then dropped.
			if (eventHandler_==null){
				return;
			}
			
			// The version reported to the handler is the one negotiated for this connection.
			int subscriberVersion = connection.getNegotiatedProcessorVersion(Constants.PROCESSOR_NAME);
			
			Object[] oa = convertJSONtoObjectArray(monitorData);
	
			eventHandler_.handleEvent(clientProcessId, clientHost, subscriberVersion, oa);
				
		} catch (Exception e) {
			if (logger_!=null){
				logger_.throwing(DataLogger.getShortName(this), "processAsynchronousMessage", e);
			}
			// Every failure, including an unsupported command or malformed JSON, is traced and
			// rethrown wrapped.
			throw new Exception(e);
		}
	}
	
	/**
	 * reference to the event handler
	 */
	EventHandler eventHandler_ = null;
	
	/**
	 * register the event handler
	 */
	public void register(EventHandler eventHandler) {
		eventHandler_ = eventHandler;
	}
	
	/**
	 * return the version, defined in Constants
	 */
	public int getVersion() {
		return Constants.PROCESSOR_VERSION;
	}

	/**
	 * return the processor name, defined in Constants
	 */
	public String getProcessorName() {
		return Constants.PROCESSOR_NAME;
	}

	/**
	 * unused, not synchronised processor
	 */
	public Message processRequest(Message request, CMXConnection connection) throws ProcessingException {
		return null;
	}
	
	/**
	 * Converts a JSON array into an object array, converting nested arrays recursively.
	 */
	private Object[] convertJSONtoObjectArray(JSONArray ja) {
	    // Nested arrays become nested Object arrays. JSONObject elements are kept unconverted and
	    // only traced.
	    Object[] oa = new Object[ja.size()];
	    for(int iCtr=0; iCtr < ja.size(); iCtr++) {
	        Object obj = ja.get(iCtr);
	        if(obj instanceof JSONArray) {
	            obj = convertJSONtoObjectArray((JSONArray)obj);
	        } else if (obj instanceof JSONObject) {
	        	//we can't currently handle event of this type, at least do a trace
	        	if (logger_ != null) { logger_.logMonitorCore(this, "convertJSONtoObjectArray", "JSONObject found"); }
	        }
	        oa[iCtr]=obj;
	    }
	    return oa;
	}

}
