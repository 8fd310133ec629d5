package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.config.ServiceUtils;
import com.ibm.bedrock.core.BedrockCore;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Static wrapper over native network calls. Calls wrapped in syncLock run one at a time within
 * this class; the rest go straight to the native layer.
 */
public class EthernetInterfaces extends BedrockCore {
	/**
	 * Map keys for interface settings. KEY_NAME is also read from each map returned by
	 * getEthernetInterfaces.
	 */
	public static final String KEY_NAME="name";
	public static final String KEY_ENABLED="enabled";
	public static final String KEY_DEFAULTGATEWAY="DefaultGateway";
	public static final String KEY_IPADDRESS="IPAddress";
	public static final String KEY_MTU="MTU";
	public static final String KEY_USEARP="UseARP";
	public static final String KEY_USEDHCP="UseDHCP";
	public static final String KEY_MODE="Mode";
	public static final String KEY_USERDATA="userdata";
	public static final String KEY_IPV6ADDRESS="IPv6Address";
	public static final String KEY_DEFAULTIPV6GATEWAY="DefaultIPv6Gateway";
	public static final String KEY_USEIPV6="UseIPv6";
	public static final String KEY_USESLAAC="UseSLAAC";
	public static final String KEY_DADTRANSMITS="DADTransmits";
	public static final String KEY_DADRETRANSMITTIMER="DADRetransmitTimer";
	public static final String KEY_IPV4GWMETRIC="IPv4GwMetric";
	public static final String KEY_IPV6GWMETRIC="IPv6GwMetric";
	public static final String KEY_MACADDRESS="MACAddress";
	
	public static final String MODE_AUTO="Auto";
	public static final String MODE_10BaseT_FD="10baseT-FD";
	public static final String MODE_10BaseT_HD="10baseT-HD";
	public static final String MODE_100BaseTx_FD="100baseTx-FD";
	public static final String MODE_100BaseTx_HD="100baseTx-HD";
	public static final String MODE_1000BaseTx_FD="1000baseTx-FD";
	public static final String MODE_10000BaseTx_FD="10000baseTx-FD";

	/**
	 * Status codes. 0 is success, 1-44 and 100-115 are two separate groups, and 255 is undefined.
	 * The 500 that the wrappers below return for bad arguments is not one of these codes.
	 */
	public static final int NWCONF_SUCCESS=0;
	public static final int NWCONF_INVALID_NAME_ERR=1;
	public static final int NWCONF_LINKPARM_ERR=2;
	public static final int NWCONF_UPDOWN_ERR=3;
	public static final int NWCONF_DELETE_ADDRESS_ERR=4;
	public static final int NWCONF_DELETE_ROUTES_ERR=5;
	public static final int NWCONF_ADD_ROUTE_ERR=6;
	public static final int NWCONF_ROUTE_REFRESH_ERR=7;
	public static final int NWCONF_MANIPULATE_CHAIN_ERR=8;
	public static final int NWCONF_ADD_ADDRESS_ERR=9;
	public static final int NWCONF_UPDATE_PRULES_ERR=10;
	public static final int NWCONF_ADD_SUBNET_ERR=11;
	public static final int NWCONF_ADD_GATEWAY_ERR=12;
	public static final int NWCONF_FILTER_POLICY_ERR=13;
	public static final int NWCONF_FILTER_TABLE_FLUSH_ERR=14;
	public static final int NWCONF_FILTER_CHAIN_DELETE_ERR=15;
	public static final int NWCONF_FILTER_CHAIN_CREATE_ERR=16;
	public static final int NWCONF_IFS_ISOLATION_ERR=17;
	public static final int NWCONF_ADD_FILTER_RULE_ERR=18;
	public static final int NWCONF_GENERICINIT_ERR=19;
	public static final int NWCONF_ETHERNET_MODE_ERR=20;
	public static final int NWCONF_ALLOC_ROUTE_ERR=21;
	public static final int NWCONF_SET_MAC_ERR=22;
	public static final int NWCONF_ADD_VLAN_ERR=23;
	public static final int NWCONF_SET_PRIO_ERR=24;
	public static final int NWCONF_DELETE_VLAN_ERR=25;
	public static final int NWCONF_MODPROBE_ERR=26;
	public static final int NWCONF_NO_BONDING=27;
	public static final int NWCONF_ADD_AGG_ERR=28;
	public static final int NWCONF_INVALID_AGG_MEMBER=29;
	public static final int NWCONF_AGG_MEMBER_UP=30;
	public static final int NWCONF_ADD_AGG_MEMBER_ERR=31;
	public static final int NWCONF_INVALID_MODE_FOR_ETH=32;
	public static final int NWCONF_MODE_NOT_SUPPORTED=33;
	public static final int NWCONF_NO_DRIVER_INFO_AVAILABLE=34;
	public static final int NWCONF_DEL_STRICT_CHAIN_ERR=35;
	public static final int NWCONF_DEL_RELAXED_CHAIN_ERR=36;
	public static final int NWCONF_DEL_VIPA_ERR=37;
	public static final int NWCONF_DEL_VIPA_RULE_ERR=38;
	public static final int NWCONF_ADD_STRICT_CHAIN_ERR=39;
	public static final int NWCONF_ADD_RELAXED_CHAIN_ERR=40;
	public static final int NWCONF_ADD_VIPA_ERR=41;
	public static final int NWCONF_ADD_VIPA_RULE_ERR=42;
	public static final int NWCONF_INVALID_VIP_ADDRESS=43;
	public static final int NWCONF_MTU_NOT_SUPPORTED=44;
	public static final int NWCONF_INVALID_DATA=100;
	public static final int NWCONF_ENABLED_NOIPADDR=101;
	public static final int NWCONF_NO_IPADDRESS_CONF=102;
	public static final int NWCONF_NETPROCCESSING_FAILED=103;
	public static final int NWCONF_OUT_OF_MEMORY=104;
	public static final int NWCONF_NOSERVICE=105;
	public static final int NWCONF_NOIFNAME=106;
	public static final int NWCONF_ADDRESS_INVALID=107;
	public static final int NWCONF_NO_INTERFACES_FOUND=108;
	public static final int NWCONF_WRITE_CONFIG_ERR=109;
	public static final int NWCONF_FINDNAME_ERR=110;
	public static final int NWCONF_INDEX_FAILURE=111;
	public static final int NWCONF_JNPROCESS=112;
	public static final int NWCONF_INTERFACE_EXISTS=113;
	/**
	 * Maximum number of Aggregates
	 */
	public static final int NWCONF_MAX_AGGS_ERR=114;
	/**
	 * Delete an Aggregate that is under a VLAN
	 */
	public static final int NWCONF_DEL_AGG_UNDER_VLAN_ERR=115;
	public static final int NWCONF_UNDEFINED=255;
	
	/**
	 * List all configured ethernet interfaces. <br>
	 */
	public static Map<String,String>[] getEthernetInterfaces() throws BedrockException {
		synchronized (syncLock) {
			return _getEthernetInterfaces();
		}
	}

	/**
	 * Return the current configurations of the specified interface.
	 * @param interfaceName Name of the interface
	 */
	public static Map<String,String> getEthernetInterface(String interfaceName) throws BedrockException {
		synchronized (syncLock) {
			return _getEthernetInterface(interfaceName);
		}
	}

	/**
	 * Sets the configurations for the specified interface.<br>
	 * Example:<br>
	 * 	<pre>
	 *   	Map<String,String> args = new HashMap<String,String>();<br>
	 * 		args.put(EthernetInterfaces.KEY_NAME, "eth0");<br>
	 * 		args.put(EthernetInterfaces.KEY_ENABLED, "true");<br>
	 * 		args.put(EthernetInterfaces.KEY_DEFAULTGATEWAY, "192.168.56.1");<br>
	 * 		args.put(EthernetInterfaces.KEY_IPADDRESS, "10.0.0.10");<br>
	 * 		EthernetInterfaces.setEthernetInterface(args);
	 * 	</pre>
 	 * @param interfaceParameters a Map containing the information for the interface to be set
 	 * interfaceParameters keys are 
 	 * 			<pre>
 	 * 			EthernetInterfaces.KEY_NAME
 	 * 			EthernetInterfaces.KEY_ENABLED
 	 * 			EthernetInterfaces.KEY_DEFAULTGATEWAY
 	 * 			EthernetInterfaces.KEY_IPADDRESS
 	 * 			EthernetInterfaces.KEY_MTU
 	 * 			EthernetInterfaces.KEY_USEARP
 	 * 			EthernetInterfaces.KEY_USEDHCP
 	 * 			EthernetInterfaces.KEY_MODE
 	 * 			EthernetInterfaces.KEY_IPV6ADDRESS<p>
 	 * 			EthernetInterfaces.KEY_DEFAULTIPV6GATEWAY
 	 * 			EthernetInterfaces.KEY_USEIPV6
 	 * 			EthernetInterfaces.KEY_USESLAAC
 	 * 			EthernetInterfaces.KEY_DADTRANSMITS
 	 * 			EthernetInterfaces.KEY_DADRETRANSMITTIMER
 	 * 			EthernetInterfaces.KEY_IPV4GWMETRIC
 	 * 			EthernetInterfaces.KEY_IPV6GWMETRIC<p>
 	 * 			EthernetInterfaces.KEY_MACADDRESS
 	 * 			EthernetInterfaces.KEY_USERDATA (user defined data)
 	 * 			</pre>
	 * @exception BedrockException if the parameter map is null
	 */
	public static int setEthernetInterface( Map<String, String> interfaceParameters ) throws BedrockException {
		// Must run before the arrays are built. It throws on a null map and strips null or empty
		// keys and null values, so neither array carries them. The caller's map is changed in
		// place.
		filterBadValues(interfaceParameters);
		// keyNames[i] must pair with values[i]. Both arrays come from the same unchanged map, and
		// keySet() and values() walk it in the same order.
		String keyName[] = (String[]) interfaceParameters.keySet().toArray(new String[interfaceParameters.size()]);
		String valueName[] = (String[]) interfaceParameters.values().toArray(new String[interfaceParameters.size()]);
		// Only the native call is locked. The map must not change between filtering and this
		// point.
		synchronized (syncLock) {
			return _setEthernetInterface( keyName, valueName );	
		}
	}
	
	/**
	 * Resets the configurations for the specified interface.
	 * @param interfaceName Name of the interface
	 * @return A status indicator, 500 for a missing interface name.
	 */
	public static int clearEthernetInterface( String interfaceName ) throws BedrockException {
		// A null or empty name returns 500 without taking the lock or calling native code.
		if( interfaceName == null || interfaceName.equals("") )
			return 500;
		
		synchronized (syncLock) {
			return _clearEthernetInterface(interfaceName);
		}
	}

	/**
	 * List names for all configured ethernet interfaces. <br>
	 */
	public static String[] getInterfaceNames() throws BedrockException {
		return _getInterfaceNames();
	}

	/**
	 * List status for all ethernet interfaces. <br>
	 */
	public static EthernetInterfaceStatus[] getEthernetInterfaceStatuses() throws BedrockException {
		// First collects names through KEY_NAME, then queries each one. statuses[i] matches the
		// i-th interface listed.
		Map<String, String> [] IFList =_getEthernetInterfaces();
		String [] nameList = new String[IFList.length];
		for ( int i=0; i<IFList.length; i++ ) {
			nameList[i] = IFList[i].get(KEY_NAME);
		}
		EthernetInterfaceStatus [] statuses = new EthernetInterfaceStatus[IFList.length];
		for ( int i=0; i<nameList.length; i++ ) {
			statuses[i] = getEthernetInterfaceStatus(nameList[i]);
		}
		
		return statuses;
	}
	
	/**
	 * List status for one ethernet interface. <br>
	 */
	public static EthernetInterfaceStatus getEthernetInterfaceStatus(String interfaceName) throws BedrockException {
		return _getEthernetInterfaceStatus(interfaceName);
	}
	
	/**
	 * List status for all aggregate interfaces. <br>
	 */
	public static EthernetInterfaceStatus[] getAggregateInterfaceStatuses() throws BedrockException {
		// Returns an empty array, not null, when ServiceUtils cannot be created or yields no name
		// list.
		List<String> nameList = null;
		EthernetInterfaceStatus[] statuses = null;
		ServiceUtils serviceutils = ServiceUtils.createServiceUtils();
		if (null != serviceutils) {
			nameList = serviceutils.getNamesofObject("default", "aggregate-interface");
		}
		// A null list counts as zero, so the loop never dereferences it.
		int	count = (null == nameList) ? 0 : nameList.size();
		statuses = new EthernetInterfaceStatus[count];
		for (int i = 0; i < count; i++) {
			statuses[i] = getAggregateInterfaceStatus(nameList.get(i));
		}
		return statuses;
	}

	/**
	 * List status for one aggregate interface. <br>
	 */
	public static EthernetInterfaceStatus getAggregateInterfaceStatus(String interfaceName) throws BedrockException {
		return _getAggregateStatus(interfaceName);
	}
	
	/**
	 * List status for all VLAN interfaces. <br>
	 */
	public static EthernetInterfaceStatus[] getVLANInterfaceStatuses() throws BedrockException {
		// Same shape as getAggregateInterfaceStatuses, but reads "vlan-interface" names. A missing
		// service or list gives an empty array.
		List<String> nameList = null;
		EthernetInterfaceStatus[] statuses = null;
		ServiceUtils serviceutils = ServiceUtils.createServiceUtils();
		if (null != serviceutils) {
			nameList = serviceutils.getNamesofObject("default", "vlan-interface");
		}
		int	count = (null == nameList) ? 0 : nameList.size();
		statuses = new EthernetInterfaceStatus[count];
		for (int i = 0; i < count; i++) {
			statuses[i] = getVLANInterfaceStatus(nameList.get(i));
		}
		return statuses;
	}

	/**
	 * List status for one VLAN interface. <br>
	 */
	public static EthernetInterfaceStatus getVLANInterfaceStatus(String interfaceName) throws BedrockException {
		return _getVLANStatus(interfaceName);
	}
	
	/**
	 * The map must be mutable and must accept remove(null), as HashMap does. Maps that reject null
	 * keys or changes throw here instead.
	 */
	private static void filterBadValues( Map<String, String> interfaceParameters ) throws BedrockException {
		if (interfaceParameters==null) {
			throw new BedrockException("NULL interface specified");
		}

		interfaceParameters.remove("");
		interfaceParameters.remove(null);

		// drop every entry whose value is null
		Collection<String> c = interfaceParameters.values();
		while (c.remove(null)) ;
	}
	
	/**
	 * Adds the specified VIP/VIPA address to the specified interface.
	 * @param interfaceName name of the interface
	 * @param vip VIP/VIPA address
	 * @return A status indicator, 500 for bad args.
	 */
	public static int addVIPToInterface(String interfaceName, String vip ) throws BedrockException {
		// Either argument null or empty returns 500 before locking; the native code is never
		// called with it.
		if( interfaceName == null || interfaceName.equals("") )
			return 500;
		if( vip == null || vip.equals("") )
			return 500;
		
		synchronized (syncLock) {
			return _addVIPToInterface(interfaceName, vip);
		}
	}
	
	/**
	 * Removes the specified VIP/VIPA address from the specified interface.
	 * @param interfaceName name of the interface
	 * @param vip VIP/VIPA address
	 * @return A status indicator, 500 for bad args.
	 */
	public static int removeVIPFromInterface(  String interfaceName, String vip ) throws BedrockException {
		// Same argument rule as addVIPToInterface: either value null or empty returns 500.
		if( interfaceName == null || interfaceName.equals("") )
			return 500;
		if( vip == null || vip.equals("") )
			return 500;
		
		synchronized (syncLock) {
			return _removeVIPFromInterface(interfaceName, vip);
		}
	}
	
	/**
	 * Adds the specified VIP/VIPA address to 'lo' loopback interface.
	 * @param vip VIP/VIPA address
	 * @return A status indicator, 500 for bad args.
	 */
	public static int addVIPToLoopback( String vip ) throws BedrockException {
		// Only the address is checked; the target interface is fixed by the native call.
		if( vip == null || vip.equals("") )
			return 500;
		
		synchronized (syncLock) {
			return _addVIPToLoopback(vip);
		}
	}
	
	/**
	 * Removes the specified VIP/VIPA address from 'lo' loopback interface.
	 * @param vip VIP/VIPA address
	 * @return A status indicator, 500 for bad args.
	 */
	public static int removeVIPFromLoopback( String vip ) throws BedrockException {
		if( vip == null || vip.equals("") )
			return 500;
		
		synchronized (syncLock) {
			return _removeVIPFromLoopback(vip);
		}
	}
	
	/**
	 * Update interface mac address and set it immediately without reboot the appliance.
	 * @param interfaceName name of the interface
	 * @param macAddress new MAC address
	 * @return A status indicator, 500 for bad args.
	 */
	public static int setHWAddressImmediate(String interfaceName, String macAddress) throws BedrockException {
		// Both name and MAC must be non-empty, or 500 is returned without touching the interface.
		if( interfaceName == null || interfaceName.equals("") )
			return 500;
		if( macAddress == null || macAddress.equals("") )
			return 500;

		synchronized (syncLock) {
			return _setHWAddressImmediate(interfaceName,macAddress);
		}
	}
	/**
	 * Reset interface mac address back to original saved macadddress immediately without reboot the appliance.
	 * @param interfaceName name of the interface
	 * @return A status indicator, 500 for bad args.
	 */
	public static int resetHWAddressImmediate(String interfaceName) throws BedrockException {
		// A null or empty name returns 500; otherwise the native call restores the saved address.
		if( interfaceName == null || interfaceName.equals("") )
			return 500;
		
		synchronized (syncLock) {
			return _resetHWAddressImmediate(interfaceName);
		}
	}
	/**
	 * Private static lock shared by every synchronized wrapper here. Code outside this class
	 * cannot join or block it.
	 */
	private static Object syncLock = new Object();
	
	private static native Map<String,String>[] _getEthernetInterfaces() throws BedrockException;
	private static native Map<String,String> _getEthernetInterface(String interfaceName) throws BedrockException;
	/**
	 * keyNames and values are parallel arrays of equal length, built by setEthernetInterface.
	 */
	private static native int _setEthernetInterface( String[] keyNames, String[] values ) throws BedrockException;
	private static native int _clearEthernetInterface( String interfaceName ) throws BedrockException;
	private static native String[] _getInterfaceNames() throws BedrockException;
	private static native EthernetInterfaceStatus _getEthernetInterfaceStatus(String interfaceName) throws BedrockException;
     
	private static native Map<String,String>[] _getAggregateInterfaces() throws BedrockException;
	private static native EthernetInterfaceStatus _getAggregateStatus(String interfaceName) throws BedrockException;
	private static native Map<String,String>[] _getVLANInterfaces() throws BedrockException;
	private static native EthernetInterfaceStatus _getVLANStatus(String interfaceName) throws BedrockException;
	private static native int _addVIPToInterface(String interfaceName, String vip) throws BedrockException;
	private static native int _removeVIPFromInterface(  String interfaceName, String vip ) throws BedrockException;
	private static native int _addVIPToLoopback( String vip ) throws BedrockException;
	private static native int _removeVIPFromLoopback( String vip ) throws BedrockException;
	private static native int _setHWAddressImmediate(String interfaceName, String macAddress) throws BedrockException;
	private static native int _resetHWAddressImmediate(String interfaceName) throws BedrockException;

}
