/*
 * Gives one shared entry point for reading and changing SNMP communities, trap subscribers and
 * trap subscription states. Every read and write goes to a CommunityDOMParser built over the
 * status-descriptor file path. Callers get the single instance through getInstance. The read
 * methods replace the matching static list with whatever the parser returns, and the add methods
 * turn a false parser result into a localized exception. The delete methods first re-read the
 * current list, pick the first entry whose name or host matches case-insensitively, and hand that
 * entry to the parser.
 */
package com.ibm.ws.xsa.snmp;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.SEVERE;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xsa.snmp.community.datamodel.CommunityBean;
import com.ibm.ws.xsa.snmp.datamodel.parsers.CommunityDOMParser;
import com.ibm.ws.xsa.snmp.exception.AddingDuplicateSNMPCommunityException;
import com.ibm.ws.xsa.snmp.exception.AddingDuplicateSubscriberException;
import com.ibm.ws.xsa.snmp.traps.datamodel.TrapSubscriber;
import com.ibm.ws.xsa.snmp.traps.datamodel.TrapSubscription;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class CommunityOperations {
    private static final String CLASS_NAME = CommunityOperations.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger("SNMP");

    /**
     * Read once at class load from the global context config key, with a fixed path given as the
     * default. The constructor hands this value to the parser once, so later changes to the
     * context key are not picked up by this class.
     */
    private static String snmpFileLocation = (String) GlobalContext.zget("/config/xsa/snmp/statusDescriptors", "/etc/bedrock/statusDescriptors.xml");
    /**
     * These three static lists are shared by all callers, and each holds only the latest result
     * read by its getter. They start empty and are overwritten, never merged.
     */
    private static List<CommunityBean> communities = new ArrayList<CommunityBean>();
    private static List<TrapSubscriber> subscribers = new ArrayList<TrapSubscriber>();
    private static List<TrapSubscription> subscriptions = new ArrayList<TrapSubscription>();
    /**
     * Must stay declared after snmpFileLocation. Static fields initialize in textual order and the
     * constructor reads that path, so moving this line above it would build the parser with null.
     */
    private static CommunityOperations uniqueInstance = new CommunityOperations();

    /**
     * Owns all access to the descriptor file; every public operation below reads or writes through
     * it.
     */
    private CommunityDOMParser cDomParser = null;

    private CommunityOperations() {
        cDomParser = new CommunityDOMParser(snmpFileLocation);

    }

    public static CommunityOperations getInstance() {
        return uniqueInstance;
    }

    public static void main(String args[]) {

    }

    /**
     * Returns a File for the configured path only when it already exists. Otherwise it logs at
     * SEVERE and throws a plain Exception, so callers cannot tell this case apart by type.
     */
    private File getSNMPConfigurationFile() throws Exception {
        final String methodName = "getSNMPConfigurationFile";
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

        File file = new File(snmpFileLocation);
        if (!file.exists()) {
            LogHelper.log(logger, SEVERE, CLASS_NAME, methodName, "snmpd.conf is missing from the system. Please add it and try again");
            throw new Exception("statusDescriptors.xml is missing from the system. Please add it and try again");
        }

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");
        return file;
    }

    /**
     * This API returns the list of currently configured communities for the system.
     * 
     * @return the list of defined SNMP communities
     */
    public List<CommunityBean> getSNMPCommunities(final boolean fullDTOInformation) {
        final String methodName = "getSNMPCommunities";

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry");
        communities = new ArrayList<CommunityBean>();

        // The returned list is the parser's own result, also kept in the shared static field until
        // the next read.
        communities = cDomParser._getCommunities();

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with communities: " + Arrays.toString(new Object[] { communities }));
        return communities;
    }

    /**
     * This API returns the list of currently configured trap subscribers for the system.
     * 
     * @return the list of defined SNMP trap subscribers
     */
    public List<TrapSubscriber> getSNMPTrapSubscribers() {
        final String methodName = "getSNMPTrapSubscribers";

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry");
        subscribers = new ArrayList<TrapSubscriber>();

        subscribers = cDomParser._getTrapSubscribers();

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with communities: " + Arrays.toString(new Object[] { subscribers }));
        return subscribers;
    }

    /**
     * @return the list of trap subscriptions read by the parser
     */
    public List<TrapSubscription> getSNMPTrapSubscriptions() {
        final String methodName = "getSNMPTrapSubscriptions";

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry");
        subscriptions = new ArrayList<TrapSubscription>();

        subscriptions = cDomParser._getTrapSubscriptions();

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with subscriptions: " + Arrays.toString(new Object[] { subscriptions }));
        return subscriptions;
    }

    /**
     * Builds the bean first so it can be logged and handed to the parser in one piece. A false
     * return from the parser is raised as AddingDuplicateSNMPCommunityException with a message in
     * the user's language. Errors while building that message propagate unchanged in place of the
     * duplicate exception.
     */
    public void addSNMPCommunity(final String name, final String accessType, final String view, final String target, final boolean publicCommunity) throws Exception {
        final String methodName = "addSNMPCommunity";
        String errorMessage = null;

        CommunityBean cBean = new CommunityBean(name, accessType, view, target);

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ", Arrays.toString(new Object[] { cBean }));

        boolean result = cDomParser._addCommunity(cBean);

        if (!result) {
            try {
                // The locale comes from the /user/lang key of the global context, so the message
                // language follows the current user; the community name is the single message
                // argument.
                String locale = (String) GlobalContext.zget("/user/lang");
                errorMessage = MessageUtils.message(locale, "RM08087", Arrays.asList(cBean.getName()));
            } catch (Exception ex) {
                throw ex;
            }

            throw new AddingDuplicateSNMPCommunityException(errorMessage);

        }
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit ");
    }

    /**
     * Follows the same flow as addSNMPCommunity for trap subscribers. The port stays a String, and
     * a false parser result becomes AddingDuplicateSubscriberException whose localized message
     * names only the host.
     */
    public void addSNMPTrapSubscribers(final String hostName, final String port, final String community) throws Exception {
        final String methodName = "addSNMPTrapSubscribers";
        String errorMessage = null;

        TrapSubscriber trapBean = new TrapSubscriber(hostName, port, community);

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ", Arrays.toString(new Object[] { trapBean }));

        boolean result = cDomParser._addTrapSubscriber(trapBean);

        if (!result) {
            String locale = (String) GlobalContext.zget("/user/lang");

            errorMessage = MessageUtils.message(locale, "RM08090", Arrays.asList(trapBean.getHost()));
            throw new AddingDuplicateSubscriberException(errorMessage);
        }

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit ");

    }

    /**
     * Passes the OID and the wanted state straight to the parser and returns its success flag.
     * Unlike the add methods, a false result is returned rather than thrown.
     */
    public boolean updateSNMPTrapSubscriptions(final String oid, final boolean isEnabled) throws Exception {
        final String methodName = "updateSNMPTrapSubscriptions";

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry OID=" + oid + ", enabled=" + isEnabled);

        boolean result = cDomParser._updateTrapSubscriptionState(oid, isEnabled);

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit - update success=" + result);
        return result;
    }

    public boolean deleteSNMPCommunity(final String communityToRemove, final boolean publicCommunity) {
        final String methodName = "deleteSNMPCommunity";
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ", Arrays.toString(new Object[] { communityToRemove }));

        // Re-reads the communities so the match is made against the parser's current list; this
        // also overwrites the shared static list.
        List<CommunityBean> cBeans = getSNMPCommunities(false);
        CommunityBean beanToDelete = null;
        CommunityBean currentBean;

        for (CommunityBean cBean : cBeans) {
            currentBean = cBean;
            // The match ignores case and stops at the first hit, so deleting "PUBLIC" removes the
            // first entry named "public". A null communityToRemove matches nothing here.
            if (currentBean.getName().equalsIgnoreCase(communityToRemove)) {
                beanToDelete = currentBean;
                LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Bean to delete is: ", Arrays.toString(new Object[] { beanToDelete }));
                break;
            }
        }

        // If no name matched, beanToDelete is still null and is passed on as is; the returned flag
        // is the parser's result either way.
        boolean result = cDomParser._deleteCommunity(beanToDelete);

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with successfulDelete = ", Arrays.toString(new Object[] { result }));
        return result;
    }

    public boolean deleteSNMPTrapSubscribers(String subscriber) {
        final String methodName = "deleteSNMPTrapSubscribers";
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ", Arrays.toString(new Object[] { subscriber }));

        // This local list hides the static field of the same name, though getSNMPTrapSubscribers
        // has already stored the same list there.
        List<TrapSubscriber> subscribers = getSNMPTrapSubscribers();
        TrapSubscriber beanToDelete = null;
        TrapSubscriber currentBean;

        if (subscriber.startsWith("[") && subscriber.endsWith("]")) {
            subscriber = subscriber.substring(1, subscriber.length() - 1);
        }

        for (TrapSubscriber subscriberBean : subscribers) {
            currentBean = subscriberBean;
            // Matches on the host only, ignoring case, and takes the first subscriber with that
            // host even if several share it with different ports.
            if (currentBean.getHost().equalsIgnoreCase(subscriber)) {
                beanToDelete = currentBean;
                LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Trap subscriber to delete is: ", Arrays.toString(new Object[] { beanToDelete }));
                break;
            }
        }

        boolean result = cDomParser._deleteTrapSubscriber(beanToDelete);

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with successfulDelete = ", Arrays.toString(new Object[] { result }));
        return result;

    }

}
