/*
 * Exposes aggregate network interface operations to Groovy scripts as closures bound to one shared
 * instance. It translates between flat script-side maps with underscore keys and nested
 * StructValue, ArrayValue and SimpleValue configuration trees. Create fills defaults from the
 * first member's Ethernet record and builds a fresh tree with buildStructValue. Update fetches the
 * current tree, changes it in place with updateStructValue, writes it back, then optionally
 * applies an admin state. Member add and remove edit the fetched tree's member array and write the
 * whole tree back. Reads and writes go through invokeMethod to the AggregateInterfaces.groovy and
 * EthernetInterfaces.groovy scripts, and every public operation except getAggregateInterfaces acts
 * only when BedrockUtils.isBedrock() is true.
 */
package zero.groovy.bindings;

import com.ibm.bedrock.BedrockUtils;
import com.ibm.bedrock.config.AdminState;
import com.ibm.bedrock.config.ArrayValue;
import com.ibm.bedrock.config.ReturnCode;
import com.ibm.bedrock.config.SimpleValue;
import com.ibm.bedrock.config.StructValue;
import com.ibm.bedrock.config.Value;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Extends InvokeBindings for its invokeMethod, which each operation calls with a script path, a
 * method name and arguments. Public operations take and return Object so Groovy scripts can pass
 * loosely typed values and get back either data or a ReturnCode.
 */
public class AggregateInterfacesBindings extends InvokeBindings {
	/**
	 * Single instance that every registered closure targets. The class declares no instance
	 * fields, so calls through it share only static data.
	 */
	private static final AggregateInterfacesBindings SINGLETON = new AggregateInterfacesBindings();
	@SuppressWarnings("unchecked")
	private static final Map<String, Object> METHOD_CLOSURES = new java.util.HashMap<String, Object>();
	/**
	 * Used as the source-class argument of every log call and as the logger name.
	 */
	private static final String CLASS_NAME = AggregateInterfacesBindings.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	static {
		// A MethodClosure dispatches by method name on SINGLETON when it is called. The string
		// must therefore match a public method exactly, or the script-side call fails only when it
		// is invoked.
		METHOD_CLOSURES.put("createAggregateInterface", new MethodClosure(
				SINGLETON, "createAggregateInterface"));
		METHOD_CLOSURES.put("deleteAggregateInterface", new MethodClosure(
				SINGLETON, "deleteAggregateInterface"));
		METHOD_CLOSURES.put("getAggregateInterfaces", new MethodClosure(
				SINGLETON, "getAggregateInterfaces"));
		METHOD_CLOSURES.put("getAggregateInterface", new MethodClosure(
				SINGLETON, "getAggregateInterface"));
		METHOD_CLOSURES.put("updateAggregateInterface", new MethodClosure(
				SINGLETON, "updateAggregateInterface"));
		// Eight operations are registered in total. The private helpers containsGbeMembers,
		// isAMember, buildStructValue and updateStructValue are not reachable from scripts.
		METHOD_CLOSURES.put("addMemberInterface", new MethodClosure(SINGLETON,
				"addMemberInterface"));
		METHOD_CLOSURES.put("getCandidateMemberInterfaces", new MethodClosure(
				SINGLETON, "getCandidateMemberInterfaces"));
		METHOD_CLOSURES.put("removeMemberInterface", new MethodClosure(
				SINGLETON, "removeMemberInterface"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> config) {
		// Must run before the putAll below so the closures win any name clash.
		super.addVariables(config);
		config.putAll(METHOD_CLOSURES);
	}

	@SuppressWarnings("unchecked")
	public Object createAggregateInterface(Object aggMap)
			throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "createAggregateInterface";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		try{
		if (BedrockUtils.isBedrock()) {
			if (aggMap != null && aggMap instanceof Map) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"11111111111111111111111111");
				// Only key presence is checked, so a key present with a null value passes here.
				// buildStructValue later skips null member, policy and address values.
				if (!((Map) aggMap).containsKey("name")
						|| !((Map) aggMap).containsKey("address")
						|| !((Map) aggMap).containsKey("member")
						|| !((Map) aggMap).containsKey("aggregation_policy") ) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"2222222222222222222222222222");
					LogHelper.log(logger,
							Level.INFO,
							CLASS_NAME,
							methodName,
							"Missing interface parameters. Needed name, ipaddress, aggregation policy and member at least.");
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"33333333333333333333333333333");
					return ReturnCode.kwValidationFailed;
				}

				// The member value must be an ArrayList of Strings. Any other List type makes this
				// cast throw, and the catch below turns that into kwInternalError.
				ArrayList lst = (ArrayList) ((Map) aggMap).get("member");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"4444444444444444444444444444444444");
				if (lst != null && lst.size() > 0) { // missing mtu, gateway and
														// use_dhcp are taken from
														// the first member
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"5555555555555555555555555555555");
					// Only the first member is consulted. For example, member ["eth1","eth2"]
					// takes its defaults from eth1 alone.
					String member = (String) lst.get(0);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"6666666666666666666666666666666666");
					// Returns the member's settings as a flat map with underscore keys. A null
					// result skips all defaulting below, including the address mapping, so the
					// address then reaches buildStructValue only if the caller supplied ipaddress
					// or ipv6address directly.
					Map enet = (Map) invokeMethod(
							"groovy/rainmaker/appliance/EthernetInterfaces.groovy",
							"getEthernetInterface", member);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"777777777777777777777777777777");
					if (enet != null) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"888888888888888888888888888888");
						// An explicit mtu from the caller wins. Otherwise the member's value is
						// copied even if it is null, and buildStructValue ignores a null mtu.
						if (!((Map) aggMap).containsKey("mtu")) {
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"1111111111100000000000000");
							((Map) aggMap).put("mtu", enet.get("mtu"));
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"1111111111122222222222222222");
						}

						// The address family is chosen from the member record, not from the
						// address text. If the member has an ipv6_default_gateway key, address is
						// stored as ipv6address; otherwise it is stored as ipaddress.
						if (enet.containsKey("ipv6_default_gateway")) // ipv6
						{
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"111111111113333333333333333");
							((Map) aggMap).put("ipv6address",
									(String) ((Map) aggMap).get("address"));
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"111111111114444444444444444");
							// When the caller gave no ipv6_default_gateway, the member's gateway
							// is stored as defaultipv6gateway, which is the key buildStructValue
							// reads for IPv6.
							if (!((Map) aggMap)
									.containsKey("ipv6_default_gateway")) {
								LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
										"111111111555555555555555");
								((Map) aggMap).put("defaultipv6gateway",
										enet.get("ipv6_default_gateway"));
								LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
										"1111111111666666666666666666");
							}
						} else {
							((Map) aggMap).put("ipaddress",
									(String) ((Map) aggMap).get("address"));
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"111111111117777777777777777");
							// For IPv4, defaultgateway ends up holding the caller's
							// ipv4_default_gateway when present, and the member's otherwise.
							// buildStructValue only reads defaultgateway.
							if (!((Map) aggMap)
									.containsKey("ipv4_default_gateway")) {
								LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
										"1111111188888888888888888");
								((Map) aggMap).put("defaultgateway",
										enet.get("ipv4_default_gateway"));
								LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
										"11111111119999999999999999");
							} else {
								((Map) aggMap).put("defaultgateway",
										((Map) aggMap).get("ipv4_default_gateway"));
							}
						}

						// buildStructValue treats anything but the exact string "true" as false,
						// so a null copied from the member becomes "false".
						if (!((Map) aggMap).containsKey("use_dhcp")) {
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"2222222222222220000000000000");
							((Map) aggMap).put("use_dhcp", enet.get("use_dhcp"));
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"2222222222222222111111111111");
						}

					}
				}
				// buildStructValue copies only the keys it recognises. Caller keys such as address
				// or ipv4_default_gateway reach the struct only through the derived keys set
				// above.
				StructValue aggregate = (StructValue) buildStructValue((Map) aggMap);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"222222222222222233333333333");
				if (aggregate != null) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"2222222222222222444444444444444");
					// The script's result, whatever its type, is returned to the caller unchanged.
					Object obj = invokeMethod(
							"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
							"createAggregateInterface", aggregate);
					return obj;
				}

			}
		}
		}catch(Exception e){
			// Any exception in validation, the member lookup, the conversion or the script call
			// ends here. The message and the full toString are logged as separate entries.
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
			"exit with exception:"+e.getMessage());
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
			"exit with exception:"+e.toString());
			return ReturnCode.kwInternalError; 
		}
		
		
		
		// Reached when not on Bedrock, when the argument is null or not a Map, or when the struct
		// came back null. The argument's class name, or a fixed text for null, is logged for
		// diagnosis.
		String aggMapString = "aggMap is empty";
		
		if(aggMap != null)
			aggMapString = aggMap.getClass().getName();
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"exit without the loop:"+ aggMapString);
		return ReturnCode.kwInternalError; 
	}

	@SuppressWarnings("unchecked")
	public Object deleteAggregateInterface(Object id) throws FileNotFoundException,
			NoSuchMethodException {
		final String methodName = "deleteAggregateInterface";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		if (BedrockUtils.isBedrock()) {
			if (id != null && id instanceof String) {
				Object obj = invokeMethod(
						"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
						"deleteAggregateInterface", id);
				return obj;
			}
		}
		
		String idString = "id is null";
		
		if(id != null)
			idString = id.getClass().getName();
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"exit without the loop:"+idString);
		return ReturnCode.kwInternalError; 
	}

	@SuppressWarnings("unchecked")
	public Object getAggregateInterfaces() throws FileNotFoundException,
			NoSuchMethodException {
		final String methodName = "getAggregateInterfaces";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		List lst = (List) invokeMethod(
				"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
				"getAggregateInterfaces" );
		return lst;
	}

	@SuppressWarnings("unchecked")
	public Object getAggregateInterface(Object id) throws FileNotFoundException,
			NoSuchMethodException {
		final String methodName = "getAggregateInterface";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		Map result = null;
		if (BedrockUtils.isBedrock()) {
			Value agg = (Value) invokeMethod(
					"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
					"getAggregateInterface", id);
			// Created before the type check, so a missing interface on Bedrock yields an empty map
			// rather than null. buildStructValue and updateStructValue call containsKey directly
			// on this result.
			result = new HashMap();
			if (agg != null && agg instanceof StructValue) {
				Set keySet = ((StructValue) agg).keySet();
				// Keys are visited in the struct's iteration order. When two sources write the
				// same result key, the later one wins, for example a userdata entry and a
				// same-named field.
				for (String key : (Set<String>) keySet) {
					// This if has no braces. The try statement below is its whole then-branch, and
					// the else further down pairs with this if.
					if (key.equals("userdata"))
						try {
							Value userdata = ((StructValue) agg).get("userdata");
							if (userdata != null) {
								// A simple userdata holds JSON text, which is decoded, cast to Map
								// and merged. For example, {"private_ip":"true"} adds
								// private_ip=true to the result.
								if (userdata instanceof SimpleValue) {
									result.putAll((Map) Json.decode(((SimpleValue) userdata)
											.getValue()));
								} else if (userdata instanceof ArrayValue) {
									// An array userdata is encoded to JSON from all elements
									// except its last, then decoded again. If that does not yield
									// a Map, the cast throws and the catch below returns whatever
									// was gathered so far.
									result.putAll((Map) Json.decode(Json.encode(((ArrayValue) userdata)
											.subList(0,((ArrayValue) userdata).size()-1))));
								}
							}
						} catch (Exception e) {
							// A decode failure returns the partial result at once, and any
							// remaining struct keys are not visited.
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "exit with exception:"+e.toString());
							return result;
						}
					else {
						Value val = ((StructValue) agg).get(key);
						if (val != null && val instanceof SimpleValue) {
							// For example, aggregation-policy becomes aggregation_policy, which
							// matches the names buildStructValue and updateStructValue accept.
							// Top-level keys keep their case; only nested keys are lower-cased.
							if (key.contains("-"))
								result.put(key.replaceAll("-", "_"),
								((SimpleValue) val).getValue());
							else
							result.put(key,
									((SimpleValue) val).getValue());
						}
						else if (val instanceof ArrayValue ) {
							// Of the top-level arrays, only member is mapped; any other
							// array-valued key is left out of the result.
							if("member".equals(key)){
								if (val != null) {
									List lst = new ArrayList();
									for (Iterator iter= ((ArrayValue)val).iterator(); iter.hasNext(); ) {
										// Each element is cast to SimpleValue. A non-simple
										// element throws ClassCastException, and since only the
										// userdata branch is inside a try, that exception
										// propagates to the caller.
										SimpleValue s = (SimpleValue) iter.next();
										if (s!=null){
											String str = s.getValue();
											if (str != null && !str.equals("")){
												lst.add(s.getValue());
											}
										}
									}
									result.put(key, lst);
								}
							}
						}else if (val instanceof StructValue) {
							// Flattens one level of nesting. For example, ip.use-dhcp "true"
							// becomes use_dhcp "true" at the top of the result.
							Set eth = (Set) (((StructValue) val).keySet());
							for (String valKey : (Set<String>) eth) {
								Value key2Value = ((StructValue) val)
										.get(valKey);
								if (key2Value instanceof SimpleValue) {
									result.put(
											valKey.toLowerCase().replaceAll(
													"-", "_"),
											((SimpleValue) key2Value)
													.getValue());
								} else if (key2Value instanceof ArrayValue) {
									// ip address
									if ("address".equals(valKey)) {
										for (Iterator iter = ((ArrayValue) key2Value)
												.iterator(); iter.hasNext();) {
											Value val2 = (Value) iter.next();
											if (val2 != null
													&& val2 instanceof SimpleValue) {
												String str = ((SimpleValue) (val2))
														.getValue();
												if (str != null
														&& !str.equals("")) {
													if (eth
															.contains("ipv6-default-gateway"))
														result.put("ipv6address", str);
													else
														result.put(valKey, str);
												}
											}
										}
									} else {
										if ("static-route".equals(valKey)) {
											// static routes are not mapped
										}
									}
								} else if (key2Value instanceof StructValue) {
									// For a second-level struct such as ipv4-default-gateway
									// {gateway: g}, the entry comes out as ipv4_default_gateway=g.
									// That is the key createAggregateInterface reads from a
									// member's record.
									Set eth2 = (Set) (((StructValue) key2Value)
											.keySet());
									for (String key3 : (Set<String>) eth2) {
										Value val3 = ((StructValue) key2Value)
												.get(key3);
										// the nested value is stored under the enclosing key
										if (val3 instanceof SimpleValue) {
											result.put(valKey.toLowerCase()
													.replaceAll("-", "_"),
													((SimpleValue) val3)
															.getValue());
										}
									}
								}
							}
						}
					}
				}
				return result;
			}
		}
		// Reached when not on Bedrock, where result is still null, or when the stored value was
		// not a struct, where result is an empty map. It logs the id argument's class.
		String agg = "agg is null";
		
		if(id != null)
			agg = id.getClass().getName();
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"exit without the loop:"+agg);
		return result;
	}

	@SuppressWarnings("unchecked")
	public Object updateAggregateInterface(Object aggMap)
			throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "updateAggregateInterface";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		// Starts as kwInternalError, so a missing or empty name falls through to the final return
		// with that code.
		ReturnCode ret = ReturnCode.kwInternalError;
		try{
		if (BedrockUtils.isBedrock() && aggMap instanceof Map) {

			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"11111111111111111111111111");
			// The name value doubles as the lookup id. A non-String value throws here and is
			// caught as kwInternalError.
			String id = (String) ((Map) aggMap).get("name");
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"222222222222222222222222222");
			if (id != null && id.length() > 0) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333333333333333333333");
				// A non-struct result makes this cast throw. A null result passes, but
				// updateStructValue then fails on oldStruct.get; both cases are caught below as
				// kwInternalError.
				StructValue oldStruct = (StructValue) invokeMethod(
						"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
						"getAggregateInterface", id);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"4444444444444444444444444444444");
				StructValue newStruct = updateStructValue((Map) aggMap,
						oldStruct);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"55555555555555555555555");
				if (newStruct != null) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"6666666666666666666666");
					// A failed write returns early, so the admin state is left unchanged in that
					// case.
					ret = (ReturnCode) invokeMethod(
							"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
							"updateAggregateInterface", newStruct);
						if (ReturnCode.kwOK != ret){
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"could not update aggregate intreface: " + id);
							return ret;
					 }
				}
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"777777777777777777777");
				// check for admin state.
				if (((Map) aggMap).get("madminstate") != null) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"888888888888888888888");
					// A non-String madminstate throws ClassCastException, which the outer catch
					// turns into kwInternalError.
					String state = (String) ((Map) aggMap).get("madminstate");
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"999999999999999999999999");
					// Only the exact string "enabled" enables. Any other value, such as "Enabled"
					// or "on", selects kwDisabled.
					AdminState madminstate = AdminState.kwEnabled;
					if (state.equals("enabled")) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"1111111111111000000000000");
						madminstate = AdminState.kwEnabled;
					} else {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"1111111111111112222222222222");
						madminstate = AdminState.kwDisabled;
					}
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"11111111111111113333333333333333");
					// This is a separate script call made after the configuration write. If it
					// fails, the configuration change has already been applied and stays in place.
					ReturnCode result = (ReturnCode) invokeMethod(
							"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
							"setAdminState", id, madminstate);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111111111114444444444444444");

					if (ReturnCode.kwOK != result) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"111111111111111555555555555555");
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"could not enable aggregate intreface: " + id);
						return result;
					}
				}

			}
		} else {
			// Reached when not on Bedrock or when the argument is not a Map, including null.
			String aggMap2 = "input object is not a Map";
			
			if(aggMap != null)
				aggMap2 = aggMap.getClass().getName();

			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
			"exit without the loop:"+ aggMap2);
			return ReturnCode.kwInternalError; 
		}
		}catch(Exception e){
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
			"exit with exception:"+e.toString());
			return ReturnCode.kwInternalError; 
			
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public Object addMemberInterface(Object aggId, Object memberId)
			throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "addMemberInterface";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		if (BedrockUtils.isBedrock() && memberId != null) {
			Boolean enabled = (Boolean) invokeMethod(
					"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
					"isEthernetInterfaceEnabled", memberId);
			// Returns Boolean false, not a ReturnCode, when the script reports the interface
			// enabled. A null result throws NullPointerException on unboxing, and nothing in this
			// method catches it.
			if (enabled)
				return false;
			Value agg = (Value) invokeMethod(
					"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
					"getAggregateInterface", aggId);
			if (agg != null && agg instanceof StructValue) {
				// The fetched array is changed in place and put back under member before the whole
				// struct is sent to update.
				Value lst = ((StructValue) agg).get("member");
				if (lst != null && lst instanceof ArrayValue) {
					((ArrayValue) lst).add(new SimpleValue((String) memberId,
							false));
					((StructValue) agg).put("member", lst);
					Object result = invokeMethod(
							"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
							"updateAggregateInterface", agg);
					return result;
				}
			}
		}
		
		String memberString ="memberId is empty";
		if(memberId != null)
			memberString = memberId.getClass().getName();
		 
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"exit without the loop:"+memberString);
		return ReturnCode.kwInternalError; 
	}

	@SuppressWarnings("unchecked")
	public Object getCandidateMemberInterfaces(String aggId)
			throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "getCandidateMemberInterfaces";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		Object obj = null;
		if (BedrockUtils.isBedrock()) {
			// Computed once before the loop. It is false when the aggregate is missing or has no
			// members.
			boolean gbe = containsGbeMembers(aggId);
			ArrayList candidateNames = new ArrayList();
			// toArray into String[] throws ArrayStoreException if the script's list holds
			// non-String elements.
			String[] ethernetNames = (String[]) ((List) invokeMethod(
					"groovy/rainmaker/appliance/EthernetInterfaces.groovy",
					"getEthernetInterfaces")).toArray(new String[0]);
			for (int i = 0; i < ethernetNames.length; i++) {
				if (ethernetNames[i].startsWith("mgt")) {
					continue;
				}
				// isAMember fetches the aggregate again for each name. The script's
				// getAggregateInterface therefore runs once per non-mgt interface, plus once in
				// containsGbeMembers.
				if (!isAMember(aggId, ethernetNames[i])) {
					Boolean enabled = (Boolean) invokeMethod(
							"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
							"isEthernetInterfaceEnabled", ethernetNames[i]);
					// A null from the script throws NullPointerException on unboxing.
					if (enabled)
						continue;
					if (gbe && ethernetNames[i].contains("Gbe"))
						candidateNames.add(ethernetNames[i]);
					if (!gbe && !ethernetNames[i].contains("Gbe"))
						candidateNames.add(ethernetNames[i]);
				}
			}
			return candidateNames;
		}
		
		 
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				 "exit without the loop:candidateNames is empty");
		return obj; 
		
	}

	/**
	 * Looks only at the first element of member and returns true when its text contains "Gbe",
	 * matched case-sensitively. A missing aggregate, an empty array or a non-simple first element
	 * gives false, while a simple element with a null value throws. It makes no Bedrock check of
	 * its own; its only caller, getCandidateMemberInterfaces, checks before calling it.
	 */
	private boolean containsGbeMembers(String aggId)
			throws FileNotFoundException, NoSuchMethodException {
        LogHelper.log(logger, Level.INFO, CLASS_NAME,"containsGbeMembers", "entry");
			Value agg = (Value) invokeMethod(
					"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
					"getAggregateInterface", aggId);
			if (agg != null && agg instanceof StructValue) {
				Value lst = ((StructValue) agg).get("member");
				if (lst != null && lst instanceof ArrayValue && ((ArrayValue) lst).size() > 0) {
					Value v = ((ArrayValue) lst).get(0);
					if (v != null && v instanceof SimpleValue) {
						String member = ((SimpleValue) v).getValue();
						if (member.contains("Gbe"))
							return true;
					}
				}
			}
		return false;
	}

	/**
	 * Scans member linearly and compares each element's value to memberId with equals. A
	 * non-SimpleValue element throws ClassCastException. It returns false off Bedrock or for a
	 * null memberId.
	 */
	private boolean isAMember(String aggId, String memberId)
			throws FileNotFoundException, NoSuchMethodException {
        LogHelper.log(logger, Level.INFO, CLASS_NAME,"isAMember", "entry");
		if (BedrockUtils.isBedrock() && memberId != null) {
			Value agg = (Value) invokeMethod(
					"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
					"getAggregateInterface", aggId);
			if (agg != null && agg instanceof StructValue) {
				Value lst = ((StructValue) agg).get("member");
				if (lst != null && lst instanceof ArrayValue) {
					for (Iterator iter = ((ArrayValue) lst).iterator(); iter
							.hasNext();) {
						SimpleValue s = (SimpleValue) iter.next();
						if (s != null && memberId.equals(s.getValue()))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes the first entry equal to memberId from the aggregate's member array, writes the
	 * struct back through the script, and returns the script's result. If the aggregate, the array
	 * or the member is not found, it logs and returns kwInternalError.
	 */
	public Object removeMemberInterface(String aggId, String memberId)
			throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "removeMemberInterface";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		if (BedrockUtils.isBedrock() && memberId != null) {
			Value agg = (Value) invokeMethod(
					"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
					"getAggregateInterface", aggId);
			if (agg != null && agg instanceof StructValue) {
				Value lst = ((StructValue) agg).get("member");
				if (lst != null && lst instanceof ArrayValue) {
					// The loop returns right after a removal, so the index shift caused by
					// remove(i) never affects a later iteration, and only the first match is
					// removed.
					for (int i = 0; i < ((ArrayValue) lst).size(); i++) {
						Value v = ((ArrayValue) lst).get(i);
						if (v != null && v instanceof SimpleValue) {
							String m = ((SimpleValue) v).getValue();
							if (m != null && memberId.equals(m)) {
								((ArrayValue) lst).remove(i);
								((StructValue) agg).put("member", lst);
								Object result = invokeMethod(
										"groovy/rainmaker/appliance/AggregateInterfaces.groovy",
										"updateAggregateInterface", agg);
								return result;
							}
						}
					}
				}
			}
		}
		
		String memberString = "memberId is empty";
		
		if(memberId != null){
			memberString = memberId.getClass().getName();
		}
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"exit without the loop:"+memberString);
		
		return ReturnCode.kwInternalError;
	}

	@SuppressWarnings("unchecked")
	private StructValue<Value> buildStructValue(Map<?, ?> map) {
		final String methodName = "buildStructValue";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		StructValue aggStruct = new StructValue();
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"111111111111111111111111111");
		// These nodes are filled across loop iterations, because map keys arrive in any order, and
		// are attached after the loop.
		StructValue ip = new StructValue();
		ArrayValue addresses = new ArrayValue();
		// One struct serves both the IPv4 and IPv6 gateway branches. If both defaultgateway and
		// defaultipv6gateway are present, both ip entries point at this same struct, and its
		// gateway entry holds whichever key the loop reached last.
		StructValue gateway = new StructValue();
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"2222222222222222222222222222");
			String key = (String) iter.next();
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"33333333333333333333333333333333");
			if (key.equals("name")) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"44444444444444444444444444444444");
				aggStruct.put("name", new SimpleValue((String) map.get("name"),
						false));
			} else if (key.equals("use_dhcp")) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"555555555555555555555555555");
				// A non-String use_dhcp, such as a Boolean, throws ClassCastException here, and
				// this method does not catch it.
				String str = (String) map.get(key);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"66666666666666666666666666");
				SimpleValue dhcp = new SimpleValue();
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"77777777777777777777777777777");
				// Only the exact string "true" enables. A null, "TRUE" or "yes" all store "false".
				if (str != null && str.equals("true")) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"8888888888888888888888888888");
					dhcp.setValue("true");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"9999999999999999999999999");
					dhcp.setValue("false");
				}
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"11111111111111111111100000000000000");
				ip.put("use-dhcp", dhcp);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"11111111111111111112222222222222222");
			} else if (key.equals("ipaddress") && map.get("ipaddress") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"111111111111111333333333333333333333");
				// ipaddress and ipv6address append to the same array, so a map with both yields a
				// two-entry address list in key order.
				addresses.add(new SimpleValue((String) map.get("ipaddress"),
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"11111111111111111444444444444444");
			} else if (key.equals("ipv6address") && map.get("ipv6address") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111111111115555555555555555");
				addresses.add(new SimpleValue((String) map.get("ipv6address"),
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"111111111111116666666666666666");
			}else if (key.equals("defaultgateway")
					&& map.get("defaultgateway") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"11111111111111177777777777777777");
				gateway.put("gateway", new SimpleValue((String) map
						.get("defaultgateway"), false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"111111111111111188888888888888888");
				ip.put("ipv4-default-gateway", gateway);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111111111111999999999999999");
			}else if (key.equals("defaultipv6gateway")
					&& map.get("defaultipv6gateway") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"222222222222222222200000000000000");
				gateway.put("gateway", new SimpleValue((String) map
						.get("defaultipv6gateway"), false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"222222222222222211111111111111111");
				ip.put("ipv6-default-gateway", gateway);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"222222222222222233333333333333333");
			}else if (key.equals("mtu") && map.get("mtu") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"2222222222222222444444444444444");
				aggStruct.put("mtu", new SimpleValue((String) map.get("mtu"),
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"222222222222222255555555555555555");
			}
			else if (key.equals("private_ip") && map.get("private_ip") != null) {
				try{
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"22222222222222226666666666666666");
				// Merges a private_ip flag into the userdata JSON of the aggregate looked up by
				// the map's id key, not its name. If the lookup returns null, as it does off
				// Bedrock, containsKey throws and the catch returns.
				Map aggMap = (Map) getAggregateInterface((String) map.get("id"));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"2222222222222222777777777777777777");
				Map userData = null;
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"222222222222222288888888888888888888");
				if (aggMap.containsKey("userdata")) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"222222222222229999999999999999999");
					userData = (Map) Json.decode((String) aggMap.get("userdata"));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"33333333333333333300000000000000000");
				}
				if (userData == null){
					userData = new HashMap();
				}
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"333333333333333333111111111111111111111");
				// The branch condition guarantees a non-null value here. "enabled" stores "true";
				// any other value stores "false".
				userData.put("private_ip", map.get("private_ip").equals(
						"enabled") ? "true" : "false");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"333333333333333332222222222222222");
				String ud = Json.encode(userData, false);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333333333333444444444444444444");
				aggStruct.put("userdata", new SimpleValue(ud,
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"33333333333333335555555555555555555");
				}catch(Exception e){
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"exit with exception:"+e.toString());
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"333333333333333333366666666666666666");
					// Returns early with the struct built so far. It lacks the ip node and every
					// key the loop had not yet reached.
					return aggStruct;
				}
			} 
			else if (key.equals("member") && map.get("member") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333333333333337777777777777777777");
				// Members are copied into a new ArrayValue in list order. A non-String element
				// throws ClassCastException, which is not caught here.
				ArrayList m = (ArrayList) map.get("member");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333333333338888888888888888888");
				ArrayValue members = new ArrayValue();
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"33333333333333333333999999999999999999");
				Iterator memberIter = m.iterator();
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"4444444444444444444000000000000000000");
				while (memberIter.hasNext()) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"4444444444444444411111111111111111");
					members.add(new SimpleValue((String) memberIter.next(),
							false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"444444444444444442222222222222222222");
				}
				aggStruct.put("member", members);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"444444444444444333333333333333333");
			} else if (key.equals("aggregation_policy")
					&& map.get("aggregation_policy") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"4444444444444445555555555555555");
				String policy = (String) map.get("aggregation_policy");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"444444444444444666666666666666");
				aggStruct.put("aggregation-policy", new SimpleValue(policy,
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"444444444444444777777777777777");
				// For active-backup, primary-member comes from primary_member, or else from the
				// first member. For example, member ["eth1","eth2"] with no primary_member gives
				// primary-member eth1; an absent or empty member list sets none.
				if (policy.equals("active-backup")) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"444444444444444888888888888888");
					if (map.get("primary_member") != null) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"44444444444444499999999999999");
						aggStruct.put("primary-member", new SimpleValue(
								(String) map.get("primary_member"),
								false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"555555555555500000000000000");
					} else {
						ArrayList m = (ArrayList) map.get("member");
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"55555555555551111111111111111");
						if (m != null && m.size() > 0) {
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"55555555555552222222222222");
							aggStruct.put("primary-member", new SimpleValue(
									(String) m.get(0), false));
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
									"555555555555555333333333333333");
						}
					}
				} else if (policy.equals("lacp")) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"55555555555555555444444444444444");
					if (map.get("lacp_selection_logic") != null) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"555555555555566666666666666666");
						aggStruct.put("lacp-selection-logic", new SimpleValue(
								(String) map.get("lacp_selection_logic"),
								false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"555555555555555555777777777777777");
					} else {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"55555555555555558888888888888888");
						aggStruct.put("lacp-selection-logic", new SimpleValue(
								"stable", false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"5555555555555555599999999999999999");
					}
					if (map.get("transmit_hash_policy") != null) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"6666666666666660000000000000000");
						aggStruct.put("transmit-hash-policy", new SimpleValue(
								(String) map.get("transmit_hash_policy"),
								false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"6666666666666666611111111111111111");
					} else {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"6666666666666662222222222222222222");
						aggStruct.put("transmit-hash-policy", new SimpleValue(
								"layer2", false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"6666666666666666633333333333333333");
					}
				}
			}
		} // for
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"6666666666666666444444444444444");

		// ip is always attached, even when the address array is empty and no gateway or DHCP key
		// was given.
		ip.put("address", addresses);
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"66666666666666665555555555555555");
		aggStruct.put("ip", ip);
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"6666666666666666667777777777777777");
		return aggStruct;
	}

	@SuppressWarnings("unchecked")
	private StructValue<Value> updateStructValue(Map<?, ?> map,
			StructValue oldStruct) {
		final String methodName = "updateStructValue";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "entry");
		// Takes the existing ip struct when there is one. Otherwise a new struct is created below
		// and attached at the end.
		StructValue ip = null;
		if (oldStruct.get("ip") instanceof StructValue)
			ip = (StructValue) oldStruct.get("ip");
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"111111111111111111111111111");
		ArrayValue addresses = null;
		StructValue gateway = null;
		// Set when gateway came from ipv6-default-gateway. The defaultgateway branch uses it to
		// decide which struct receives the IPv4 value.
		boolean is_set_gateway = false;
		if (ip != null) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"22222222222222222222222222");
			if (ip.get("address") instanceof ArrayValue)
				addresses = (ArrayValue) ip.get("address");
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"333333333333333333333333333333");
			// An existing IPv6 gateway struct takes precedence over an IPv4 one. Whichever is
			// found is the struct that defaultipv6gateway writes into below; defaultgateway never
			// writes into the IPv6 one.
			Value gtw = ip.get("ipv6-default-gateway");
			if (gtw != null && gtw instanceof StructValue )
			{
				gateway = (StructValue) gtw;
				if(gateway != null)
					is_set_gateway = true;
			}
			else{
				gtw = ip.get("ipv4-default-gateway");
				if (gtw != null && gtw instanceof StructValue){
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"4444444444444444444444444");
					gateway = (StructValue) gtw;
				}
			}
		} else {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"55555555555555555555555555555555");
			ip = new StructValue();
		}

		// A fresh gateway struct is attached only if a gateway key is processed below.
		if (gateway == null) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"6666666666666666666666666");
			gateway = new StructValue();
		}
		if (addresses == null) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"77777777777777777777777777");
			addresses = new ArrayValue();
		}
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"8888888888888888888888888");
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"9999999999999999999999");
			String key = (String) iter.next();
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"111111111110000000000000000");
			if (key.equals("name")) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111122222222222222222");
				Value name = oldStruct.get("name");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"11111111113333333333333333333333");
				if (name != null && name instanceof SimpleValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"111111111444444444444444444");
					((SimpleValue) (name)).setValue((String) map.get("name"));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111111555555555555555");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111111111666666666666666666");
					oldStruct.put("name", new SimpleValue((String) map
							.get("name"), false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"11111111111777777777777777");
				}
			} else if (key.equals("use_dhcp")) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111118888888888888888888");
				String str = (String) map.get(key);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"111111111111999999999999999");
				SimpleValue dhcp = new SimpleValue();
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"22222222222222000000000000");

				// Reuses the existing use-dhcp node so the change lands in the stored tree. A
				// non-SimpleValue node makes the cast throw.
				if (ip.get("use-dhcp") != null) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"222222222222221111111111111");
					dhcp = (SimpleValue) ip.get("use-dhcp");
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"222222222222223333333333333");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"2222222222222222222444444444444444");
					dhcp = new SimpleValue();
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"222222222222225555555555555");
				}
				if (str != null && str.equals("true")) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"2222222222226666666666666");
					dhcp.setValue("true");
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"222222222222227777777777777");
				} else {
					dhcp.setValue("false");
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"22222222222222288888888888");
				}
				ip.put("use-dhcp", dhcp);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"22222222222222299999999999");
			} else if (key.equals("ipaddress") && map.get("ipaddress") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333330000000000000");
				// Clears before adding, so the stored list [a] with ipaddress b becomes [b]. When
				// both ipaddress and ipv6address are given, each clears the list, so the key
				// visited later wins.
				addresses.clear();
				addresses.add(new SimpleValue((String) map.get("ipaddress"),
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"333333333333311111111111111");
			} else if (key.equals("ipv6address") && map.get("ipv6address") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"33333333333332222222222222");
				addresses.clear();
				addresses.add(new SimpleValue((String) map.get("ipv6address"),
						false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333333444444444444");
			}
			else if (key.equals("defaultgateway") && map.get("defaultgateway") != null) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"33333333333333555555555555");
					Value gtw4 = ip.get("ipv4-default-gateway");
					// If no IPv6 struct was found, gateway (the existing IPv4 struct or a fresh
					// one) is used. Otherwise the existing IPv4 struct is used if it is distinct,
					// or else a new struct. For example, stored IPv4 {gateway: g1} with
					// defaultgateway g2 updates that struct to g2, while a stored IPv6 gateway
					// with no IPv4 one gets a new struct under ipv4-default-gateway.
					StructValue gateway4 = !is_set_gateway ? gateway
							: (gtw4 instanceof StructValue && gtw4 != gateway) ? (StructValue) gtw4
									: new StructValue();
					gateway4.put("gateway", new SimpleValue((String) map
							.get("defaultgateway"), false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"33333333333333666666666666");
					ip.put("ipv4-default-gateway", gateway4);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"33333333333333777777777777");
			}
			else if (key.equals("defaultipv6gateway") && map.get("defaultipv6gateway") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"33333333333333388888888888");
				// Writes into gateway: the IPv6 struct if one existed, otherwise the IPv4 struct
				// found earlier or a fresh one. With a stored IPv4 struct only, both gateway
				// entries then refer to the same struct.
				gateway.put("gateway", new SimpleValue((String) map
						.get("defaultipv6gateway"), false));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"3333333333333333999999999999");
				ip.put("ipv6-default-gateway", gateway);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"444444444444444444000000000");
		}
			else if (key.equals("mtu") && map.get("mtu") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"4444444444444444111111111111");
				// Updates the existing mtu node in place when it is simple, and creates it
				// otherwise.
				Value mtu = oldStruct.get("mtu");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"44444444444444222222222222");
				if (mtu != null && mtu instanceof SimpleValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"444444444444444433333333333");
					((SimpleValue) (mtu)).setValue((String) map.get("mtu"));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"4444444444444445555555555555");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"4444444444444446666666666666");
					oldStruct.put("mtu", new SimpleValue((String) map
							.get("mtu"), false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"44444444444444777777777777");
				}
			}
			else if (key.equals("private_ip") && map.get("private_ip") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"4444444444444444448888888888");
				// On any exception, oldStruct is returned at once. Remaining keys and the final ip
				// attachment are skipped, but changes already made to existing nodes stay.
				try{
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"444444444444449999999999999");
				Map aggMap = (Map) getAggregateInterface((String) map.get("id"));
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"5555555555550000000000000");
				Map userData = null;
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"55555555555551111111111111");
				if (aggMap.containsKey("userdata")) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"555555555555552222222222");
					userData = (Map) Json.decode((String) aggMap.get("userdata"));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"5555555555555555333333333333333");
				}
				if (userData == null){
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"555555555544444444444444");
					userData = new HashMap();
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"555555555555666666666666");
				}
				// The branch condition guarantees a non-null value. "enabled" stores "true";
				// anything else stores "false".
				userData.put("private_ip", map.get("private_ip").equals(
						"enabled") ? "true" : "false");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"555555555555557777777777777");
				String ud = Json.encode(userData, false);
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"555555555555558888888888888");
				SimpleValue userdata = (SimpleValue) oldStruct.get("private_ip");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"555555555555999999999999");
				if (userdata != null)
				{
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"6666666666666600000000000");
					((SimpleValue)userdata).setValue(ud);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"6666666666666661111111111111");
				}
				else
				{
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"6666666666622222222222222");
					oldStruct.put("userdata", new SimpleValue(ud,
						false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"6666666666633333333333333");
				}
				}catch(Exception e){
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"exit with exception:"+e.toString());
					return oldStruct;
				}
			} 
			else if (key.equals("member") && map.get("member") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"6666666666664444444444444");
				ArrayList m = (ArrayList) map.get("member");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"6666666666666555555555555");
				Iterator memberIter = m.iterator();
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"66666666666667777777777777");
				Value members = oldStruct.get("member");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"6666666666666888888888888");
				// The existing array is cleared and refilled in place. For example, stored
				// [eth1,eth2] with member ["eth3"] becomes [eth3], and an empty list leaves the
				// array empty.
				if (members != null && members instanceof ArrayValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"666666666666999999999999");
					((ArrayValue) members).clear();
					while (memberIter.hasNext()) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"7777777777770000000000");
						((ArrayValue) members).add(new SimpleValue(
								(String) memberIter.next(), false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"77777777711111111111111");
					}
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"77777777777222222222222");
					ArrayValue a = new ArrayValue();
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"777777777733333333333333");
					while (memberIter.hasNext()) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"7777777777444444444444");
						a.add(new SimpleValue((String) memberIter.next(),
								false));
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
								"7777777777555555555555");
					}
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"77777777776666666666666");
					oldStruct.put("member", a);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"7777777777788888888888");
				}
			} else if (key.equals("aggregation_policy")
					&& map.get("aggregation_policy") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"7777777777799999999999");
				// Only the policy value changes. Fields stored for a previous policy, such as
				// primary-member, remain unless also given.
				String policy = (String) map.get("aggregation_policy");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"8888888888888800000000000000");
				Value p = oldStruct.get("aggregation-policy");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"8888888888888811111111111111");
				if (p != null && p instanceof SimpleValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"888888888888882222222222222222222");
					((SimpleValue) (p)).setValue(policy);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"8888888888888833333333333");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"8888888888888444444444444");
					oldStruct.put("aggregation-policy", new SimpleValue(policy,
							false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"8888888888888855555555555");
				}
			} else if (key.equals("primary_member")
					&& map.get("primary_member") != null) {
				// Applied whatever the aggregation policy is, unlike buildStructValue, which reads
				// primary_member only for active-backup.
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"88888888888888666666666666666");
				String primary = (String) map.get("primary_member");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"888888888888887777777777777");
				Value p = oldStruct.get("primary-member");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"88888888889999999999999");
				if (p != null && p instanceof SimpleValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"9999999999990000000000000");
					((SimpleValue) (p)).setValue(primary);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"99999999991111111111111");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"9999999999999222222222222");
					oldStruct.put("primary-member", new SimpleValue(primary,
							false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"99999999999333333333333");
				}
			} else if (key.equals("lacp_selection_logic")
					&& map.get("lacp_selection_logic") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"9999999999999444444444444");
				String lacp = (String) map.get("lacp_selection_logic");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"99999999999955555555555555");
				Value p = oldStruct.get("lacp-selection-logic");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"99999999999996666666666666");
				if (p != null && p instanceof SimpleValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"99999999999777777777777");
					((SimpleValue) (p)).setValue(lacp);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"9999999999999988888888888");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"111111110000000000001111111111111");
					oldStruct.put("lacp-selection-logic", new SimpleValue(lacp,
							false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111110000000000002222222222");
				}
			} else if (key.equals("transmit_hash_policy")
					&& map.get("transmit_hash_policy") != null) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"111111111000000000000333333333333");
				String hash = (String) map.get("transmit_hash_policy");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"111111100000000000004444444444");
				Value p = oldStruct.get("transmit-hash-policy");
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111110000000000555555555555");
				if (p != null && p instanceof SimpleValue) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111111100000000066666666666");
					((SimpleValue) (p)).setValue(hash);
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111111100000000000777777777777");
				} else {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111110000000000000088888888888");
					oldStruct.put("transmit-hash-policy", new SimpleValue(hash,
							false));
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
							"1111111111000000000099999999999");
				}
			}
		}
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111111110000000000111111111100000000");
		// When ip and addresses came from oldStruct, these puts reattach the same objects. When
		// either was new, they are what attaches it to the tree.
		ip.put("address", addresses);
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"1111111111111000000000011111111111111222222222222");

		oldStruct.put("ip", ip);
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"1111111111111111111111111110000000000011111111111133333333333");

		return oldStruct;
	}
}
