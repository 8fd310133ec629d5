/*
 * Exposes network security queries as static wrappers around private native methods. The three
 * status getters turn a null array from the native side into a BedrockException, so their callers
 * receive either an array or an exception, never null. The IPsec support check and the certificate
 * refresh return the native result unchanged.
 */
package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class NetsecUtils extends BedrockCore{

	public static boolean isIPsecSupported() throws BedrockException
    {  
		return _isIpsecSupported();
    }
    
    /**
     * The int result is passed through without interpretation; its meaning is defined by the
     * native side.
     */
    public static int refreshIpsecCerts() throws BedrockException
    {
    	    return _refreshIpsecCerts();
    }
    
    /**
     * The tunnel name goes to the native call unchanged, with no null or empty check here.
     */
    public static NetsecDynamicTunnelStatus[] getDynamicTunnelStatus(String tunnelName) throws BedrockException
    {
    	    NetsecDynamicTunnelStatus[] retVal = _getDynamicTunnelStatus(tunnelName);
    	    // Null is treated as a native failure; an empty array is a valid result and is
    	    // returned as is.
    	    if(retVal == null) throw new BedrockException("An error occured in the NetsecUtils C++ API");
    	    return retVal;
    }
    
    public static NetsecIkeTunnelStatus[] getIkeTunnelStatus(String tunnelName) throws BedrockException
    {
    	    NetsecIkeTunnelStatus[] retVal = _getIkeTunnelStatus(tunnelName);
	    if(retVal == null) throw new BedrockException("An error occured in the NetsecUtils C++ API");
	    return retVal;
    }
    
    public static NetsecIpFilterStatus[] getIpFilterStatus(String filterName) throws BedrockException
    {
    	    NetsecIpFilterStatus[] retVal = _getIpFilterStatus(filterName);
	    if(retVal == null) throw new BedrockException("An error occured in the NetsecUtils C++ API");
	    return retVal;
    }
    
    private static native boolean 						_isIpsecSupported() throws BedrockException;
    private static native int     						_refreshIpsecCerts() throws BedrockException;
    private static native NetsecDynamicTunnelStatus[] 	_getDynamicTunnelStatus(String tunnelName) throws BedrockException;
    private static native NetsecIkeTunnelStatus[] 		_getIkeTunnelStatus(String tunnelName) throws BedrockException;
    private static native NetsecIpFilterStatus[] 		_getIpFilterStatus(String filterName) throws BedrockException;
}
