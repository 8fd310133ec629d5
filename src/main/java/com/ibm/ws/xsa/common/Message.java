/*
 * Holds one user-facing message: either literal text, or a message key with substitution variables
 * that toString translates on demand in the language stored at /user/lang in GlobalContext. The
 * type classifies the message, and the creation time in epoch milliseconds is recorded when the
 * object is built. The map constructor rebuilds a message from its key, message, type and
 * variables entries.
 */
package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Message {
    
    private static final String CLASS_NAME = Message.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public enum Type {
        info, warning, error, action, unknown
    }

    private Type type = Type.unknown;
    private String key = null;
    private List<String> variables = null;
    private String message = null;
    private long time = (new Date()).getTime();
    
    public Message() {
        super();
    }

    public Message(String msg) {
        this();
        this.message = msg;
        this.type = Type.info;
    }

    public Message(Type type, String key, List<String> variables) {
        this();
        this.type = type;
        this.key = key;
        this.variables = variables;
    }

    public Message(Map<String, Object> map) {
        this();
        this.key = (String) map.get("key");
        this.message = (String) map.get("message");
        // The type entry must be exactly one of the enum names, such as warning. Any other string
        // throws IllegalArgumentException, and a missing entry throws NullPointerException.
        this.type = Enum.valueOf(Type.class, (String) map.get("type"));
        this.variables = (List<String>) map.get("variables");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getVariables() {
        return variables;
    }

    public void setVariables(List<String> variables) {
        this.variables = variables;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        String methodName = "toString";
        // A key takes precedence over literal text. ret starts as the key, so if translation
        // throws, the untranslated key is returned after the warning is logged.
        String ret = key;
        try {
            if (key != null) {
                ret = MessageUtils.message((String) GlobalContext.zget("/user/lang"), key, variables);
            } else {
                ret = message;
            }
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "Error translating {0}", new Object[]{key});
        }
        return ret;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
