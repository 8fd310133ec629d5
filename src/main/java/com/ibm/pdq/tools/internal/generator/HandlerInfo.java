package com.ibm.pdq.tools.internal.generator;

/**Information about the handler to find the generated code to extern**/
//TODO we might need to support this for shard whole query handlers if they are specified via xml
public class HandlerInfo {
	
	/**
	 * Plain holder filled through setters. Nothing is validated, so every field stays null until
	 * it is set. GeneratorImpl hands a list of these to ClassInfo through
	 * setHandlerInfoListToExtern.
	 */
	private String methodSignature_;
	private HandlerType handlerType_;
	private String handlerClassName_;
	private String javaPackageName_;
	private String generatedHandlerCode_;
	
	/**
	 * Kind of handler an entry describes. getHandlerType returns null when setHandlerType was
	 * never called.
	 */
	public static enum HandlerType
	{
		ROW_HANDLER, PARAMETER_HANDLER, CALL_HANDLER_WITH_PARAMS
	}

	/**
	 * @return the generatedHandlerCode
	 */
	public String getGeneratedHandlerCode()
	{
		return generatedHandlerCode_;
	}

	/**
	 * @param generatedHandlerCode the generatedHandlerCode to set
	 */
	public void setGeneratedHandlerCode(String generatedHandlerCode)
	{
		this.generatedHandlerCode_ = generatedHandlerCode;
	}

	/**
	 * @return the handlerClassName
	 */
	public String getHandlerClassName()
	{
		return handlerClassName_;
	}

	/**
	 * @param handlerClassName the handlerClassName to set
	 */
	public void setHandlerClassName(String handlerClassName)
	{
		this.handlerClassName_ = handlerClassName;
	}

	/**
	 * @return the handlerType
	 */
	public HandlerType getHandlerType()
	{
		return handlerType_;
	}

	/**
	 * @param handlerType the handlerType to set
	 */
	public void setHandlerType(HandlerType handlerType)
	{
		this.handlerType_ = handlerType;
	}

	/**
	 * @return the javaPackageName
	 */
	public String getJavaPackageName()
	{
		return javaPackageName_;
	}

	/**
	 * @param javaPackageName the javaPackageName to set
	 */
	public void setJavaPackageName(String javaPackageName)
	{
		this.javaPackageName_ = javaPackageName;
	}

	/**
	 * @return the methodSignature
	 */
	public String getMethodSignature()
	{
		return methodSignature_;
	}

	/**
	 * @param methodSignature the methodSignature to set
	 */
	public void setMethodSignature(String methodSignature)
	{
		this.methodSignature_ = methodSignature;
	}

}
