/*
 * Carries a task id, a host name and a secret key, written as a URL-encoded query string by
 * asQueryString and read back by the String constructor, or filled from a header map. toString and
 * the FFDC introspection output both replace the secret key with xxxxxx. isValid requires only the
 * task id and the host name.
 */
package com.ibm.ws.xsa.common.tasks;

import com.ibm.ws.ffdc.FFDCSelfIntrospectable;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class TaskInfo implements Serializable, FFDCSelfIntrospectable {

    private static final long serialVersionUID = 6701210741275422458L;

    private static final String CLASS_NAME = TaskInfo.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * These parameter names are shared by the query-string form and the header map.
     */
    private static final String HOSTNAME = "hostname";
    private static final String TASKID = "taskId";
    private static final String SECRETKEY = "secretKey";
    private static final String ENCODING = "UTF-8";

    protected String taskId;
    protected String hostname;
    protected String secretKey;

    public TaskInfo(String taskId, String hostname, String secretKey) {
        this.taskId = taskId;
        this.hostname = hostname;
        this.secretKey = secretKey;
    }

    public TaskInfo() {}

    /**
     * Parses text such as taskId=t1&hostname=h1&secretKey=k by splitting on & and then on =, and
     * URL-decodes each value. Unknown names are logged at INFO and ignored, a repeated name keeps
     * its last value, and a missing name leaves its field null. A null input leaves all three
     * fields null.
     */
    public TaskInfo(String inputStream) {
        String methodName = "TaskInfo";

        if (inputStream != null) {
            StringTokenizer st = new StringTokenizer(inputStream, "&");
            while (st.hasMoreTokens()) {
                String param = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(param, "=");
                String paramName = st2.nextToken();
                if (paramName.equals(TASKID)) {
                    this.taskId = decode(st2.nextToken());
                } else if (paramName.equals(HOSTNAME)) {
                    this.hostname = decode(st2.nextToken());
                } else if (paramName.equals(SECRETKEY)) {
                    this.secretKey = decode(st2.nextToken());
                } else if (logger.isLoggable(Level.INFO)) {
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The param {0} is not recognized", paramName);
                }
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            // Only the task id and host name are logged, which keeps the secret key out of the
            // log.
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "TaskId {0}, hostname {1}", new Object[] { this.taskId, this.hostname });
        }
    }

    /**
     * Builds the form the String constructor parses; values are URL-encoded, so an & or = inside
     * one becomes %26 or %3D and cannot split a pair. taskId must be non-null, because toString is
     * called on it.
     */
    public String asQueryString() {
        StringBuilder builder = new StringBuilder();

        builder.append(TASKID);
        builder.append("=");
        builder.append(encode(this.taskId.toString()));
        builder.append("&");
        builder.append(HOSTNAME);
        builder.append("=");
        builder.append(encode(this.hostname));
        builder.append("&");
        builder.append(SECRETKEY);
        builder.append("=");
        builder.append(encode(this.secretKey));

        return builder.toString();
    }

    /**
     * If encoding fails, the warning is logged and the value is returned unencoded.
     */
    private String encode(String string) {
        String methodName = "encode";
        String encodedValue = string;
        try {
            encodedValue = URLEncoder.encode(string, ENCODING);
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
        }
        return encodedValue;
    }

    /**
     * If decoding fails, for example on a malformed % escape, the raw text is kept.
     */
    private String decode(String string) {
        String methodName = "decode";
        String decodedValue = string;
        try {
            decodedValue = URLDecoder.decode(string, ENCODING);
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
        }
        return decodedValue;
    }

    /**
     * Looks up each field by its exact parameter name with no URL decoding; a missing header
     * leaves that field null.
     */
    public TaskInfo(Map<String, String> headers) {
        this();
        this.taskId = headers.get(TASKID);
        this.hostname = headers.get(HOSTNAME);
        this.secretKey = headers.get(SECRETKEY);
    }

    /**
     * secretKey is not checked, so a TaskInfo without a key still counts as valid.
     */
    public boolean isValid() {
        if (this.taskId == null || this.hostname == null)
            return false;
        return true;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The secret key is masked here just as it is in toString.
     */
    @Override
    public String[] introspectSelf() {
        return new String[] { TASKID + "=" + taskId, HOSTNAME + "=" + hostname, SECRETKEY + "=xxxxxx" };
    }

    @Override
    public String toString() {
        return "{" + TASKID + "=" + taskId + ", " + HOSTNAME + "=" + hostname + ", " + SECRETKEY + "=xxxxxx}";
    }

}
