/*
 * Reads and changes the appliance hosts file through one shared HostsFileParser owned by an eager
 * singleton. Listing returns whatever the parser reads now. Adding hands a new address and
 * hostname pair to the parser and turns a refusal into a localized duplicate error. Deleting lists
 * first, finds the first entry whose address matches regardless of case, and asks the parser to
 * remove it.
 */
package com.ibm.ws.xsa.iphosts;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xsa.iphosts.datamodel.IPHostsBean;
import com.ibm.ws.xsa.iphosts.exception.AddingDuplicateIPHostMappingException;
import com.ibm.ws.xsa.iphosts.mappings.parser.HostsFileParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * A class for manipulating IP-Host entries currently on the appliance. Allows
 * getting, adding, and deleting
 *
 */
public class IPHostsOperations {

	private static final String CLASS_NAME 					= IPHostsOperations.class.getCanonicalName();
	private static final Logger logger 						= Logger.getLogger(CLASS_NAME);

	/*
	 * Location of the hosts file, named by /config/xsa/hostsFile.
	 */
	private static String hostsFileLocation					= (String) GlobalContext.zget("/config/xsa/hostsFile", "/etc/hosts");

	/*
	 * List of IPHostsBean objects that should be updated whenever changes are
	 * made to the hosts file.
	 */
	private static List<IPHostsBean> mappings				= new ArrayList<IPHostsBean>();

	/*
	 * This is a SINGLETON class
	 */
	private static IPHostsOperations uniqueInstance			= new IPHostsOperations();

	private HostsFileParser hostsFileParser					= null;

	/*
	 * Private constructor
	 */
	private IPHostsOperations() {
		// This runs while the static singleton is being created. It relies on hostsFileLocation
		// being declared and set earlier in the class, and moving that field below the instance
		// would pass null here.
		this.hostsFileParser = new HostsFileParser(hostsFileLocation);
	}

	/**
	 * Every caller shares this one instance and therefore one parser.
	 */
	public static IPHostsOperations getInstance() {
		return uniqueInstance;
	}

	public static void main(String[] args) {

	}

	/*
	 * MAIN METHODS
	 */
	/**
	 * Returns a list of IPHostsBean objects representing the content of the
	 * hosts file deployed on the appliance.
	 */
	public List<IPHostsBean> getIPHostMappings() {

		String METHOD_NAME = "getIPHostMappings";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "entry");

		mappings = new ArrayList <IPHostsBean>();

		// The hosts file is parsed again on every call. The static mappings field then points at
		// the same list that is returned, so it always holds the most recent read.
		mappings = this.hostsFileParser._getIPHostMappings();

		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "exit with IP->Host mappings: " + Arrays.toString(new Object [] { mappings }));
		return mappings;
	}

	/**
	 * Adds a new IPHostMapping using the address and hostname. The mapping
	 * would be:
	 *
	 * address hostname
	 *
	 * @param address
	 *            - address for mapping
	 * @param hostname
	 *            - hostname for mapping
	 * @throws Exception
	 *             - if error occurs when accessing message bundle
	 */
	public void addIPHostMapping(String address, String hostname)
			throws Exception, AddingDuplicateIPHostMappingException {
		String METHOD_NAME = "addIPHostMapping";
		Exception exception = null;
		IPHostsBean newIPHost = new IPHostsBean(address, hostname);

		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "entry ", Arrays.toString(new Object [] { newIPHost }));

		// A false result is always treated as a duplicate address.
		boolean successfulAdd = this.hostsFileParser._addIPHostMapping(newIPHost);

		if (!successfulAdd) { // If add was unsuccessful
			// get the message text from the message bundle
			String msgKey = "RM08089";
			// The message is localized with /user/lang, and the new address is its only parameter.
			String lang = (String) GlobalContext.zget("/user/lang");
			String msgText = "";
			String[] msgParms = new String[1];
			msgParms[0] = newIPHost.getAddress();
			try {
				// If building the message fails, that exception is the one thrown instead of the
				// duplicate error; the catch rethrows either unchanged.
				msgText = MessageUtils.message(lang, msgKey, Arrays.asList(msgParms));

				exception = new AddingDuplicateIPHostMappingException(msgText);
				throw exception;
			} catch (Exception e) {
				throw e;
			}
		}
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "exit ");
	}

	/**
	 * Deletes the IP-Host entry based on the passed in address. We can rely on
	 * addresses being unique since if there were a duplicate, /etc/hosts only
	 * matters on the first one.
	 *
	 * @param deleteIPAddress
	 *            - IP address
	 * @return true if wrote hosts file back out (the entry was found), false
	 *         otherwise
	 */
	public boolean deleteIPHostMapping(String deleteIPAddress) {

		String METHOD_NAME = "deleteIPHostMapping";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "entry ", Arrays.toString(new Object [] { deleteIPAddress }));

		// Reading fresh means the lookup sees the current file and not an older list.
		List<IPHostsBean> ipHostsBeans = getIPHostMappings();

		boolean successfulDelete = false;
		IPHostsBean beanToDelete = null;

		// Find the bean to remove
		for (IPHostsBean bean : ipHostsBeans) {
			// Addresses are compared without regard to case, and only the first match is used.
			if (bean.getAddress().equalsIgnoreCase(deleteIPAddress)) {
				beanToDelete = bean;
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Bean to delete is: ", Arrays.toString(new Object [] { beanToDelete }));
				break;
			}
		}

		// If we found a bean to delete, remove it, then write out the host file
		if (null != beanToDelete) {
			// The parser is only called when a match exists; otherwise false is returned and the
			// file is left alone.
			successfulDelete = this.hostsFileParser._deleteIPHostMapping(beanToDelete);
		}

		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "exit with successfulDelete = ", Arrays.toString(new Object [] { successfulDelete }));
		return successfulDelete;

	}

}
