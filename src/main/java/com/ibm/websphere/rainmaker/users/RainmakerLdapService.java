package com.ibm.websphere.rainmaker.users;

import com.ibm.websphere.users.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import zero.core.context.GlobalContext;
import zero.core.security.util.XOREncoder;

/**
 * Provides LDAP to resolve user and group information
 */
public class RainmakerLdapService {
	private static final String CLASS_NAME = RainmakerLdapService.class
			.getName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	private static int RETURN_ID = 0;
	private static int RETURN_DN = 1;

	private static String CONFIG_MAP_ROOT = "/config/security/userservice/ldap";
	private static String APP_MAP_ROOT = "/appliance/rainmaker/security/ldap";
	private static String NGPR_KEY = "noGroupPrincipalResolution";
	private static String FLTR_KEY = "ldapGroupSearchFilterPattern";

	public static final String GROUP_SEARCH_FILTER_PATTERN_KEY = APP_MAP_ROOT
			+ "#" + FLTR_KEY;
	public static final String NO_GROUP_PRINCIPAL_RESOLUTION_KEY = APP_MAP_ROOT
			+ "#" + NGPR_KEY;

	public static boolean isLdapEnabled() {
		String persistentZone = (String) GlobalContext.zget("/config/rainmaker/defaultPersistentZone");
		Object enabled = GlobalContext.zget(persistentZone + "/rainmaker/security/enabled",
				false);

		boolean b = false;
		if (enabled != null) {
			b = (Boolean) enabled;
		}
		return b;
	}

	public static DirContext _getInitialDirContext() throws Exception {
		String jndiProviderUrl = null;
		String jndiSecurityPrincipal = null;
		String jndiSecurityCredentials = null;
		
		Object oAttrs = GlobalContext.zget(CONFIG_MAP_ROOT);		
		Map attrs = (oAttrs == null || ((Map) oAttrs).size() == 0) ? null : (Map)oAttrs;

		if (attrs != null) {
			jndiProviderUrl = (String) attrs.get("jndiProviderUrl");
			jndiSecurityPrincipal = (String) attrs.get("jndiSecurityPrincipal");
			jndiSecurityCredentials = (String) attrs.get("jndiSecurityCredentials");
			_logger.log(Level.FINE, "jndiProviderUrl="+jndiProviderUrl);
			_logger.log(Level.FINE, "jndiSecurityPrincipal="+jndiSecurityPrincipal);
		}

		if (jndiProviderUrl == null || jndiProviderUrl.length() == 0) {
			_logger.log(Level.FINE, "jndiProviderUrl was not provided");
			throw new Exception("RM02028");
		} else {
			if ((!jndiProviderUrl.toUpperCase().startsWith("LDAP://")) &&
			    (!jndiProviderUrl.toUpperCase().startsWith("LDAPS://"))) {
				_logger.log(Level.FINE, "invalid jndiProviderUrl");
				throw new Exception("RM02029");
			}

			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, jndiProviderUrl);

			if (jndiSecurityPrincipal != null
					&& jndiSecurityPrincipal.length() != 0) {
				_logger.log(Level.FINE, "LDAP search with authentication");
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, jndiSecurityPrincipal);
				env.put(Context.SECURITY_CREDENTIALS, (jndiSecurityCredentials==null) ? "" : XOREncoder.decode(jndiSecurityCredentials));
			}

			return RainmakerContextUtil.instantiate(env);
		}
	}

	public static DirContext getInitialDirContext() {
		DirContext ctx = null;
		try {
			ctx = _getInitialDirContext();
		} catch (Exception e) {
			_logger.log(Level.FINE, "Exception="+e.getMessage());	
		}
		return ctx;
	}

	public static void closeDirContext(DirContext ctx) {
		if (ctx != null) {
			try {
				RainmakerContextUtil.close(ctx);
			} catch (Exception e) {
				//do nothing
			}
		}
	}

	public static String findUserIdByUserName(String username) {
		DirContext ctx = getInitialDirContext();
		String userid = findUserIdByUserName(ctx, username);
		closeDirContext(ctx);
		return userid;
	}

	public static String findUserIdByUserName(DirContext ctx, String username) {
		String userid = null;
		try {
			userid = _findUserByUserName(ctx, username, RETURN_ID);
		} catch (Exception e) {
			_logger.log(Level.FINE, "Exception="+e.getMessage());
		}
		return userid;
	}

	public static String findUserDnByUserName(String username) {
		DirContext ctx = getInitialDirContext();
		String userdn = findUserDnByUserName(ctx, username);
		closeDirContext(ctx);
		return userdn;
	}

	public static String findUserDnByUserName(DirContext ctx, String username) {
		String userdn = null;
		try {
			userdn = _findUserByUserName(ctx, username, RETURN_DN);
		} catch (Exception e) {
			_logger.log(Level.FINE, "Exception="+e.getMessage());
		}
		return userdn;
	}

	public static String _findUserIdByUserName(String username) throws Exception {
		DirContext ctx = null;
		String userid = null;
		try {
			ctx = _getInitialDirContext();
			userid = _findUserByUserName(ctx, username, RETURN_ID);
			return userid;
		} finally {
			closeDirContext(ctx);
		}
	}
	
	public static String _findUserDnByUserName(String username) throws Exception {
		DirContext ctx = null;
		String userdn = null;
		try {
			ctx = _getInitialDirContext();
			userdn = _findUserByUserName(ctx, username, RETURN_DN);
			return userdn;
		} finally {
			closeDirContext(ctx);
		}
	}

	private static String _findUserByUserName(DirContext ctx, String username, int returnType)
			throws Exception {
		String userdn = null;
		String userid = null;

		if (ctx != null) {

			String ldapUserIdBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
			_logger.log(Level.FINE, "ldapUserIdBaseDn=" + ldapUserIdBaseDn);

			if (ldapUserIdBaseDn == null || ldapUserIdBaseDn.length() == 0) {
				_logger.log(Level.FINE, "ldapUserIdBaseDn was not provided");
				throw new Exception("RM02030");							
			} else {

				String ldapUserIdSearchFilterPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdSearchFilterPattern");
				_logger.log(Level.FINE, "ldapUserIdSearchFilterPattern=" + ldapUserIdSearchFilterPattern);

				if (ldapUserIdSearchFilterPattern == null || ldapUserIdSearchFilterPattern.length() == 0) {
					_logger.log(Level.FINE, "ldapUserIdSearchFilterPattern was not provided");
					throw new Exception("RM02032");
				} else {
					if (ldapUserIdSearchFilterPattern.indexOf("{0}") == -1) {
						_logger.log(Level.FINE, "No {0} in ldapUserIdSearchFilterPattern");
						throw new Exception("RM02038");
					}

					ldapUserIdSearchFilterPattern = ldapUserIdSearchFilterPattern.replace("{0}", escapeAssertionFilter(username));
					_logger.log(Level.FINE, "new ldapUserIdSearchFilterPattern=" + ldapUserIdSearchFilterPattern);

					SearchControls constraints = new SearchControls();
					constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
					NamingEnumeration answer = null;

					answer = RainmakerContextUtil.search(ctx, ldapUserIdBaseDn, ldapUserIdSearchFilterPattern, constraints);

					SearchResult sr = null;
					Attributes attrs = null;
					Attribute attr = null;
					while (answer.hasMore()) {
						sr = (SearchResult) answer.next();

						if (returnType == RETURN_DN) {
							userdn = sr.getNameInNamespace();
							userid = null;
							break;
						} else {
							attrs = sr.getAttributes();

							if (attrs != null) {
								attr = attrs.get("uid");
								if (attr != null) {
									// found
									userid = (String) attr.get();
									userdn = formatDN(sr.getName() + "," + ldapUserIdBaseDn);
									break;
								} else {
									attr = attrs.get("sAMAccountName");
									if (attr != null) {
										// found
										userid = (String) attr.get();
										userdn = formatDN(sr.getName() + "," + ldapUserIdBaseDn);
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		if (returnType == RETURN_ID) {
			return userid;
		} else {
			return userdn;
		}
	}
	
	public static String escapeAssertionFilter(String filter) {

		StringBuilder sb = new StringBuilder();
		for (char curChar : filter.toCharArray()) {
			switch (curChar) {
				case '\\':
					sb.append("\\5C");
					break;
				case '*':
					sb.append("\\2A");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\u0000':
					sb.append("\\00");
					break;
				default:
					sb.append(curChar);
			}
		}
		_logger.log(Level.FINE, "input=" + filter + ", result=" + sb);
		return sb.toString();
	}


	public static boolean isValidUser(String username) {
		return findUserDnByUserName(username) != null;
	}

	public static String findUserIdByUserDN(String userdn) {
		DirContext ctx = getInitialDirContext();
		String userid = findUserIdByUserDN(ctx, userdn);
		closeDirContext(ctx);
		return userid;
	}

	private static String findUserIdByUserDN(DirContext ctx, String userdn) {
		String userid = null;

		if (ctx != null) {
			try {
				String attr_names[] = { "uid", "sAMAccountName" };
				Attributes attrs = RainmakerContextUtil.getAttributes(ctx, userdn, attr_names);
				if (attrs != null) {
					Attribute attr = null;
					NamingEnumeration atts = null;
					
					_logger.log(Level.FINE, "Getting uid attribute");
					attr = attrs.get("uid");
					if (attr != null) {
						atts = attr.getAll();
						if (atts.hasMoreElements()) {
							userid = (String) atts.nextElement();
						}
					} else {
						_logger.log(Level.FINE, "Getting sAMAccountName attribute");
						attr = attrs.get("sAMAccountName");
						if (attr != null) {
							atts = attr.getAll();
							if (atts.hasMoreElements()) {
								userid = (String) atts.nextElement();
							}
						}
					}
				}
				_logger.log(Level.FINE, "userid="+userid);
			} catch (Exception e) {
				_logger.log(Level.FINE, "Exception="+e.getMessage());
			}
		}
		return userid;
	}

	public static String findGroupIdByGroupName(String groupname) {
		DirContext ctx = getInitialDirContext();
		String groupid = findGroupIdByGroupName(ctx, groupname);
		closeDirContext(ctx);
		return groupid;
	}

	public static String findGroupIdByGroupName(DirContext ctx, String groupname) {
		String groupid = null;
		try {
			groupid = _findGroupByGroupName(ctx, groupname, RETURN_ID);
		} catch (Exception e) {
			_logger.log(Level.FINE, "Exception="+e.getMessage());			
		}
		return groupid;
	}

	public static String findGroupDnByGroupName(String groupname) {
		DirContext ctx = getInitialDirContext();
		String groupdn = findGroupDnByGroupName(ctx, groupname);
		closeDirContext(ctx);
		return groupdn;
	}

	public static String findGroupDnByGroupName(DirContext ctx, String groupname) {
		String groupdn = null;
		try {
			groupdn = _findGroupByGroupName(ctx, groupname, RETURN_DN);
		} catch (Exception e) {
			_logger.log(Level.FINE, "Exception="+e.getMessage());			
		}
		return groupdn;
	}
	
	public static String _findGroupIdByGroupName(String groupname) throws Exception {
		DirContext ctx = null;
		String groupid = null;
		try {
			ctx = _getInitialDirContext();
			groupid = _findGroupByGroupName(ctx, groupname, RETURN_ID);
			return groupid;
		} finally {
			closeDirContext(ctx);
		}
	}
	
	public static String _findGroupDnByGroupName(String groupname) throws Exception {
		DirContext ctx = null;
		String groupdn = null;
		try {
			ctx = _getInitialDirContext();
			groupdn = _findGroupByGroupName(ctx, groupname, RETURN_DN);
			return groupdn;
		} finally {
			closeDirContext(ctx);
		}
	}
	

	private static String _findGroupByGroupName(DirContext ctx, String groupname, int returnType)
			throws Exception {
		String groupdn = null;
		String groupid = null;

		if (ctx != null) {
			String ldapGroupBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapGroupBaseDn");
			_logger.log(Level.FINE, "ldapGroupBaseDn="+ldapGroupBaseDn);

			if (ldapGroupBaseDn == null || ldapGroupBaseDn.length() == 0) {
				_logger.log(Level.FINE, "ldapGroupBaseDn was not provided");
				throw new Exception("RM02031");
			} else {
				String ldapGroupSearchFilterPattern = "(&(cn=" + escapeAssertionFilter(groupname) + ")(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=group)))";
				_logger.log(Level.FINE, "ldapGroupSearchFilterPattern="+ldapGroupSearchFilterPattern);

				SearchControls constraints = new SearchControls();
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				NamingEnumeration answer = null;
				answer = RainmakerContextUtil.search(ctx, ldapGroupBaseDn, ldapGroupSearchFilterPattern, constraints);

				SearchResult sr = null;
				Attributes attrs = null;
				Attribute attr = null;
				while (answer.hasMore()) {
					sr = (SearchResult) answer.next();
					attrs = sr.getAttributes();

					if (attrs != null) {
						attr = attrs.get("cn");
						if (attr != null) {
							// found
							groupid = (String) attr.get();
							groupdn = sr.getName() + "," + ldapGroupBaseDn;
							break;
						}
					}
				}
			}
		}

		if (returnType == RETURN_ID) {
			return groupid;
		} else {
			return groupdn;
		}
	}

	public static boolean isValidGroup(String groupname) {
		return findGroupIdByGroupName(groupname) != null;
	}

	public static List<String> getGroupMembers(String groupname) {
		DirContext ctx = getInitialDirContext();
		List<String> members = getGroupMembers(ctx, groupname);
		closeDirContext(ctx);
		return members;
	}

	public static List<String> getGroupMembers(DirContext ctx, String groupname) {
		List<String> members = new ArrayList<String>();

		if (ctx != null) {
			try {
				String ldapGroupBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapGroupBaseDn");
				_logger.log(Level.FINE, "ldapGroupBaseDn="+ldapGroupBaseDn);

				String ldapGroupSearchFilterPattern = "(&(cn=" + escapeAssertionFilter(groupname) + ")(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=group)))";

				if (ldapGroupBaseDn != null) {	
					_logger.log(Level.FINE, "ldapGroupSearchFilterPattern="+ldapGroupSearchFilterPattern);
				
					SearchControls constraints = new SearchControls();
					constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
					NamingEnumeration answer = null;
					answer = RainmakerContextUtil.search(ctx, ldapGroupBaseDn, ldapGroupSearchFilterPattern, constraints);

					SearchResult sr = null;
					Attributes attrs = null;
					Attribute attr = null;
					String memberdn = null;
					String memberid = null;
					NamingEnumeration atts = null;
					while (answer.hasMore()) {
						sr = (SearchResult) answer.next();
						attrs = sr.getAttributes();

						if (attrs != null) {
							attr = attrs.get("uniqueMember");
							if (attr != null) {
								atts = attr.getAll();
								while (atts.hasMoreElements()) {
									memberdn = (String) atts.nextElement();
									_logger.log(Level.FINE, "uniqueMember="+memberdn);
									memberid = findUserIdByUserDN(ctx, memberdn);
									if (memberid != null) {
										_logger.log(Level.FINE, "adding memberID="+memberid);
										members.add(memberid.toUpperCase());
									}
								}
								break;
							} else {
								attr = attrs.get("member");
								if (attr != null) {
									atts = attr.getAll();
									while (atts.hasMoreElements()) {
										memberdn = (String) atts.nextElement();
										_logger.log(Level.FINE, "member="+memberdn);
										memberid = findUserIdByUserDN(ctx, memberdn);
										if (memberid != null) {
											_logger.log(Level.FINE, "adding memberID="+memberid);
											members.add(memberid.toUpperCase());
										}
									}
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				_logger.log(Level.FINE, "Exception="+e.getMessage());
			}
		}
		return members;
	}

	public static List<String> getGroupMembersDN(String groupname) {
		DirContext ctx = getInitialDirContext();
		List<String> membersDN = getGroupMembersDN(ctx, groupname);
		closeDirContext(ctx);
		return membersDN;
	}

	public static List<String> getGroupMembersDN(DirContext ctx, String groupname) {
		List<String> membersDN = new ArrayList<String>();

		if (ctx != null) {
			try {
				String ldapGroupBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapGroupBaseDn");
				_logger.log(Level.FINE, "ldapGroupBaseDn="+ldapGroupBaseDn);

				String ldapGroupSearchFilterPattern = "(&(cn=" + escapeAssertionFilter(groupname) + ")(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=group)))";

				if (ldapGroupBaseDn != null) {
					_logger.log(Level.FINE, "ldapGroupSearchFilterPattern="+ldapGroupSearchFilterPattern);
	
					SearchControls constraints = new SearchControls();
					constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
					NamingEnumeration answer = null;
					answer = RainmakerContextUtil.search(ctx, ldapGroupBaseDn, ldapGroupSearchFilterPattern, constraints);
					SearchResult sr = null;
					Attributes attrs = null;
					Attribute attr = null;
					String memberdn = null;
					NamingEnumeration atts = null;
					while (answer.hasMore()) {
						sr = (SearchResult) answer.next();
						attrs = sr.getAttributes();
						if (attrs != null) {
							attr = attrs.get("uniqueMember");
							if (attr != null) {
								atts = attr.getAll();
								while (atts.hasMoreElements()) {
									memberdn = (String) atts.nextElement();
									_logger.log(Level.FINE, "uniqueMember="+memberdn);
									membersDN.add(formatDN(memberdn.toUpperCase()));
								}
								break;
							} else {
								attr = attrs.get("member");
								if (attr != null) {
									atts = attr.getAll();
									while (atts.hasMoreElements()) {
										memberdn = (String) atts.nextElement();
										_logger.log(Level.FINE, "member="+memberdn);
										membersDN.add(formatDN(memberdn.toUpperCase()));
									}
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				_logger.log(Level.FINE, "Exception="+e.getMessage());
			}
		}

		return membersDN;
	}

	public static boolean isUserInGroup(String userid, String groupname) {
		return getGroupMembers(groupname).contains(userid.toUpperCase());
	}

	public static boolean isUserDnInGroup(String userdn, String groupname) {
		return getGroupMembersDN(groupname).contains(userdn.toUpperCase());
	}

	public static boolean isUserDnInGroup(DirContext ctx, String userdn, String groupname) {
		return getGroupMembersDN(ctx, groupname).contains(userdn.toUpperCase());
	}

	private static String formatDN(String dn) {
		if (dn.indexOf(",") == -1) {
			return dn.trim();
		}
		StringBuffer newdn = new StringBuffer();
		StringTokenizer st = new StringTokenizer(dn, ",");
		boolean first = true;
		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim();
			if (first) {
				newdn.append(tok);
				first = false;
			} else {
				newdn.append(",").append(tok);
			}
		}
		return newdn.toString();
	}

	public static void updateGroupFilterPattern() {
		List<Map> groups = null;
		try {
			groups = (List) Groups.getGroups(new HashMap<String, Object>());
		} catch (Exception exception) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.severe("Error retrieving groups: " + exception);
			}
			return;
		}

		// the group with id 1 is left out of the filter
		Map foundAdmin = null;
		for (Map group : groups) {
			if (((Integer) group.get("id")).intValue() == 1) {
				foundAdmin = group;
				break;
			}
		}

		if (null != foundAdmin) {
			groups.remove(foundAdmin);
		}

		Map attrs = (Map) GlobalContext.zget(APP_MAP_ROOT);
		if (attrs == null) {
			attrs = (Map) GlobalContext.zget(CONFIG_MAP_ROOT);
			if (attrs == null) {
				attrs = new HashMap<String, Object>();
			}
		}
		if (!groups.isEmpty()) {
			String ldapGroupSearchFilterPattern = "(&(|(uniqueMember={0})(member={0}))(|(objectclass=groupOfUniqueNames)(objectclass=groupOfNames)(objectclass=group))";
			if (groups.size() == 1) {
				Map group = (Map) groups.get(0);
				String groupName = (String) group.get("name");
				ldapGroupSearchFilterPattern += "(cn=" + escapeAssertionFilter(String.valueOf(groupName)) + "))";
			} else {
				ldapGroupSearchFilterPattern += "(|";
				for (Map group : groups) {
					String groupName = (String) group.get("name");
					ldapGroupSearchFilterPattern += "(cn=" + escapeAssertionFilter(String.valueOf(groupName)) + ")";
				}
				ldapGroupSearchFilterPattern += "))";
			}

			attrs.put(FLTR_KEY, ldapGroupSearchFilterPattern);
			if (_logger.isLoggable(Level.FINER)) {
				_logger.finer("Updated LDAP group query string: "
						+ GROUP_SEARCH_FILTER_PATTERN_KEY + "="
						+ ldapGroupSearchFilterPattern);
			}

			if (attrs.containsKey(NGPR_KEY)) {
				attrs.remove(NGPR_KEY);
				if (_logger.isLoggable(Level.FINER)) {
					_logger
							.finer("Disabling LDAP no group principal resolution: "
									+ NO_GROUP_PRINCIPAL_RESOLUTION_KEY);
				}
			}
		} else {
			attrs.put(NGPR_KEY, "true");
			if (_logger.isLoggable(Level.FINER)) {
				_logger
						.finer("Enabling LDAP no group principal resolution: "
								+ NO_GROUP_PRINCIPAL_RESOLUTION_KEY);
			}
		}

		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine("Updating " + APP_MAP_ROOT
					+ " with the following key / value pairs: " + attrs);
		}

		GlobalContext.zput(APP_MAP_ROOT, attrs);

	}

}
