package com.ibm.ws.xsa.messagecenter;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rest.RESTUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.common.start.health.CollectiveHealthEvaluator;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.COLLECTIVE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class HealthStatusHandler {

	// logging utilities
	private static final String CLASS_NAME = HealthStatusHandler.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/*
	 * request working space.
	 */
	private static final String SLASH = "/";
	private static final String LANG_URI = SLASH + "user" + SLASH + "lang";
	private static final String NLS_MESSAGE = "MESSAGE";

	/**
	 * NLS
	 */
	private static String lang;

	/**
	 * HTTP GET handler
	 */
	public static void onGET() {
		final String METHOD_NAME = "onGET";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
					"GET request");
		}

		if (!RESTUtils.authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}

		// process summary requests
		getSummary();
	}

	/**
	 * HTTP POST handler
	 */
	public static void onPOST() {
		final String METHOD_NAME = "onPOST";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper
					.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
							"POST request ");
		}

		if (!RESTUtils.authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}

		getSummary();
	}

	/**
	 * HTTP PUT handler
	 */
	public static void onPUT() {
		final String METHOD_NAME = "onPUT";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper
					.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
							"PUT request ");
		}
		// Only the status is set. No body is written and no authorization check is made.
		GlobalContext.zput("/request/status", 501);
	}

	/**
	 * HTTP DELETE handler
	 */
	public static void onDELETE() {
		final String METHOD_NAME = "onDELETE";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
					"DELETE request ");
		}
		GlobalContext.zput("/request/status", 501);
	}

	/**
	 * Writes the collective summary together with all members' summaries as
	 * JSON to the response.
	 */
	private static void getSummary() {
		// Both failure paths here only set a status and write no body. A failed path check gives
		// 401, unlike the 403 the handlers give for a failed general check.
		final String METHOD_NAME = "getSummary";

		if (!RESTUtils.authorized((String) GlobalContext
				.zget("/request/path"))) {
			GlobalContext.zput("/request/status", 401);
		} else {
			// Read on every request before the summary is built, because messageInjector resolves
			// messages with this field.
			lang = (String) GlobalContext.zget(LANG_URI);

			// getGridsSummary is called twice, so the members summary and the collective evaluator
			// each get their own clone and neither sees the other's changes.
			try {
				// get summary for all appliances
				// (cached)
				final Map<String, Object> MEMBERS = getMembersSummary(getGridsSummary());

				// get collective summary
				final Map<String, Object> COLLECTIVE = new CollectiveHealthEvaluator()
						.getCollectiveSummary(MEMBERS, getGridsSummary());

				if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME,
							"COLLECTIVE: " + COLLECTIVE);
				}

				// MEMBERS is taken out before publishing, so the map put on the global context has
				// no per-member detail; formatSummary gets the members separately.
				final Map<String, Object> members = (Map<String, Object>) COLLECTIVE
						.remove(StatusIndicatorsConstants.COLLECTIVE.MEMBERS.name());

				if (logger.isLoggable(Level.FINEST)) {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME,
							METHOD_NAME, "MEMBERS: " + members);
				}

				// publish MAP onto the global context for other applications
				publishToContext(COLLECTIVE);

				// formats a summary Map to a JSON String used for the response
				// to the health request
				final String summary = formatSummary(COLLECTIVE, members);

				// A null body from encodeJSONFormat makes this write throw, which ends in the 500
				// below rather than an empty 200.
				Writer writer = (Writer) GlobalContext
						.zget("/request/writer");

				// write out summary
				writer.write(summary);

				// Set only after the body was written; any exception on the way gives 500 instead.
				GlobalContext.zput("/request/status", 200);
			} catch (Exception e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
						"Failed to retrieve health summary: ", e);
				GlobalContext.zput("/request/status", 500);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getGridsSummary() {
		// Stays null when nothing is cached. The lock is released in finally even if the clone
		// throws.
		Map<String, Object> grids = null;

		// lock the health branch on the global context
		GlobalContext.zpost("/appliance#lock", "/appliance/health");

		try {
			// get cached pointer to Grids Summary map
			grids = (Map<String, Object>) GlobalContext.zget("/appliance/health/grids-summary");
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME,
						"getGridsSummary",
						"cached GRIDS_SUMMARY: " + grids);
			}

			// if we have an element in the cache...
			if (grids != null)
				// we need to clone it before sending it to another thread to
				// process it.
				grids = clone(grids);

			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME,
						"getGridsSummary",
						"cloned GRIDS_SUMMARY: " + grids);
			}
		} finally {
			// unlocks the health branch on the global context
			GlobalContext.zpost("/appliance#unlock", "/appliance/health");
		}
		return grids;
	}

	/**
	 * Collects all members' summaries from the global context, keyed by their
	 * IP address.
	 */
	private static Map<String, Object> getMembersSummary(
			Map<String, Object> grids_summary) {
		final String METHOD_NAME = "getMembersSummary";

		// members summaries container
		Map<String, Object> members = new HashMap<String, Object>();

		// get all appliances top level IP addresses
		List<String> ips = getAppliancesIPs();

		// for each ip, extract its summary (from cache)
		if (ips != null) {
			for (String ip : ips) {
				Map<String, Object> mapp = getApplianceSummary(ip, grids_summary);

				if (logger.isLoggable(Level.FINEST)) {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME,
							METHOD_NAME, ip + ": " + mapp);
				}

				// The member's IP is stored under NAME because the map key alone is lost once the
				// summary is passed on by itself.
				if (mapp != null) {
					// add a identator for that member, its IP address
					mapp.put(SUMMARY.NAME.name(), ip);
					// add member's summary to collective members' summaries
					members.put(ip, mapp);
				}
			}
		}

		// Files are written only for a non-empty members map. FINEST also enables the FINE check
		// in serialize.
		if (logger.isLoggable(Level.FINEST) && members.keySet().size() > 0)
			serialize(members, "collective-members");

		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME,
					"MEMBERS:    " + members);
		}

		return members;
	}

	/**
	 * Builds the summary of one appliance, or null when none is cached for it.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getApplianceSummary(final String ip,
			Map<String, Object> grids_summary) {

		// The summary is a clone, so the hardware entries added below change only this copy, never
		// the cached map.
		Map<String, Object> mapp = getMemberSummary(ip);

		Map<String, Object> map = new HashMap<String, Object>();

		// keep aggregate summary status
		if (mapp != null) {
			map.put(STATUS.APPLIANCE_SUMMARY.name(), mapp.get(STATUS.APPLIANCE_SUMMARY.name()));
			// Built from the grids summary passed in, which is null when nothing is cached under
			// grids-summary.
			map.put(STATUS.LOCAL_REPLICATION.name(), getLocalReplicationSummary(ip, grids_summary));

			// retrieve hardware summary
			Map<String, Object> hw = (Map<String, Object>) mapp.get(STATUS.HARDWARE_SUMMARY
					.name());

			// add the separate summary objects into the hardware summary
			hw.put(STATUS.SENSORS.name(), mapp.get(STATUS.SENSORS.name()));
			hw.put(STATUS.NETWORK.name(), mapp.get(STATUS.NETWORK.name()));
			hw.put(STATUS.RAID.name(), mapp.get(STATUS.RAID.name()));
			hw.put(STATUS.FLASH.name(), mapp.get(STATUS.FLASH.name()));
			hw.put(STATUS.SYSTEM.name(), mapp.get(STATUS.SYSTEM.name()));

			map.put(STATUS.HARDWARE_SUMMARY.name(), hw);
		}

		// Null when nothing is cached for this IP, so getMembersSummary leaves that IP out
		// entirely.
		return mapp == null ? null : map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getMemberSummary(final String ip) {
		// lock the context for this IP
		GlobalContext.zpost("/appliance#lock", "/appliance/appliances/" + ip);

		Map<String, Object> summary = null;
		// The lock covers only this IP's branch, so other members can be read while this one is
		// held.
		try {
			// get cached pointer to member summary map
			summary = (Map<String, Object>) GlobalContext.zget("/appliance/appliances"
					+ SLASH + ip + SLASH + "appliance-summary");
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME,
						"getApplianceSummary", "cached APPLIANCE_SUMMARY: "
								+ summary);
			}

			// if we have an element in the cache...
			if (summary != null)
				// we need to clone it before sending it to another thread to
				// process it.
				summary = clone(summary);

			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME,
						"getApplianceSummary", "cloned APPLIANCE_SUMMARY: "
								+ summary);
			}
		} finally {
			// unlock the context for this IP
			GlobalContext
					.zpost("/appliance#unlock", "/appliance/appliances/" + ip);
		}

		return summary;
	}

	@SuppressWarnings("unchecked")
	private static String formatSummary(Map<String, Object> member_summary,
			Map<String, Object> members_summary) {
		final String METHOD_NAME = "formatSummary";

		// for output
		Map<String, Object> map = new HashMap<String, Object>();

		Map<String, Object> collective_summary = new HashMap<String, Object>();

		// repackage keys/values
		collective_summary.put(STATUS.TIMESTAMP.name(), member_summary
				.remove(STATUS.TIMESTAMP.name()));

		collective_summary.put(SUMMARY.NAME.name(), member_summary
				.remove(SUMMARY.NAME.name()));
		collective_summary.put(SUMMARY.STATE.name(), member_summary
				.remove(SUMMARY.STATE.name()));

		// MESSAGE_ID and PARAMETERS move together and only when MESSAGE_ID has a value. A null
		// MESSAGE_ID leaves both where they are.
		if (member_summary.get(SUMMARY.MESSAGE_ID.name()) != null) {
			collective_summary.put(SUMMARY.MESSAGE_ID.name(), member_summary
					.remove(SUMMARY.MESSAGE_ID.name()));
			collective_summary.put(SUMMARY.PARAMETERS.name(), member_summary
					.remove(SUMMARY.PARAMETERS.name()));
		}

		map.put(STATUS.COLLECTIVE_SUMMARY.name(), collective_summary);

		map.put(STATUS.APPLIANCE_SUMMARY.name(), member_summary
				.get(STATUS.APPLIANCE_SUMMARY.name()));

		map.put(STATUS.GRIDS_SUMMARY.name(), member_summary
				.get(STATUS.GRIDS_SUMMARY.name()));

		// breaking down members summary to a single summary
		if (members_summary != null && !members_summary.isEmpty()) {
			// Member summaries become top-level entries only so messageInjector and
			// removeParametersMessageID reach them. They are the same objects that go out under
			// MEMBERS, so the messages added here show up in the output.
			Iterator<String> iterator = members_summary.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				map.put(key, members_summary.get(key));
			}
		}

		// Must run before removeParametersMessageID, because it needs MESSAGE_ID and PARAMETERS to
		// build the text.
		messageInjector(map);

		removeParametersMessageID(map);

		if (logger.isLoggable(Level.FINEST)) {
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME,
					"COLLECTIVE: " + map);
		}

		// members' summary map into expected Collective + Members format:
		// [
		// {COLLECTIVE_SUMMARY}
		// {APPLIANCE_SUMMARY}
		// {GRIDS_SUMMARY}
		// {MEMBERS} - map of {MEMBER_SUMMARY}
		// ]
		List<Object> summaries = new ArrayList<Object>();
		// get collective summary
		summaries.add(map.get(STATUS.COLLECTIVE_SUMMARY.name()));
		// get appliance summary
		summaries.add(map.get(STATUS.APPLIANCE_SUMMARY.name()));
		// get collective grids summary
		summaries.add(map.get(STATUS.GRIDS_SUMMARY.name()));
		// get collective members summary
		Map<String, Object> members = new HashMap<String, Object>();
		members.put(COLLECTIVE.MEMBERS.name(), members_summary);
		summaries.add(members);

		if (logger.isLoggable(Level.FINEST)) {
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME,
					"SUMMARIES: " + summaries);
		}

		// format output as JSON
		String body = encodeJSONFormat(summaries);

		return body;
	}

	/**
	 * Returns null on failure instead of throwing. Callers must handle a null body.
	 */
	private static String encodeJSONFormat(Object object) {
		final String METHOD_NAME = "encodeJSONFormat";
		String format = null;

		try {
			format = Json.encode(object);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
					"Failed JSON encoding for: " + object, e);
		}

		return format;
	}

	@SuppressWarnings("unchecked")
	private static List<String> getAppliancesIPs() {
		// a list under /tmp/appliances takes precedence over the appliance list
		List<String> ips = (List<String>) GlobalContext.zget("/tmp/appliances");

		// When neither path has a list, this returns null and the members summary comes out empty.
		if (ips == null) {
			ips = (List<String>) GlobalContext
					.zget("/appliance/appliances");
		}

		return ips;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getLocalReplicationSummary(String ip, Map<String, Object> grids_summary) {

		// The result always has a NAME and a CONTAINER list, and the list is empty when there is
		// no REPLICATION entry.
		Map<String, Object> rep = new HashMap<String, Object>();
		rep.put(SUMMARY.NAME.name(), STATUS.LOCAL_REPLICATION.name());
		List<Object> containers = new ArrayList<Object>();
		rep.put(REPLICATION.CONTAINER.name(), containers);

		Map<String, Object> rep_map = grids_summary == null ? null
				: (Map<String, Object>) grids_summary.get(STATUS.REPLICATION.name());
		if (rep_map != null) {

			Iterator<Map<String, Object>> containers_list = ((List<Map<String, Object>>) rep_map.get(REPLICATION.CONTAINER
					.name())).iterator();
			while (containers_list.hasNext()) {
				Map<String, Object> container = containers_list.next();
				// Matching is by substring. Any container whose NAME contains the IP text, not run
				// on into further digits, counts as local, and the rest are ignored.
				String id = (String) container.get(SUMMARY.NAME.name());
				// if container id contains the same id as the id passed to this method: ip
				// then it is a local replication element, other wise it is a remote replication
				// element.
				if (containsAddress(id, ip))
					containers.add(container);
			}
		}

		return rep;
	}

	private static boolean containsAddress(String id, String ip) {
		for (int i = id.indexOf(ip); i != -1; i = id.indexOf(ip, i + 1)) {
			int end = i + ip.length();
			if ((i == 0 || !Character.isDigit(id.charAt(i - 1)))
					&& (end == id.length() || !Character.isDigit(id.charAt(end))))
				return true;
		}
		return false;
	}

	private static void publishToContext(
			Map<String, Object> collective_summary) {

		// lock the /appliance context
		GlobalContext.zpost("/appliance#lock", "/appliance/health");

		// A failed publish is logged only at FINE and does not fail the request.
		try {
			GlobalContext.zput("/appliance/health/collective-health",
					collective_summary);
		} catch (Exception e) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "publishToContext",
					"Failed to publish collective summary on global context path: "
							+ "/appliance/health/collective-health");
		} finally {
			// unlock the /appliance context
			GlobalContext.zpost("/appliance#unlock", "/appliance/health");
		}
	}

	@SuppressWarnings("unchecked")
	private static void messageInjector(Map<String, Object> summary) {
		final String METHOD_NAME = "messageInjector";

		if (summary.containsKey(SUMMARY.MESSAGE_ID.name())) {

			String id = (String) summary.get(SUMMARY.MESSAGE_ID.name());

			try {
				// When the lookup throws, no MESSAGE key is added and only the id is logged.
				String message = "";
				if (summary.containsKey(SUMMARY.PARAMETERS.name())) {
					List<String> params = (List<String>) summary
							.get(SUMMARY.PARAMETERS.name());

					message = MessageUtils.message(lang, id, params);

				} else {
					message = MessageUtils.message(lang, (String) summary
							.get(SUMMARY.MESSAGE_ID.name()));

				}

				// MESSAGE is added before the key loop below starts. Adding a key while that
				// iterator runs would break it.
				summary.put(NLS_MESSAGE, message);
			} catch (Exception error) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME,
						"Failed to retrieve user message for: \n" + id);
			}
		}

		Iterator<String> keys = summary.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object object = summary.get(key);
			if (object instanceof Map) {
				messageInjector((Map<String, Object>) object);
			} else if (object instanceof List) {
				Iterator<Object> list = ((List<Object>) object).iterator();
				while (list.hasNext()) {
					Object element = list.next();
					if (element instanceof Map)
						messageInjector((Map<String, Object>) element);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void removeParametersMessageID(Map<String, Object> summary) {
		// Keys are removed before iteration starts, for the same iterator reason as in
		// messageInjector.
		if (summary.containsKey(SUMMARY.MESSAGE_ID.name())) {
			summary.remove(SUMMARY.MESSAGE_ID.name());
			summary.remove(SUMMARY.PARAMETERS.name());
		}

		Iterator<String> keys = summary.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object object = summary.get(key);
			if (object instanceof Map) {
				removeParametersMessageID((Map<String, Object>) object);
			} else if (object instanceof List) {
				Iterator<Object> list = ((List<Object>) object).iterator();
				while (list.hasNext()) {
					Object element = list.next();
					if (element instanceof Map)
						removeParametersMessageID((Map<String, Object>) element);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> clone(Map<String, Object> collection) {
		final String METHOD_NAME = "clone";

		Map<String, Object> cmap = new HashMap<String, Object>();

		// Locks the source map itself while it is read. Nested maps are locked in turn by the
		// recursive call, one level at a time.
		synchronized (collection) {
			Iterator<Entry<String, Object>> iterator = collection.entrySet()
					.iterator();
			Entry<String, Object> entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				String key = entry.getKey();
				Object object = entry.getValue();

				// copies Strings, Longs, Maps and Lists; values of any other
				// type are left out of the copy.
				if (object instanceof String) {
					String string = (String) object;
					cmap.put(key, String.valueOf(string));
				} else if (object instanceof Long) {
					long number = (long) object;
					cmap.put(key, number);
				} else if (object instanceof Map) {
					cmap.put(key, clone((Map<String, Object>) object));
				} else if (object instanceof List) {
					// Inside lists only Strings and Maps are kept. A Long or nested List in a list
					// is dropped, so a list of three Longs copies as an empty list.
					List<Object> clist = new ArrayList<Object>();
					Iterator<Object> elements = ((List<Object>) object)
							.iterator();
					while (elements.hasNext()) {
						Object element = elements.next();
						if (element instanceof String) {
							clist.add(String.valueOf(element));
						} else if (element instanceof Map) {
							clist.add(clone((Map<String, Object>) element));
						}
					}
					cmap.put(key, clist);
				}
			}
		}

		return cmap;
	}

	/**
	 * just for debugging purposes.
	 */
	private static int fileCount = 0;
	/**
	 * just for debugging purposes.
	 */
	private static String path = "/tmp/";

	private static void serialize(Map<String, Object> map, String filename) {
		if (logger.isLoggable(Level.FINE)) {
			try {
				// Names rotate through ten files. After writing -9 the count becomes 10, and the
				// next call resets it to 0 and overwrites -0.
				fileCount = fileCount > 9 ? 0 : fileCount;
				StringBuffer filepath = new StringBuffer(path).append(filename)
						.append("-").append(fileCount).append(".ser");
				ObjectOutputStream oos = new ObjectOutputStream(
						new FileOutputStream(filepath.toString()));
				oos.writeObject(map);
				oos.close();
				fileCount++;
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							"serialize", "Failed to serialize: " + map
									+ " into " + path);
				}
			}
		}
	}

}
