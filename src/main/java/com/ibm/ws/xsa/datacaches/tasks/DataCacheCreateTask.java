/*
 * Creates a data cache from a template after checking the requested name and the caller's rights.
 * execute reads the name, id and partition count from the parameters map that onCreateTask loaded,
 * validates the name against the existing grids and calls isAuthorized. Only then does it ask
 * BaseResource to create the grid. Every failure adds an error message, and every path ends in
 * setCompleted with success or failed.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class DataCacheCreateTask extends BaseDataCacheTask {
    private static final String CLASS_NAME = DataCacheCreateTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    protected static final String CREATE_DC = "create_dc";
    protected static Pattern partitionPattern = Pattern.compile("#[0-9]*$");

    public DataCacheCreateTask() {
        super();

        setType(CREATE_DC);
        setLabel("tasks.datacache.create");
    }

    public void execute() {
        String methodName = "execute";
        Status status = Status.running;

        String name = (String) parameters.get(RESOURCE_NAME);

        // issue a progress message
        addMessage(new Message(Message.Type.info, "datacaches.base.info.createCache", Arrays.asList(name, template)));

        if (name == null) {
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Simple data cache creation must contain a value for name in the POST");
            }
            addMessage(new Message(Message.Type.error, "datacaches.templates.error.noname", Arrays.asList(new String[0])));
            status = Status.failed;
        } else {
            // The id parameter must be a decimal string; a missing or non-numeric value makes the
            // Integer constructor throw NumberFormatException, and nothing here catches it.
            Integer userID = new Integer((String) parameters.get(ID));
            String partitions = (String) parameters.get(PARTITIONS);

            // verify that the name is valid
            Message msg = BaseResource.validateName(name, "/appliance/grids");
            // The || short-circuits, so isAuthorized is never called when the name fails
            // validation. When the name passes but authorization fails, isAuthorized has already
            // added its own error message.
            if (msg.toString() != null || !isAuthorized(userID)) {
                if (msg.toString() != null) {
                    addMessage(msg);
                }

                status = Status.failed;
            } else {
                // A non-null result from createGrid is the error to report; null means the grid
                // was created.
                msg = BaseResource.createGrid(table, parameters, name, template, partitions, userID);
                if (msg != null) {
                    addMessage(msg);

                    status = Status.failed;
                } else {
                    status = Status.success;
                }
            }
        }

        setCompleted(status);
    }

    protected boolean isAuthorized(Integer userID) {
        String methodName = "isAuthorized";
        boolean authorized = false;

        try {
            List<?> permissions = (List<?>) parameters.get(PERMISSIONS);

            // permission value 5 grants the right to create a data cache
            if (permissions != null && permissions.contains(5)) {
                authorized = true;
            }

            // Admin rights grant access even without permission 5. The literal 5 in the check
            // above is autoboxed to Integer, so a list that holds 5 as a Long or a String would
            // not match.
            if (AccessControls.isAdmin(userID)) {
                authorized = true;
            }
        } catch (Exception e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not determine if the user is authorized to create a data cache", e);
        }

        if (!authorized) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The user {0} is not authorized to create a grid", new Object[] { GlobalContext.zget("/user/session#username")});
            addMessage(new Message(Message.Type.error, "datacaches.base.error.noPermissionsCreate", Arrays.asList((String) GlobalContext.zget("/user/session#username"))));
        }

        return authorized;
    }
}
