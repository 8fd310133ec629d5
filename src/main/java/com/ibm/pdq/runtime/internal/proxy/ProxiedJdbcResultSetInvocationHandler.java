/*
 * Intercepts ResultSet calls made through a reflective proxy and forwards each one to an
 * ExecutionHandler target, while feeding row counts, error codes and completion into the owning
 * statement handler's statement bean. Every call first goes through the connection handler's
 * start-transaction hook, then is dispatched on the method name. A false result from next on a
 * forward-only result set, or a close, stops the statement timer and, unless managed_ is true,
 * gathers driver data and reports the execution. setResultSetProxy must be called before equals
 * can match the proxy.
 */
package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.client.ManageableProxy;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * Proxy class used to intercept invocations of java.sql.ResultSet methods
 */
public abstract class ProxiedJdbcResultSetInvocationHandler implements ManageableProxy, InvocationHandler, PDQProxy {
	
    //Whether this statement is monitoring
	boolean isMonitoringEnabled_;
    
    //Target (which transparently implements java.sql.ResultSet)
    ExecutionHandler target_;
    
    //If true then this object is managed and statistics are not reported from here
    boolean managed_;
    
    /**
     * Owning statement handler; its statementBean_ collects row counts and first error codes, and
     * its connectionInvocationHandler_ is reached through it on every call.
     */
    ProxiedJdbcStatementInvocationHandler statementInvocationHandler_;
    
    /**
     * Stays null until setResultSetProxy is called, so before that equals matches only null.
     */
    private Object resultSetProxy_;

    private DataLogger logger_;
    
    public ProxiedJdbcResultSetInvocationHandler(ExecutionHandler target, ProxiedJdbcStatementInvocationHandler statementInvocationHandler, boolean isMonitoringEnabled) {
        logger_ = Log.getGlobalLogger();
    	target_ = target;
        statementInvocationHandler_ = statementInvocationHandler;
         isMonitoringEnabled_ = isMonitoringEnabled;
    }

    /**
     * Prefix matching routes any name starting with pushData, getStatement, next or close, so a
     * target method such as closeX would also trigger a statement report.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    
        Object retVal = null;
        String methodName = method.getName();
        
    	if(logger_!=null) {logger_.enter(this, "invoke: " + methodName, args);} 
    	
        try {
             // Runs before every dispatched call, including equals and pushData.
             statementInvocationHandler_.connectionInvocationHandler_.startTransactionIfNotStartedAndMonitoringIsEnabled();
             if (methodName.startsWith("pushData")) {
             	pushData(((Integer)args[0]).intValue(), (Object[])args[1], true);
             } else if (methodName.equals("equals")) {
     		   	// Returns early, so the exit trace below is skipped for equals.
     		   	return equals((Object)args[0]);
     		} else if (methodName.startsWith("getStatement")) {
     		   	retVal = (Object)statementInvocationHandler_.getStatementProxy();
     		} else if (methodName.startsWith("next")) {
                retVal = target_.invoke(methodName, method, (Object[])args);
                
                // The cast assumes the target's next returns a Boolean; a null result would throw
                // here.
                boolean moreRows = ((Boolean) retVal).booleanValue();
                if (isMonitoringEnabled_) {
	                //If there were more rows then just increment the count of returned rows
	                if (moreRows) {
	                    // Counts one row per true from next, e.g. three trues followed by a false
	                    // give numRowsReturned_ of 3.
	                    statementInvocationHandler_.statementBean_.numRowsReturned_++;
	                } else if (statementInvocationHandler_.resultSetType_ == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
	                    //a forward-only result set is exhausted, so stop the timer and report execution
	                    stopTimerAndReportStatement();
	                }
                }
             } else if (methodName.startsWith("close")) {
                retVal = target_.invoke(methodName, method, (Object[])args);
                if (isMonitoringEnabled_) {
                	stopTimerAndReportStatement();
                }
             } else {
             	retVal = target_.invoke(methodName, method, (Object[])args);
             }
        } catch (InvocationTargetException ite) {

        	Throwable targetException = ite.getTargetException();
        	if(targetException instanceof SQLException) {
                // The error code goes on the statement bean before the driver's own exception is
                // rethrown unwrapped, so callers see it rather than the reflection wrapper.
                statementInvocationHandler_.statementBean_.setFirstErrorCode(((SQLException)targetException).getErrorCode());
        	}
            DataLogger.logThrowable(logger_, targetException);
        	throw targetException;
        	 
        } catch (IllegalAccessException iae) {
        	throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", 
					method.getName(), iae.getMessage()), iae, 10604);
        }
        if(logger_!=null) {logger_.exit(this, "invoke: " + methodName, (Object)retVal);} 

        return retVal;
    }

		/**
		 * Only traces; the pushed data is not stored or forwarded.
		 */
		public void pushData(int messageType, Object[] object, boolean isManaged) {
			if(logger_!=null) {logger_.enter(this, "pushData", messageType, object, isManaged);} 

			if(logger_!=null) {logger_.exit(this, "pushData", null);} 
	}

	/**
	 * Driver data is collected before the report, and the statement handler is removed from the
	 * connection's commit and rollback listeners before its bean is reported and reset.
	 */
	private void getDriverDataAndReportStatistics() {
		statementInvocationHandler_.getDriverData_();
		statementInvocationHandler_.connectionInvocationHandler_.commitAndRollbackListeners_.remove(statementInvocationHandler_);
		statementInvocationHandler_.reportStatementExecutionAndResetStatementBean();
	}

    @Override
    public boolean equals(Object obj) {
    	return resultSetProxy_ == obj;
    }
    
    public void setResultSetProxy(Object resultSetProxy) {
    	resultSetProxy_ = resultSetProxy;
    }
    
    public Object getResultSetProxy() {
    	return resultSetProxy_;
    }
    
    /**
     * This routine may be called either as a result
     * of a next or a close on the proxied resultset
     */
    private void stopTimerAndReportStatement(){
        // Reporting happens only when the statement timer was started.
        if (statementInvocationHandler_.statementBean_.statementTimerStarted()) {
                statementInvocationHandler_.statementBean_.stopTimer(true);
                if (!managed_) {
                    getDriverDataAndReportStatistics();		
                }
            }
    }
   
}
