/*
 * Finishes an assimilation outside the main task flow: run() asks the wrapped task whether new
 * appliances appeared, records messages and marks the task complete. A found appliance gives
 * success plus an info message. Otherwise the task ends with warning status, a warning and an
 * action message.
 */
package com.ibm.ws.xsa.tasks.collective;

import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.tasks.Task;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Runnable that completes an assimilation task.
 */
public class AssimilationTaskComplete implements Runnable, Serializable {

	private static final long serialVersionUID = -8798256404790514933L;
	private final static String CLASS_NAME = AssimilationTaskComplete.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * The task whose messages and completion state run() updates; it must be set by the
     * constructor before run() is called.
     */
    private BaseCollectiveTask task = null;
    
    /**
     * Constructor for the helper class
     * @param theTask the task to complete
     */
    public AssimilationTaskComplete(BaseCollectiveTask theTask) {
        this.task = theTask;
    }
    /**
     * Complete the assimilation task
     */
    @Override
    public void run() {
        String methodName = "run";
        
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Continue the assimilation");
        }
        Task.Status checkStatus = Task.Status.failed;

        // checkForNewAppliances drives the outcome: true leads to success, false to warning.
        boolean success = task.checkForNewAppliances();        
		if(success){
			//we had a new appliance, return success here
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The assimilation completed succesfully");
			}
			
			checkStatus = Task.Status.success; 
		} else {
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The number of appliance did not change, return a failure for the assimilation");
			}
			
			// the number of appliance were the same before and after assimilation, fail the task
			task.addMessage(new Message(Message.Type.warning, AssimilationTasksConstants.error.noNewAppliances, null));
			task.addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.noNewAppliances, null));
			// Warning, not failed, is the result when the appliance count is unchanged, so the
			// initial failed value at 529 is replaced on both paths.
			checkStatus = Task.Status.warning; 
		}

		if (checkStatus == Task.Status.success){
	        	//Assimilation successful
	        	String msgKey = AssimilationTasksConstants.Info.success;
			    task.addMessage(new Message(Message.Type.info, msgKey, null));
		}

		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Completing the assimilation of {0}", new Object[0]);
		}
        // Completion is set last, after every message has been added to the task.
        task.setCompleted(checkStatus);
        
    }

}
