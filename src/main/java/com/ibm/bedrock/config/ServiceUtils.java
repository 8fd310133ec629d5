package com.ibm.bedrock.config;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

import java.util.List;

/**
 * Instances come only from createServiceUtils because the constructor is private. Every public
 * method forwards to a native counterpart.
 */
public class ServiceUtils extends BedrockCore {

	private ReturnCode rtc;
	
	private ServiceUtils(){
		// Starts as kwOK, so isError is false until rtc changes.
		rtc = ReturnCode.kwOK;
	}
	
	public static ServiceUtils createServiceUtils(){
		ServiceUtils svcUtils  = new ServiceUtils();
		return svcUtils;
	}
	
	public ReturnCode getReturnCode(){
		return rtc;
	}
	
	/**
	 * true for any code other than kwOK.
	 */
	public boolean isError(){
		if(this.rtc == ReturnCode.kwOK)
			return false;
		return true;
	}
	
	/**
	 * rtc can be changed only from inside this class.
	 */
	private void setReturnCode(ReturnCode rtc){
		this.rtc = rtc;
	}
	
	
	/**
	 * state is sent as its int code, so a null state throws NullPointerException before the native
	 * call.
	 */
	public ReturnCode createObject(String domain, String type, String name,  Value value, AdminState state, boolean flush, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _createObject(domain, type, name, value, state.getValue(), flush, timeout);
	}
	
	/**
	 * Same as the timed overload with timeout -1.
	 */
	public ReturnCode createObject(String domain, String type, String name,  Value value, AdminState state, boolean flush) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _createObject(domain, type, name, value, state.getValue(), flush, -1);
	}
	/**
	 *Create the object
	 *@param domain for eg: appliance
	 *@param Type for eg:network interface
	 *@param name for eg eth0 for network interface
	 *@param Value, simple, array or struct
	 * */
	
	private native ReturnCode _createObject(String domain, String type, String name,  Value value, int state, boolean flush, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException;
		
	/**
	 *Query the object
	 *@param domain for eg: appliance
	 *@param Type for eg: network interface
	 *@param name for eg: eth0
	 **/
	
	
	public Value queryObject(String domain, String type, String name) throws BedrockException{
		
		return _queryObject(domain, type, name);
		
	}
	
	private native Value _queryObject(String domain, String type, String name) throws BedrockException;
	
	
	/**
	 * Reset object to its default value
	 * @param domain: eg, appliance Name
	 * @param type: Type of object
	 * @param name: name of the obj
	 * */
	public ReturnCode resetObject(String domain, String type, String name, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _resetObject(domain, type, name, timeout); 
	}
	
	/**
	 * Same as the timed overload with timeout -1.
	 */
	public ReturnCode resetObject(String domain, String type, String name) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _resetObject(domain, type, name, -1); 
	}
	
	private native ReturnCode _resetObject(String domain, String type, String name, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException;
	
	
	/**
	 * Update the object. 
	 * @param domain
	 * @param type
	 * @param name
	 * */
	public ReturnCode updateObject(String domain, String type, String name, Value value, boolean flush, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _updateObject(domain, type, name, value, flush, timeout); 
	}
	
	/**
	 * Same as the timed overload with timeout -1.
	 */
	public ReturnCode updateObject(String domain, String type, String name, Value value, boolean flush) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _updateObject(domain, type, name, value, flush, -1); 
	}
	
	private native ReturnCode _updateObject(String domain, String type, String name, Value value, boolean flush, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException; 
		
	/**
	 * Delete the object. 
	 * @param domain
	 * @param type
	 * @param name
	 * */
	public ReturnCode deleteObject(String domain, String type, String name, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _deleteObject(domain, type, name, timeout); 
	}
	
	/**
	 * Same as the timed overload with timeout -1.
	 */
	public ReturnCode deleteObject(String domain, String type, String name) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _deleteObject(domain, type, name, -1); 
	}
	
	private native ReturnCode _deleteObject(String domain, String type, String name, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException;
	
	
	/**
	 * Get the object types
	 * */
	public List<String> getObjectTypes() throws BedrockException{ 
		return _getObjectTypes(); 
	}
	
	private native List<String> _getObjectTypes() throws BedrockException;
	
	/**
	 * Get the names of elements of the object
	 * @param domain
	 * @param type 
	 * */
	public List<String> getNamesofObject(String domain, String type) throws BedrockException{
		return _getNamesofObject(domain, type); 
	}
	
	private native List<String> _getNamesofObject(String domain, String type) throws BedrockException;
	

	/**
	 * Validate object
	 * @param type - Object Type
	 * @param value - Object Value
	 * */
	public ReturnCode validateObject(String type, Value value) throws ValidationException, BedrockException{
		return _validateObject(type, value); 
	}
	
	private native ReturnCode _validateObject(String type, Value value) throws ValidationException, BedrockException;
	
	/**
	 * @param domain
	 * @param name
	 * @param state
	 * */
	public  ReturnCode setAdminState(String domain, String type, String name, AdminState state, int timeout) throws ValidationException, ConfigChangeException, BedrockException{
		return _setAdminState(domain, type, name, state, timeout);
	}
	
	/**
	 * Same as the timed overload with timeout -1.
	 */
	public  ReturnCode setAdminState(String domain, String type, String name, AdminState state) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException{
		return _setAdminState(domain, type, name, state, -1);
	}
	
	private native ReturnCode _setAdminState(String domain, String type, String name, AdminState state, int timeout) throws ValidationException, ConfigChangeException, ConfigTimeoutException, BedrockException;
	

	/**
	 * @param domain
	 * @param type
	 * @param name*/
	
	public AdminState getAdminState(String domain, String type, String name) throws BedrockException{
		return _getAdminState(domain, type, name);
	}
	
	private  native AdminState _getAdminState(String domain, String type, String name) throws BedrockException;


	/**
	 * @param domain
	 * @param name
	 * @param state*/ 
	public ReturnCode setOpState(String domain, String type, String name, OpState state, int timeout) throws BedrockException{
		return _setOpState(domain, type, name, state, timeout);
	}
	
	 /**
	  * Same as the timed overload with timeout -1.
	  */
	 public ReturnCode setOpState(String domain, String type, String name, OpState state) throws BedrockException{
		 return _setOpState(domain, type, name, state, -1); 
	 }
	
	 
	 private native ReturnCode _setOpState(String domain, String type, String name, OpState state, int timeout) throws BedrockException; 

	 
	 /**
	 * @param domain
	 * @param name*/
	 public OpState getOpState(String domain, String type, String name) throws BedrockException{
		return _getOpState(domain, type, name); 
	}

	private native OpState _getOpState(String domain, String type, String name) throws BedrockException; 	
	
}
