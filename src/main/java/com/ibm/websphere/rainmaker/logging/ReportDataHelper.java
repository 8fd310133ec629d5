/*
 * Turns lists of AuditUnit records into report data made of HashMap records keyed by the string
 * constants below, and changes those records in place as they pass between steps. For utilization,
 * units are grouped per id into timestamped average and maximum samples. These are then either
 * folded into one overall average and maximum, or bucketed by month, week, day or hour, optionally
 * padded to a fixed label axis, sorted by numeric id and formatted as strings. For usage, virtual
 * machine CPU and memory samples are folded per owner into averages and hour totals, and a total
 * row is appended. Bucket labels and axis labels come from the same Calendar helpers.
 */
package com.ibm.websphere.rainmaker.logging;

import com.ibm.websphere.rainmaker.auditing.AuditResult;
import com.ibm.websphere.rainmaker.auditing.AuditUnit;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Keeps no per-instance state: apart from the constants and the shared month formatter every
 * member is static, and generateUtilizationData is the only instance method.
 */
public class ReportDataHelper {
	
	/**
	 * Map keys shared by every stage; a value written under one of these names is read back under
	 * the same name later, so changing a string also changes the shape of the returned data.
	 */
	private static final String AVEARRAY = "avearray";
	private static final String MAXARRAY = "maxarray";
	private static final String UTILARRAY = "utilarray";
	private static final String AVERAGE = "average";
	private static final String MAXIMUM = "maximum";
	private static final String TIMESTAMP = "timestamp";
	private static final String VALUE = "value";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String INSTANCENAME = "instancename";
	private static final String INSTANCEID = "instanceid";
	private static final String IPADDRESS = "ipaddress";
	private static final String OWNERID = "ownerid";
	private static final String OWNERNAME = "ownername";
	private static final String GROUPNAME = "groupname";
	private static final String ACCESSCOUNT = "accesscount";
	private static final String USERNAME = "username";
	private static final String COUNTS = "counts";
	private static final String USERID = "userid";
	private static final String AVECPUARRAY = "avecpuArray";
	private static final String VMHOURS = "vmhours";
	private static final String INSTANCEARRAY = "instancearray";
	private static final String HOURS = "hours";
	private static final String LASTACTIVITY = "lastactivity";
	private static final String IPARRAY = "iparray";
	private static final String NUMBER = "number";
	private static final String AVEMEMARRAY = "avememArray";
	private static final String AVEIPS = "aveips";
	private static final String INSTANCEHOURS = "instancehours";
	private static final String AVECPU = "avecpu";
	private static final String AVEMEM = "avemem";

	/**
	 * Builds utilization rows from raw audit units. With havePeriod the result is a single map
	 * holding an overall average, maximum and unit. Without it, there is one map per id holding
	 * per-bucket avearray and maxarray series, an average of the bucket averages, the largest
	 * bucket maximum and a period name. Averages and maxima come back as strings from
	 * DecimalFormat. When haveDataGap is set, paramMap must carry numeric start and end strings,
	 * because padding parses them.
	 */
	@SuppressWarnings("unchecked")
	public List generateUtilizationData(ArrayList<AuditUnit> rawList,
			HashMap<String, String> paramMap, boolean havePeriod,
			boolean haveDataGap) {
		List utilDataList = null;
		List rawUtilList = null;
		// Stage one groups units by id into records holding sample lists; every later step reads
		// or rewrites those same records.
		rawUtilList = _generateStageOneData(rawList);
		if (true == havePeriod) {
			utilDataList = new ArrayList();
			Map tempMap = new HashMap();
			// _getField skips records that lack the key, so equal sizes mean every record has both
			// arrays, as the machine and storage records do. An empty stage-one list also passes
			// (0 equals 0) and yields average 0.0 and maximum 0.
			if (_getField(rawUtilList, AVEARRAY).size() == rawUtilList.size()
					&& _getField(rawUtilList, MAXARRAY).size() == rawUtilList.size()) {
				// maxSum holds the running maximum, not a sum; because it and _max both start at
				// 0, negative samples can never raise it above 0.
				double aveSum = 0, maxSum = 0;
				int counts = 0;
				List aveArrayTemp;
				double currentMax = 0;
				for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
					Map element = it.next();
					aveArrayTemp = (List) element.get(AVEARRAY);
					aveSum += _sum(_getField((List) element.get(AVEARRAY),
							VALUE));
					// The divisor counts individual samples, so each sample weighs the same
					// whichever id it came from: ids with samples {10, 20} and {60} give 90 / 3 =
					// 30, not the mean of the per-id means 15 and 60.
					counts += aveArrayTemp.size();
					// Get the Max one in the input Max array
					currentMax = _max(_getField((List) element.get(MAXARRAY),
							VALUE));
					if (maxSum < currentMax)
						maxSum = currentMax;
				}
				if (counts != 0) {
					tempMap.put(AVERAGE, aveSum / counts);
				} else {
					tempMap.put(AVERAGE, 0.0);
				}
				tempMap.put(MAXIMUM, maxSum);
			} else if (_getField(rawUtilList, UTILARRAY).size() == rawUtilList.size()) {
				double aveSum = 0, maxSum = 0;
				int counts = 0;
				List utilArrayTemp;
				double currentMax = 0;
				for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
					Map element = it.next();
					utilArrayTemp = (List) element.get(UTILARRAY);
					aveSum += _sum(_getField(utilArrayTemp, VALUE));
					counts += utilArrayTemp.size();
					// Get the Max one in the input utilization array
					currentMax = _max(_getField(utilArrayTemp, VALUE));
					if (maxSum < currentMax)
						maxSum = currentMax;
				}
				// counts is at least 1 here: this branch runs only on a non-empty list (an empty
				// one takes the branch above), and each of its records starts with one sample.
				tempMap.put(AVERAGE, aveSum / counts);
				tempMap.put(MAXIMUM, maxSum);
			}
			tempMap.put("unit", "percent");
			utilDataList.add(tempMap);
		} else {
			// Without both start and end, the span defaults to one DAY, which selects hourly
			// buckets in _generateTimePeriodData; with both, the span is end minus start in
			// milliseconds.
			long period = TimePeriodConstants.DAY.getMilli();
			if (paramMap.get("end") != null && paramMap.get("start") != null) {
				period = Long.parseLong(paramMap.get("end"))
						- Long.parseLong(paramMap.get("start"));
			}
			// Rewrites each record's arrays as bucketed series and returns the same list, except
			// for spans of one HOUR or less but above 0, which return a new empty list.
			utilDataList = _generateTimePeriodData(rawUtilList, period);
			if (!(utilDataList == null || utilDataList.size() <= 0))
				for (Iterator<Map> it = utilDataList.iterator(); it.hasNext();) {
					Map element = it.next();
					List tempList = (List) element.get(AVEARRAY);
					if (!(tempList == null || tempList.size() <= 0))
						element.put(AVERAGE, _sum(_getField(tempList, VALUE))
								/ tempList.size());
					tempList = (List) element.get(MAXARRAY);
					// Only null is checked here, so an empty maxarray still gets a maximum of 0
					// from _max.
					if (!(tempList == null))
						element.put(MAXIMUM, _max(_getField(tempList, VALUE)));
					element.put("unit", "percent");
				}
			// Padding must follow the summaries above and precede sorting. It parses paramMap
			// start and end again, so it needs both, even though the period above could fall back
			// to a day without them.
			if (true == haveDataGap)
				_paddingDataSheet(utilDataList, paramMap);
			// Orders records by numeric id, ascending; a list whose records have no ids, such as
			// the IPUtilization record, comes back as it was.
			utilDataList = _sort(utilDataList, ID, false);
		}
		// Format the final output
		DecimalFormat df = new DecimalFormat("0.##");
		// DecimalFormat 0.## keeps at most two decimals and drops trailing zeros, so 40.0 becomes
		// "40", 12.5 becomes "12.5" and 33.333 becomes "33.33"; after this loop the fields are
		// strings, not numbers.
		if (!(utilDataList == null || utilDataList.size() <= 0)) {
			for (Iterator<Map> it = utilDataList.iterator(); it.hasNext();) {
				Map element = it.next();
				if (element.get(AVERAGE) != null)
					element.put(AVERAGE, df.format(element.get(AVERAGE)));
				if (element.get(MAXIMUM) != null)
					element.put(MAXIMUM, df.format(element.get(MAXIMUM)));
			}
		}
		return utilDataList;
	}

	/**
	 * Rebuilds each record's avearray and maxarray so they hold exactly one entry per axis label,
	 * in label order. A bucket whose timestamp equals a label keeps its value, a missing label
	 * gets an empty-string value, and buckets whose label is not on the axis are dropped. Every
	 * record must already hold both arrays, because the new entries are appended to them. For
	 * example, labels 9, 10 and 11 over buckets {9: 40.0, 11: 55.0} become 9: 40.0, 10: empty, 11:
	 * 55.0.
	 */
	@SuppressWarnings("unchecked")
	public static void _paddingDataSheet(List<Map> utilList,
			HashMap<String, String> paramMap) {
		List xAxisLabel = _generateXAxisLabel(paramMap);
		for (Iterator<Map> it = utilList.iterator(); it.hasNext();) {
			Map element = it.next();
			List tempAveArray = new ArrayList();
			List tempMaxArray = new ArrayList();
			if (element.get(AVEARRAY) != null) {
				// The original lists are copied aside and cleared rather than replaced, so the
				// record keeps its own list objects while they are refilled from the copies.
				List aveArray = (List) element.get(AVEARRAY);
				tempAveArray.addAll(aveArray);
				aveArray.clear();
			}
			if (element.get(MAXARRAY) != null) {
				List maxArray = (List) element.get(MAXARRAY);
				tempMaxArray.addAll(maxArray);
				maxArray.clear();
			}
			for (Iterator<String> it1 = xAxisLabel.iterator(); it1.hasNext();) {
				String label = it1.next();
				// Labels are compared as strings, so the axis from _generateXAxisLabel must use
				// exactly the format that _summarizeAsTimePeriod used for the same span; if a
				// label repeats, indexOf picks the first bucket.
				if (_getField(tempAveArray, TIMESTAMP).contains(label)) {
					Map tempMap = new HashMap();
					int index = _getField(tempAveArray, TIMESTAMP)
							.indexOf(label);
					tempMap.put(TIMESTAMP, label);
					tempMap.put(VALUE, ((Map) tempAveArray.get(index))
							.get(VALUE));
					((List) element.get(AVEARRAY)).add(tempMap);
				} else {
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, label);
					// An empty string, not 0 or null, marks a gap, so every label still yields an
					// entry with both timestamp and value keys.
					tempMap.put(VALUE, "");
					((List) element.get(AVEARRAY)).add(tempMap);
				}
				if (_getField(tempMaxArray, TIMESTAMP).contains(label)) {
					Map tempMap = new HashMap();
					int index = _getField(tempMaxArray, TIMESTAMP).indexOf(
							label);
					tempMap.put(TIMESTAMP, label);
					tempMap.put(VALUE, ((Map) tempMaxArray.get(index))
							.get(VALUE));
					((List) element.get(MAXARRAY)).add(tempMap);
				} else {
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, label);
					tempMap.put(VALUE, "");
					((List) element.get(MAXARRAY)).add(tempMap);
				}
			}
		}
	}

	/**
	 * Lists every bucket label between start and end in time order, using the same span bands and
	 * label formats as the bucketing: year-month for spans over a MONTH, week and month name for
	 * spans over a WEEK, day of month for spans over a DAY, and hour of day for spans over an
	 * HOUR. Spans of an HOUR or less, including zero or negative ones, give an empty list. start
	 * and end must be present as numeric millisecond strings.
	 */
	public static List _generateXAxisLabel(HashMap<String, String> paramMap) {
		long start = Long.parseLong((String) paramMap.get("start"));
		long end = Long.parseLong((String) paramMap.get("end"));
		long timeSpan = end - start;
		List xAxisLabel = new ArrayList();
		if (timeSpan > TimePeriodConstants.YEAR.getMilli()) {
			// Half-MONTH steps can land in one calendar month more than once; the contains check
			// keeps each label only once, in the order it is first reached.
			for (long currentTime = start; currentTime <= end; currentTime += TimePeriodConstants.MONTH
					.getMilli() / 2) {
				int month = _getMonth(Long.toString(currentTime));
				String year = _getYear(Long.toString(currentTime));
				String currentLabel = year + "-" + month;
				if (!xAxisLabel.contains(currentLabel)) {
					xAxisLabel.add(currentLabel);
				}
			}
			// The loop stops at the last step not past end, which can still fall in an earlier
			// month than end itself, so end's own label is added separately; a step landing a few
			// days before end in the previous month would otherwise leave end's month off the
			// axis.
			int month = _getMonth(Long.toString(end));
			String year = _getYear(Long.toString(end));
			String currentLabel = year + "-" + month;
			if (!xAxisLabel.contains(currentLabel)) {
				xAxisLabel.add(currentLabel);
			}
		} else if (timeSpan <= TimePeriodConstants.YEAR.getMilli()
				&& timeSpan > TimePeriodConstants.MONTH.getMilli()) {
			for (long currentTime = start; currentTime <= end; currentTime += TimePeriodConstants.MONTH
					.getMilli() / 2) {
				int month = _getMonth(Long.toString(currentTime));
				String year = _getYear(Long.toString(currentTime));
				String currentLabel = year + "-" + month;
				if (!xAxisLabel.contains(currentLabel)) {
					xAxisLabel.add(currentLabel);
				}
			}
			int month = _getMonth(Long.toString(end));
			String year = _getYear(Long.toString(end));
			String currentLabel = year + "-" + month;
			if (!xAxisLabel.contains(currentLabel)) {
				xAxisLabel.add(currentLabel);
			}
		} else if (timeSpan <= TimePeriodConstants.MONTH.getMilli()
				&& timeSpan > TimePeriodConstants.WEEK.getMilli()) {
			// Whole-DAY steps visit every date, so every week containing one of them gets a label
			// such as Week 2, Mar, with the month name taken from the shared formatter in the
			// default locale.
			for (long currentTime = start; currentTime <= end; currentTime += TimePeriodConstants.DAY
					.getMilli()) {
				String monthName = _getMonthName(Long.toString(currentTime));
				int week = _getWeekOfMonth(Long.toString(currentTime));
				String currentLabel = "Week " + week + ", " + monthName;
				if (!xAxisLabel.contains(currentLabel)) {
					xAxisLabel.add(currentLabel);
				}
			}
			String monthName = _getMonthName(Long.toString(end));
			int week = _getWeekOfMonth(Long.toString(end));
			String currentLabel = "Week " + week + ", " + monthName;
			if (!xAxisLabel.contains(currentLabel)) {
				xAxisLabel.add(currentLabel);
			}
		} else if (timeSpan <= TimePeriodConstants.WEEK.getMilli()
				&& timeSpan > TimePeriodConstants.DAY.getMilli()) {
			// Half-day steps reach every date in the span; only the day number is kept, so the
			// label carries no month.
			for (long currentTime = start; currentTime <= end; currentTime += TimePeriodConstants.DAY
					.getMilli() / 2) {
				int date = _getDate(Long.toString(currentTime));
				String currentLabel = "" + date;
				if (!xAxisLabel.contains(currentLabel)) {
					xAxisLabel.add(currentLabel);
				}
			}
			int date = _getDate(Long.toString(end));
			String currentLabel = "" + date;
			if (!xAxisLabel.contains(currentLabel)) {
				xAxisLabel.add(currentLabel);
			}
		} else if (timeSpan <= TimePeriodConstants.DAY.getMilli()
				&& timeSpan > TimePeriodConstants.HOUR.getMilli()) {
			// Half-hour steps collect hour-of-day labels from 0 to 23; a span close to a full day
			// can reach the same hour on the next date, and that label is kept once, where it
			// first appeared.
			for (long currentTime = start; currentTime <= end; currentTime += TimePeriodConstants.HOUR
					.getMilli() / 2) {
				int hour = _getHourOfDay(Long.toString(currentTime));
				String currentLabel = "" + hour;
				if (!xAxisLabel.contains(currentLabel)) {
					xAxisLabel.add(currentLabel);
				}
			}
			int hour = _getHourOfDay(Long.toString(end));
			String currentLabel = "" + hour;
			if (!xAxisLabel.contains(currentLabel)) {
				xAxisLabel.add(currentLabel);
			}
		} else if (timeSpan <= TimePeriodConstants.HOUR.getMilli()
				&& timeSpan > 0) {
			// Spans of an hour or less get no labels
		}
		return xAxisLabel;
	}

	/**
	 * Groups units into one record per result id for the five utilization object kinds, each
	 * record holding parallel avearray and maxarray lists of {timestamp, value} samples. The
	 * timestamp is the unit time in milliseconds as a string, and the value is a Double. All
	 * IPUtilization units go into a single record holding only a utilarray, and successful RM02018
	 * Login units become per-id records counting accesscount. Units matching none of these are
	 * ignored. Lookup by id spans the whole list, so units of different kinds that share an id are
	 * merged into one record.
	 */
	@SuppressWarnings("unchecked")
	private static List _generateStageOneData(ArrayList<AuditUnit> rawUtilList) {
		List utilList = new ArrayList();
		for (Iterator<AuditUnit> it = rawUtilList.iterator(); it.hasNext();) {
			AuditUnit unit = it.next();
			if ("PhysicalMachineCPUUtilization".equals(unit.getObject())) {
				// Units without an id never match an existing record, because _getField drops null
				// ids, so each such unit starts a record of its own.
				String idStr = (String) unit.getResult().get(ID);
				// The id list is rebuilt from utilList for every unit, and the position found in
				// it is used as the record's index in utilList.
				if (_getField(utilList, ID).contains(idStr)) {
					int index = _getField(utilList, ID).indexOf(idStr);
					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();

					// Both samples of one unit share the same timestamp, so avearray and maxarray
					// stay the same length and in the same order within each record.
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));

					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					// Unlike the average, the maximum is read from the max result field with no
					// fallback; if max is missing, parseDouble throws a NullPointerException.
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					((List) ((Map) utilList.get(index)).get(AVEARRAY)).add(aveMap);
					((List) ((Map) utilList.get(index)).get(MAXARRAY)).add(maxMap);
				} else {
					// A new record starts with the unit's id and name plus one-sample arrays;
					// later units with the same id only append samples, so the name always comes
					// from the first unit seen.
					Map tempMap = new HashMap();
					List tempAveList = new ArrayList();
					List tempMaxList = new ArrayList();
					tempMap.put(ID, idStr);
					tempMap.put(NAME, (String) unit.getResult().get(NAME));

					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					tempAveList.add(aveMap);
					tempMaxList.add(maxMap);
					tempMap.put(AVEARRAY, tempAveList);
					tempMap.put(MAXARRAY, tempMaxList);
					utilList.add(tempMap);
				}
			} else if ("PhysicalMachineMemoryUtilization".equals(unit.getObject())) {
				String idStr = (String) unit.getResult().get(ID);
				if (_getField(utilList, ID).contains(idStr)) {
					int index = _getField(utilList, ID).indexOf(idStr);
					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					((List) ((Map) utilList.get(index)).get(AVEARRAY)).add(aveMap);
					((List) ((Map) utilList.get(index)).get(MAXARRAY)).add(maxMap);
				} else {
					Map tempMap = new HashMap();
					List tempAveList = new ArrayList();
					List tempMaxList = new ArrayList();
					tempMap.put(ID, idStr);
					tempMap.put(NAME, (String) unit.getResult().get(NAME));

					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					tempAveList.add(aveMap);
					tempMaxList.add(maxMap);
					tempMap.put(AVEARRAY, tempAveList);
					tempMap.put(MAXARRAY, tempMaxList);
					utilList.add(tempMap);
				}
			} else if ("VirtualMachineCPUUtilization".equals(unit.getObject())) {
				String idStr = (String) unit.getResult().get(ID);
				if (_getField(utilList, ID).contains(idStr)) {
					int index = _getField(utilList, ID).indexOf(idStr);
					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					((List) ((Map) utilList.get(index)).get(AVEARRAY)).add(aveMap);
					((List) ((Map) utilList.get(index)).get(MAXARRAY)).add(maxMap);
				} else {
					Map tempMap = new HashMap();
					List tempAveList = new ArrayList();
					List tempMaxList = new ArrayList();
					tempMap.put(ID, idStr);
					tempMap.put(NAME, unit.getResult().get(NAME));
					tempMap.put(INSTANCENAME,
							unit.getResult().get(INSTANCENAME));
					tempMap.put(INSTANCEID, unit.getResult().get(INSTANCEID));
					tempMap.put(IPADDRESS, unit.getResult().get(IPADDRESS));
					tempMap.put(OWNERID, unit.getResult().get(OWNERID));
					tempMap.put(OWNERNAME, unit.getResult().get(OWNERNAME));
					tempMap.put(GROUPNAME, unit.getResult().get(GROUPNAME));

					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					tempAveList.add(aveMap);
					tempMaxList.add(maxMap);
					tempMap.put(AVEARRAY, tempAveList);
					tempMap.put(MAXARRAY, tempMaxList);
					utilList.add(tempMap);
				}
			} else if ("VirtualMachineMemoryUtilization".equals(unit.getObject())) {
				String idStr = (String) unit.getResult().get(ID);
				if (_getField(utilList, ID).contains(idStr)) {
					int index = _getField(utilList, ID).indexOf(idStr);
					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					((List) ((Map) utilList.get(index)).get(AVEARRAY)).add(aveMap);
					((List) ((Map) utilList.get(index)).get(MAXARRAY)).add(maxMap);
				} else {
					Map tempMap = new HashMap();
					List tempAveList = new ArrayList();
					List tempMaxList = new ArrayList();
					tempMap.put(ID, idStr);
					tempMap.put(NAME, unit.getResult().get(NAME));
					tempMap.put(INSTANCENAME,
							unit.getResult().get(INSTANCENAME));
					tempMap.put(INSTANCEID, unit.getResult().get(INSTANCEID));
					tempMap.put(IPADDRESS, unit.getResult().get(IPADDRESS));
					tempMap.put(OWNERID, unit.getResult().get(OWNERID));
					tempMap.put(OWNERNAME, unit.getResult().get(OWNERNAME));
					tempMap.put(GROUPNAME, unit.getResult().get(GROUPNAME));

					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					tempAveList.add(aveMap);
					tempMaxList.add(maxMap);
					tempMap.put(AVEARRAY, tempAveList);
					tempMap.put(MAXARRAY, tempMaxList);
					utilList.add(tempMap);
				}
			} else if ("StorageUtilization".equals(unit.getObject())) {
				String idStr = (String) unit.getResult().get(ID);
				if (_getField(utilList, ID).contains(idStr)) {
					int index = _getField(utilList, ID).indexOf(idStr);
					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					((List) ((Map) utilList.get(index)).get(AVEARRAY)).add(aveMap);
					((List) ((Map) utilList.get(index)).get(MAXARRAY)).add(maxMap);
				} else {
					Map tempMap = new HashMap();
					List tempAveList = new ArrayList();
					List tempMaxList = new ArrayList();
					tempMap.put(ID, idStr);
					tempMap.put(NAME, (String) unit.getResult().get(NAME));
					HashMap aveMap = new HashMap();
					HashMap maxMap = new HashMap();
					aveMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					aveMap.put(VALUE, _getAverage(unit));
					maxMap.put(TIMESTAMP, Long.toString(unit.getTimeStamp()
							.getTime()));
					maxMap.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("max")));
					tempAveList.add(aveMap);
					tempMaxList.add(maxMap);
					tempMap.put(AVEARRAY, tempAveList);
					tempMap.put(MAXARRAY, tempMaxList);
					utilList.add(tempMap);
				}
			} else if ("IPUtilization".equals(unit.getObject())) {
				// The IP record is created only while utilList is still empty and is afterwards
				// assumed to sit at index 0, so this path needs rawList to hold IPUtilization
				// units without other kinds.
				if (utilList.size() == 0) {
					Map tempMap = new HashMap();
					List utilArray = new ArrayList();
					Map tempMap1 = new HashMap();
					tempMap1.put(TIMESTAMP, String.valueOf(unit.getTimeStamp()
							.getTime()));
					// The utilization field is parsed with no fallback, so each result must carry
					// it as a numeric string.
					tempMap1.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("utilization")));
					utilArray.add(tempMap1);
					tempMap.put(UTILARRAY, utilArray);
					utilList.add(tempMap);
				} else {
					Map tempMap1 = new HashMap();
					tempMap1.put(TIMESTAMP, String.valueOf(unit.getTimeStamp()
							.getTime()));
					tempMap1.put(VALUE, Double.parseDouble((String) unit
							.getResult().get("utilization")));
					((List) ((Map) utilList.get(0)).get(UTILARRAY)).add(tempMap1);
				}
			} else if ("Login".equals(unit.getAction())) {
				// Reached only when the object matched none of the utilization kinds; a unit is
				// counted only if its object is RM02018 and its result field equals
				// AuditResult.SUCCESS.
				if ("RM02018".equals(unit.getObject()))
					if (AuditResult.SUCCESS.equals(unit.getResult().get("result"))) {
						String idStr = (String) unit.getResult().get(ID);
						if (_getField(utilList, ID).contains(idStr)) {
							// Each repeat of the id adds 1 to accesscount, which is stored as an
							// Integer; three successful logins for one id give 3.
							int index = _getField(utilList, ID).indexOf(idStr);
							((Map) utilList.get(index)).put(ACCESSCOUNT,
									((Integer) ((Map) utilList.get(index))
											.get(ACCESSCOUNT)).intValue() + 1);
						} else {
							Map tempMap = new HashMap();
							tempMap.put(ID, idStr);
							tempMap.put(USERNAME, (String) unit.getResult()
									.get(USERNAME));
							tempMap.put(ACCESSCOUNT, 1);
							utilList.add(tempMap);
						}
					}
			}
		}
		return utilList;
	}

	/**
	 * Picks the bucket size from the span and rewrites each record in place, recording the choice
	 * under period: months for spans over a MONTH, weeks over a WEEK, days over a DAY and hours
	 * over an HOUR. Records with avearray and maxarray get both lists bucketed, averaged and
	 * maximised respectively. The IPUtilization record has both lists built from its utilarray,
	 * which is then removed. Spans of an HOUR or less but above 0 return a new empty list; spans
	 * of 0 or below match no branch and return the records unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected static List _generateTimePeriodData(List<Map> rawUtilList,
			long period) {
		if (period > TimePeriodConstants.YEAR.getMilli()) {
			for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
				Map element = it.next();
				element.put("period", "months");
				// Records with neither sample shape, such as login counts, only gain the period
				// entry.
				if (element.get(AVEARRAY) != null
						&& element.get(MAXARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(AVEARRAY),
							TimePeriodConstants.MONTH, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(MAXARRAY),
							TimePeriodConstants.MONTH, true));
				} else if (element.get(UTILARRAY) != null) {
					// avearray and maxarray are both built from the same utilarray, so its removal
					// must stay after both calls.
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.MONTH, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.MONTH, true));
					element.remove(UTILARRAY);
				}
			}
		} else if (period <= TimePeriodConstants.YEAR.getMilli()
				&& period > TimePeriodConstants.MONTH.getMilli()) {
			for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
				Map element = it.next();
				element.put("period", "months");
				if (element.get(AVEARRAY) != null
						&& element.get(MAXARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(AVEARRAY),
							TimePeriodConstants.MONTH, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(MAXARRAY),
							TimePeriodConstants.MONTH, true));
				} else if (element.get(UTILARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.MONTH, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.MONTH, true));
					element.remove(UTILARRAY);
				}
			}
		} else if (period <= TimePeriodConstants.MONTH.getMilli()
				&& period > TimePeriodConstants.WEEK.getMilli()) {
			for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
				Map element = it.next();
				element.put("period", "weeks");
				if (element.get(AVEARRAY) != null
						&& element.get(MAXARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(AVEARRAY),
							TimePeriodConstants.WEEK, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(MAXARRAY),
							TimePeriodConstants.WEEK, true));
				} else if (element.get(UTILARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.WEEK, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.WEEK, true));
					element.remove(UTILARRAY);
				}
			}
		} else if (period <= TimePeriodConstants.WEEK.getMilli()
				&& period > TimePeriodConstants.DAY.getMilli()) {
			for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
				Map element = it.next();
				element.put("period", "days");
				if (element.get(AVEARRAY) != null
						&& element.get(MAXARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(AVEARRAY),
							TimePeriodConstants.DAY, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(MAXARRAY),
							TimePeriodConstants.DAY, true));
				} else if (element.get(UTILARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.DAY, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.DAY, true));
					element.remove(UTILARRAY);
				}
			}
		} else if (period <= TimePeriodConstants.DAY.getMilli()
				&& period > TimePeriodConstants.HOUR.getMilli()) {
			for (Iterator<Map> it = rawUtilList.iterator(); it.hasNext();) {
				Map element = it.next();
				element.put("period", "hours");
				if (element.get(AVEARRAY) != null
						&& element.get(MAXARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(AVEARRAY),
							TimePeriodConstants.HOUR, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(MAXARRAY),
							TimePeriodConstants.HOUR, true));
				} else if (element.get(UTILARRAY) != null) {
					element.put(AVEARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.HOUR, false));
					element.put(MAXARRAY, _summarizeAsTimePeriod(
							(List) element.get(UTILARRAY),
							TimePeriodConstants.HOUR, true));
					element.remove(UTILARRAY);
				}
			}
		} else if (period <= TimePeriodConstants.HOUR.getMilli() && period > 0) {
			// Returning a fresh empty list skips bucketing entirely; the records passed in keep
			// their raw arrays and get no period entry.
			return new ArrayList();
		}
		return rawUtilList;
	}

	/**
	 * Collapses {timestamp, value} samples into one entry per calendar label, in the order each
	 * label is first met. With ifMax each label keeps its largest value; otherwise a running sum
	 * and count are kept, and the output value is sum divided by count. Values must be Double and
	 * timestamps must be millisecond strings. For hourly buckets, samples of 10.0 at 9:05, 20.0 at
	 * 9:40 and 30.0 at 10:10 give averages {9: 15.0, 10: 30.0} and maxima {9: 20.0, 10: 30.0}. A
	 * pattern other than the four handled here returns an empty list.
	 */
	protected static List<Map> _summarizeAsTimePeriod(List<Map> rawSets,
			TimePeriodConstants pattern, boolean ifMax) {
		List tempUtilList = new ArrayList();
		if (pattern == TimePeriodConstants.MONTH) {
			List tempList = new ArrayList();
			if (ifMax == true) {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					int month = _getMonth((String) element.get(TIMESTAMP));
					String year = _getYear((String) element.get(TIMESTAMP));
					// The month id is the two-digit year, a hyphen and the unpadded month number,
					// the same form that _generateXAxisLabel builds, so padding can match it.
					id = year + "-" + month;
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						// The first sample of a label seeds its maximum even when negative, unlike
						// _max, which starts from 0.
						if ((Double) ((Map) tempList.get(index)).get(VALUE) < (Double) element
								.get(VALUE))
							((Map) tempList.get(index)).put(VALUE, element
									.get(VALUE));
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, element.get(VALUE));
					tempUtilList.add(tempMap);
				}
			} else {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					int month = _getMonth((String) element.get(TIMESTAMP));
					String year = _getYear((String) element.get(TIMESTAMP));
					id = year + "-" + month;
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						((Map) tempList.get(index)).put(VALUE, (Double) ((Map) tempList
								.get(index)).get(VALUE)
								+ (Double) element.get(VALUE));
						((Map) tempList.get(index)).put(COUNTS,
								(Integer) ((Map) tempList.get(index))
										.get(COUNTS) + 1);
					} else {
						// counts starts at 1 with the first sample's value, and each later sample
						// adds its value and 1, so the output below is the plain mean of that
						// month's samples.
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						monthContent.put(COUNTS, 1);
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					// VALUE is read through Number and the Integer count is widened to double, so
					// the mean keeps its fraction: a sum of 25.0 over 2 samples gives 12.5.
					tempMap.put(VALUE, ((Number) element.get(VALUE))
							.doubleValue()
							/ (Integer) element.get(COUNTS));
					tempUtilList.add(tempMap);
				}
			}
		} else if (pattern == TimePeriodConstants.WEEK) {
			List tempList = new ArrayList();
			if (ifMax == true) {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					String monthName = _getMonthName((String) element.get(TIMESTAMP));
					int week = _getWeekOfMonth((String) element.get(TIMESTAMP));
					// Week ids hold the week of the month and the month name, with no year.
					id = "Week " + week + ", " + monthName;
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						if ((Double) ((Map) tempList.get(index)).get(VALUE) < (Double) element
								.get(VALUE))
							((Map) tempList.get(index)).put(VALUE, element
									.get(VALUE));
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, element.get(VALUE));
					tempUtilList.add(tempMap);
				}
			} else {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					String month = _getMonthName((String) element.get(TIMESTAMP));
					int week = _getWeekOfMonth((String) element.get(TIMESTAMP));
					String currentLabel = "Week " + week + ", " + month;
					id = currentLabel;
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						((Map) tempList.get(index)).put(VALUE, (Double) ((Map) tempList
								.get(index)).get(VALUE)
								+ (Double) element.get(VALUE));
						((Map) tempList.get(index)).put(COUNTS,
								(Integer) ((Map) tempList.get(index))
										.get(COUNTS) + 1);
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						monthContent.put(COUNTS, 1);
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, ((Number) element.get(VALUE))
							.doubleValue()
							/ (Integer) element.get(COUNTS));
					tempUtilList.add(tempMap);
				}
			}
		} else if (pattern == TimePeriodConstants.DAY) {
			List tempList = new ArrayList();
			if (ifMax == true) {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					int date = _getDate((String) element.get(TIMESTAMP));
					// Daily ids hold only the day of the month; spans in this band are at most a
					// WEEK, so each date there maps to its own bucket.
					id = date + "";
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						if ((Double) ((Map) tempList.get(index)).get(VALUE) < (Double) element
								.get(VALUE))
							((Map) tempList.get(index)).put(VALUE, element
									.get(VALUE));
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, element.get(VALUE));
					tempUtilList.add(tempMap);
				}
			} else {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					int date = _getDate((String) element.get(TIMESTAMP));
					_getWeekOfMonth((String) element.get(TIMESTAMP));
					String currentLabel = date + "";
					id = currentLabel;
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						((Map) tempList.get(index)).put(VALUE, (Double) ((Map) tempList
								.get(index)).get(VALUE)
								+ (Double) element.get(VALUE));
						((Map) tempList.get(index)).put(COUNTS,
								(Integer) ((Map) tempList.get(index))
										.get(COUNTS) + 1);
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						monthContent.put(COUNTS, 1);
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, ((Number) element.get(VALUE))
							.doubleValue()
							/ (Integer) element.get(COUNTS));
					tempUtilList.add(tempMap);
				}
			}
		} else if (pattern == TimePeriodConstants.HOUR) {
			List tempList = new ArrayList();
			if (ifMax == true) {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					int time = _getHourOfDay((String) element.get(TIMESTAMP));
					// Hourly ids hold only the hour of day, 0 to 23, so in a span close to a full
					// DAY, samples from the same hour on two dates share one bucket.
					id = time + "";
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						if ((Double) ((Map) tempList.get(index)).get(VALUE) < (Double) element
								.get(VALUE))
							((Map) tempList.get(index)).put(VALUE, element
									.get(VALUE));
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, element.get(VALUE));
					tempUtilList.add(tempMap);
				}
			} else {
				String id;
				for (Iterator<Map> it = rawSets.iterator(); it.hasNext();) {
					Map element = it.next();
					int time = _getHourOfDay((String) element.get(TIMESTAMP));
					id = time + "";
					if (_getField(tempList, ID).contains(id)) {
						int index = _getField(tempList, ID).indexOf(id);
						((Map) tempList.get(index)).put(VALUE, (Double) ((Map) tempList
								.get(index)).get(VALUE)
								+ (Double) element.get(VALUE));
						((Map) tempList.get(index)).put(COUNTS,
								(Integer) ((Map) tempList.get(index))
										.get(COUNTS) + 1);
					} else {
						Map monthContent = new HashMap();
						monthContent.put(ID, id);
						monthContent.put(VALUE, element.get(VALUE));
						monthContent.put(COUNTS, 1);
						tempList.add(monthContent);
					}
				}
				for (Iterator<Map> it = tempList.iterator(); it.hasNext();) {
					Map element = it.next();
					Map tempMap = new HashMap();
					tempMap.put(TIMESTAMP, element.get(ID));
					tempMap.put(VALUE, ((Number) element.get(VALUE))
							.doubleValue()
							/ (Integer) element.get(COUNTS));
					tempUtilList.add(tempMap);
				}
			}
		}
		return tempUtilList;
	}

	/**
	 * Drops the first two characters of the year, so a four-digit year gives its last two digits;
	 * these Calendar helpers all use the JVM's default time zone through Calendar.getInstance.
	 */
	protected static String _getYear(String timeString) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timeString));
		return String.valueOf(cal.get(Calendar.YEAR)).substring(2);
	}

	/**
	 * Shared formatter for the short month name in the default locale, used in week labels and
	 * week bucket ids.
	 */
	protected static DateFormat monthFormat = new SimpleDateFormat("MMM");

	protected static String _getMonthName(String timeString) {
		return monthFormat.format(new Date(Long.parseLong(timeString)));
	}

	protected static int _getMonth(String timeString) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timeString));
		// Calendar months count from 0, so 1 is added to give 1 to 12.
		return cal.get(Calendar.MONTH) + 1;
	}

	protected static int _getWeekOfMonth(String timeString) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timeString));
		// WEEK_OF_MONTH depends on the default locale's first day of the week, so week numbers,
		// and the labels built from them, can differ between locales.
		return cal.get(Calendar.WEEK_OF_MONTH);
	}

	protected static int _getDate(String timeString) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timeString));
		return cal.get(Calendar.DATE);
	}

	protected static int _getHourOfDay(String timeString) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timeString));
		// Uses the 24-hour clock, giving 0 to 23.
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Folds VirtualMachineCPUUtilization and VirtualMachineMemoryUtilization units into one row
	 * per owner id, holding average CPU, average memory, VM hours, per-instance hours and the mean
	 * count of CPU samples per interval window; a total row is appended after them. Other units
	 * are ignored. Every numeric field ends as a string with two decimals. An input with none of
	 * these two kinds gives an empty list and no total row.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map> generateUsageData(ArrayList<AuditUnit> rawList) {
		List usageDataList = new ArrayList();
		// The reporting interval in milliseconds comes from configuration, defaults to 900000, and
		// must be stored as an Integer for the cast. hour is how many hours one sample stands for;
		// if HOUR is 3600000 ms, the default gives 0.25.
		double interval = (Integer) GlobalContext.zget(
				"/config/rainmaker/reporting/interval", 900000);
		double hour = Double.valueOf(interval).doubleValue()
				/ TimePeriodConstants.HOUR.getMilli();
		for (Iterator<AuditUnit> it = rawList.iterator(); it.hasNext();) {
			AuditUnit unit = it.next();
			if ("VirtualMachineCPUUtilization".equals(unit.getObject())) {
				// Rows are keyed by the machine's owner id, not by the instance, so several
				// instances of one owner share a row.
				String useridString = (String) unit.getResult().get(OWNERID);
				List cpuArray;
				if (_getField(usageDataList, USERID).contains(useridString)) {
					int index = _getField(usageDataList, USERID).indexOf(
							useridString);
					Double cpu = _getAverage(unit);
					if (((Map) usageDataList.get(index)).get(AVECPUARRAY) == null) {
						cpuArray = new ArrayList();
						cpuArray.add(cpu);
						((Map) usageDataList.get(index)).put(AVECPUARRAY,
								cpuArray);
					} else
						((List) ((Map) usageDataList.get(index))
								.get(AVECPUARRAY)).add(cpu);
					// Add up the VMHours
					((Map) usageDataList.get(index)).put(VMHOURS,
							(Double) ((Map) usageDataList.get(index))
									.get(VMHOURS) + hour);
					// vmhours has just grown by hour on this CPU sample regardless of timing, so
					// with closely spaced samples it can exceed the instance hours summed later.
					List instanceArray = (List) ((Map) usageDataList
							.get(index)).get(INSTANCEARRAY);
					String instanceIdString = (String) unit.getResult().get(
							INSTANCEID);
					// A known instance gains hours at most once per interval
					if (_getField((List) ((Map) usageDataList.get(index))
							.get(INSTANCEARRAY), ID).contains(instanceIdString)) {
						// With the default interval, samples at 0, 300000 and 900000 ms for one
						// instance count hour twice: the second comes only 300000 after the last
						// counted sample, while the third comes a full interval after it.
						int index_1 = _getField(instanceArray, ID).indexOf(
								instanceIdString);
						// An instance gains hours only when a sample comes at least one interval
						// after its last counted sample. Samples in between add nothing,
						// which keeps repeated samples from counting the same time twice.
						if (unit.getTimeStamp().getTime()
								- (Long) ((Map) instanceArray.get(index_1))
										.get(LASTACTIVITY) >= interval) {
							((Map) instanceArray.get(index_1)).put(
									LASTACTIVITY, unit.getTimeStamp()
											.getTime());
							((Map) instanceArray.get(index_1)).put(HOURS,
									(Double) ((Map) instanceArray.get(index_1))
											.get(HOURS) + hour);
						}
					} else {
						// An instance first seen in this row counts hour at once and starts its
						// interval clock from this sample.
						Map instanceTempo = new HashMap();
						instanceTempo.put(ID, instanceIdString);
						instanceTempo.put(LASTACTIVITY, unit.getTimeStamp()
								.getTime());
						instanceTempo.put(HOURS, hour);
						instanceArray.add(instanceTempo);
					}
					// Windows for the aveips figure each start at the sample that opened them and
					// cover one interval from there. A sample adds 1 to every window it falls in,
					// which can be more than one where windows overlap, and opens a new window
					// only if it fits none; window start times never move.
					long currentIPTime = unit.getTimeStamp().getTime();
					boolean matched = false;
					for (Iterator<Map> it_1 = ((List<Map>) ((Map) usageDataList
							.get(index)).get(IPARRAY)).iterator(); it_1
							.hasNext();) {
						Map ipElement = it_1.next();
						Long checkTime = (Long) ipElement.get(LASTACTIVITY);
						// With an interval of 900000, samples at 0, 600000 and 1000000 ms give a
						// window at 0 counting 2 and a window at 1000000 counting 1, so aveips
						// later becomes 3 / 2 = 1.5.
						if (currentIPTime >= checkTime
								&& currentIPTime < checkTime + interval) {
							matched = true;
							ipElement.put(
									NUMBER,
									((Integer) ipElement.get(NUMBER)).intValue() + 1);
						}
					}
					if (matched == false) {
						Map tempoIP = new HashMap();
						tempoIP.put(LASTACTIVITY, unit.getTimeStamp().getTime());
						tempoIP.put(NUMBER, 1);
						((List) ((Map) usageDataList.get(index))
								.get(IPARRAY)).add(tempoIP);
					}
				} else {
					// A row first opened by a CPU sample has no avememArray; a later memory sample
					// adds it.
					Map tempoMap = new HashMap();
					List cpuList = new ArrayList();
					tempoMap.put(USERID, useridString);
					tempoMap.put(USERNAME,
							(String) unit.getResult().get(OWNERNAME));
					tempoMap.put(GROUPNAME,
							(String) unit.getResult().get(GROUPNAME));
					cpuList.add(_getAverage(unit));
					tempoMap.put(AVECPUARRAY, cpuList);
					tempoMap.put(VMHOURS, hour);
					Map instanceTempo = new HashMap();
					instanceTempo.put(ID, unit.getResult().get(INSTANCEID));
					instanceTempo.put(LASTACTIVITY, unit.getTimeStamp()
							.getTime());
					instanceTempo.put(HOURS, hour);
					List instanceArray = new ArrayList();
					instanceArray.add(instanceTempo);
					tempoMap.put(INSTANCEARRAY, instanceArray);
					Map ipTempo = new HashMap();
					ipTempo.put(LASTACTIVITY, unit.getTimeStamp().getTime());
					ipTempo.put(NUMBER, 1);
					List IPArray = new ArrayList();
					IPArray.add(ipTempo);
					tempoMap.put(IPARRAY, IPArray);
					usageDataList.add(tempoMap);
				}
			} else if ("VirtualMachineMemoryUtilization".equals(unit.getObject())) {
				// Memory samples for a known owner only add to avememArray and give no vmhours,
				// instance hours or windows. A row first opened by a memory sample, however,
				// starts with one hour's worth of vmhours, its instance and its window, just as a
				// CPU sample would.
				List roughMemArray;
				String useridString = (String) unit.getResult().get(OWNERID);
				if (_getField(usageDataList, USERID).contains(useridString)) {
					int index = _getField(usageDataList, USERID).indexOf(
							useridString);
					Double mem = _getAverage(unit);
					if (((Map) usageDataList.get(index)).get(AVEMEMARRAY) == null) {
						roughMemArray = new ArrayList();
						roughMemArray.add(mem);
						((Map) usageDataList.get(index)).put(AVEMEMARRAY,
								roughMemArray);
					} else {
						((List<Double>) ((Map) usageDataList.get(index))
								.get(AVEMEMARRAY)).add(mem);
					}
				} else {
					Map tempoMap = new HashMap();
					List memList = new ArrayList();
					tempoMap.put(USERID, useridString);
					tempoMap.put(USERNAME,
							(String) unit.getResult().get(OWNERNAME));
					tempoMap.put(GROUPNAME,
							(String) unit.getResult().get(GROUPNAME));
					memList.add(_getAverage(unit));
					tempoMap.put(AVEMEMARRAY, memList);
					tempoMap.put(VMHOURS, hour);
					Map instanceTempo = new HashMap();
					instanceTempo.put(ID, unit.getResult().get(INSTANCEID));
					instanceTempo.put(LASTACTIVITY, unit.getTimeStamp()
							.getTime());
					instanceTempo.put(HOURS, hour);
					List instanceArray = new ArrayList();
					instanceArray.add(instanceTempo);
					tempoMap.put(INSTANCEARRAY, instanceArray);
					Map ipTempo = new HashMap();
					ipTempo.put(LASTACTIVITY, unit.getTimeStamp().getTime());
					ipTempo.put(NUMBER, 1);
					List IPArray = new ArrayList();
					IPArray.add(ipTempo);
					tempoMap.put(IPARRAY, IPArray);
					usageDataList.add(tempoMap);
				}
			}
		}
		// Reduces each row's working lists to single figures and removes the lists; a missing or
		// empty list gives an Integer 0, which still sums and formats as a number.
		for (Iterator<Map> it = usageDataList.iterator(); it.hasNext();) {
			Map element = it.next();
			List tempList = null;

			if (!(((tempList = (List) element.get(IPARRAY)) == null) || (tempList
					.size() == 0))) {
				// _sum returns a double, so this division keeps its fraction even though the
				// window counts are Integers.
				element.put(AVEIPS, _sum(_getField(tempList, NUMBER))
						/ tempList.size());
				element.remove(IPARRAY);
			} else
				element.put(AVEIPS, 0);

			if (!(((tempList = (List) element.get(INSTANCEARRAY)) == null) || (tempList
					.size() == 0))) {
				// instancehours totals the per-instance hours, so each instance counts at most
				// once per interval, unlike vmhours.
				element.put(INSTANCEHOURS, _sum(_getField(tempList, HOURS)));
				element.remove(INSTANCEARRAY);
			} else
				element.put(INSTANCEHOURS, 0);

			if (!(((tempList = (List) element.get(AVECPUARRAY)) == null) || (tempList
					.size() == 0))) {
				// _sum takes these lists directly because they hold the Double averages
				// themselves, not maps.
				element.put(AVECPU, _sum(tempList) / tempList.size());
				element.remove(AVECPUARRAY);
			} else
				element.put(AVECPU, 0);

			if (!(((tempList = (List) element.get(AVEMEMARRAY)) == null) || (tempList
					.size() == 0))) {
				element.put(AVEMEM, _sum(tempList) / tempList.size());
				element.remove(AVEMEMARRAY);
			} else
				element.put(AVEMEM, 0);
		}
		// The total row is appended only when at least one owner row exists, and it is added
		// before formatting, so it is formatted like the other rows.
		if (usageDataList.size() > 0) {
			Map tempMap = new HashMap();// to store the summary for the entire
			// system
			tempMap.put(USERID, 0);
			tempMap.put(USERNAME, "total");
			List tempList = null;

			if (!((tempList = _getField(usageDataList, INSTANCEHOURS)) == null || tempList
					.size() == 0)) {
				tempMap.put(INSTANCEHOURS, _sum(tempList));
			} else
				tempMap.put(INSTANCEHOURS, 0);

			// The CPU total is the mean of the per-owner means, so each owner weighs the same
			// however many samples it had.
			if (!((tempList = _getField(usageDataList, AVECPU)) == null || (tempList
					.size() == 0)))
				tempMap.put(AVECPU, _sum(tempList) / tempList.size());
			else
				tempMap.put(AVECPU, 0);

			// Owners without memory samples hold avemem 0 and still count here, so two owners at
			// 40 and 0 give a total of 20.
			if (!((tempList = _getField(usageDataList, AVEMEM)) == null || tempList
					.size() == 0))
				tempMap.put(AVEMEM, _sum(tempList) / tempList.size());
			else
				tempMap.put(AVEMEM, 0);

			if (!((tempList = _getField(usageDataList, VMHOURS)) == null || tempList
					.size() == 0))
				tempMap.put(VMHOURS, _sum(tempList));
			else
				tempMap.put(VMHOURS, 0);

			// aveips is summed across owners here rather than averaged.
			if (!((tempList = _getField(usageDataList, AVEIPS)) == null || tempList
					.size() == 0))
				tempMap.put(AVEIPS, _sum(tempList));
			else
				tempMap.put(AVEIPS, 0);

			usageDataList.add(tempMap);
		}
		// Format the final output
		DecimalFormat df = new DecimalFormat("0.00");
		// DecimalFormat 0.00 always writes two decimals, so 0 becomes 0.00 and 1.5 becomes 1.50;
		// after this loop the fields are strings, so nothing can sum them any more.
		for (Iterator<Map> it = usageDataList.iterator(); it.hasNext();) {
			Map element = it.next();
			element.put(INSTANCEHOURS, df.format(element.get(INSTANCEHOURS)));
			element.put(AVECPU, df.format(element.get(AVECPU)));
			element.put(AVEMEM, df.format(element.get(AVEMEM)));
			element.put(VMHOURS, df.format(element.get(VMHOURS)));
			element.put(AVEIPS, df.format(element.get(AVEIPS)));
		}
		return usageDataList;
	}

	/**
	 * Reorders records by the integer value of their id strings, ascending, or descending when
	 * ifOrder is true. It returns raw untouched when no record has an id, and parseInt throws for
	 * any id that is not an int. For ids 10, 2 and 7 the result is 2, 7, 10, where string order
	 * would give 10, 2, 7.
	 */
	protected static List<Map> _sort(List<Map> raw, String key, boolean ifOrder) {
		List result = new ArrayList();
		List numberArray = new ArrayList();
		List valueArray = _getField(raw, ID);
		// Return unchanged when there are no ids to sort by
		if (valueArray == null || valueArray.size() <= 0 || valueArray.contains(null))
			return raw;
		for (Iterator it = valueArray.iterator(); it.hasNext();) {
			String element = (String) it.next();
			numberArray.add(Integer.parseInt(element));
		}
		Collections.sort(numberArray);
		for (Iterator it = numberArray.iterator(); it.hasNext();) {
			// Each sorted number is turned back into a string and located in the id list, and that
			// position picks the matching record from raw.
			int index = valueArray.indexOf(String.valueOf((Integer) it.next()));
			result.add(raw.get(index));
		}
		// Default sort order is ascending
		if (ifOrder == true) {
			Collections.reverse(result);
		}
		return result;
	}

	/**
	 * Collects the values stored under key from each map in order, skipping maps where the key is
	 * absent or null, so the result can be shorter than rawSet. Callers compare its size with the
	 * list size to test whether every record has a field, and use contains and indexOf on it to
	 * find records. An empty rawSet gives an empty list.
	 */
	protected static List _getField(List<Map> rawSet, String key) {
		Object element;
		List result = new ArrayList();
		for (Iterator<Map> it = rawSet.iterator(); it.hasNext();) {
			if ((element = ((Map) it.next()).get(key)) != null)
				result.add(element);
		}
		return result;
	}

	/**
	 * Adds any Number values despite the Double element type, so Integer counts and zeros work
	 * too; an empty list gives 0, and a non-numeric element, such as a padding empty string,
	 * throws ClassCastException.
	 */
	protected static double _sum(List<Double> list) {
		double result = 0;
		for (Iterator it = list.iterator(); it.hasNext();) {
			result += ((Number) it.next()).doubleValue();
		}
		return result;
	}

	/**
	 * Starts from 0, so an empty list or one holding only negative values gives 0; for 12.0, 48.5
	 * and 30.0 it gives 48.5.
	 */
	protected static double _max(List<Double> list) {
		double result = 0;
		for (Iterator<Double> it = list.iterator(); it.hasNext();) {
			double element = it.next();
			if (element > result)
				result = element;
		}
		return result;
	}

	/**
	 * A value that is present but not numeric makes parseDouble throw NumberFormatException; the
	 * boxed Double returned is stored directly into the sample maps.
	 */
	protected static Double _getAverage(AuditUnit unit) {
		String result;
		// Prefer "avg", fall back to "ave", then to 0
		if ((result = ((String) unit.getResult().get("avg"))) == null)
			if ((result = ((String) unit.getResult().get("ave"))) == null) {
				result = "0";
			}
		return Double.parseDouble(result);
	}

}
