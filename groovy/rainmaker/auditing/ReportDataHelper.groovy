import com.ibm.websphere.rainmaker.auditing.AuditConstant
import com.ibm.websphere.rainmaker.auditing.AuditDataHelper
import com.ibm.websphere.rainmaker.logging.ReportDataHelper as Reports
import com.ibm.websphere.rainmaker.logging.TimePeriodConstants

/**
 * Utilization of the audited object aKey (a comma separated list is allowed) over anUnits periods
 * of anInterval (YEAR, MONTH, WEEK, DAY or HOUR) that end at aDate (epoch ms): one row per id,
 * its samples summarized per hour, day, week or month and the gaps padded.
 */
def generateUtilizationData(aKey, aDate, anInterval, anUnits) {
    long end = aDate as long
    long start = end - (anUnits as long) * TimePeriodConstants.valueOf(anInterval.toString().toUpperCase()).milli
    HashMap<String, String> filters = new HashMap<String, String>()
    filters.put(AuditConstant.STRING_FILTER_OBJECT, aKey.toString())
    filters.put(AuditConstant.STRING_FILTER_START, String.valueOf(start))
    filters.put(AuditConstant.STRING_FILTER_END, String.valueOf(end))
    HashMap<String, String> period = new HashMap<String, String>()
    period.put("start", String.valueOf(start))
    period.put("end", String.valueOf(end))
    return new Reports().generateUtilizationData(AuditDataHelper.getAuditData(filters), period, false, true)
}

/**
 * Usage per owner, and a total row, from the virtual machine samples among the audit records that
 * match the filters in aMap (start, end, utcstart, utcend, timezone, or a field of the record).
 */
def generateUsageData(aMap) {
    HashMap<String, String> filters = new HashMap<String, String>()
    aMap?.each { k, v -> filters.put(k.toString(), v.toString()) }
    return Reports.generateUsageData(AuditDataHelper.getAuditData(filters))
}
