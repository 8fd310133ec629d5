/*
 * Intercepts every call on a proxied JDBC statement and passes it to the wrapped statement through
 * an ExecutionHandler. When monitoring is on, it times each execution in a
 * DataBeanStatementExecution. An execution that leaves no result set is reported to the connection
 * handler at once. While a result set is open, the handler stays in the connection's commit and
 * rollback listeners, and reporting waits for close or the next execution. Returned result sets
 * are wrapped in proxies, and subclasses supply the driver timer reset, the driver data and the
 * result set handlers.
 */
package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.client.ManageableProxy;
import com.ibm.pdq.cmx.internal.metadata.DataBeanStatementExecution;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Transaction-aware wrapper for all instances of {@link Statement} and its
 * sub-interfaces.
 * 
 * 
 */
public abstract class ProxiedJdbcStatementInvocationHandler implements ManageableProxy, InvocationHandler, PDQProxy
{
    /**
     * Owning connection handler; it supplies the connection proxy, transaction start, monitor
     * settings, the listener list and statement reporting.
     */
    protected ProxiedJdbcConnectionInvocationHandler connectionInvocationHandler_;

    /**
     * Timing and error data for the current execution; after each report it is replaced with a
     * fresh bean.
     */
    protected DataBeanStatementExecution statementBean_;

    protected DataLogger logger_ = Log.getGlobalLogger();

    /**
     * Makes the real calls on the wrapped statement; the constructor casts its underlying object
     * to Statement.
     */
    public ExecutionHandler statementExecutionHandler_;

    protected int resultSetHoldability_;

    protected int resultSetType_;
    
    /**
     * True while the last execution left a result set open; while true, the finally block in
     * invoke does not report the statement.
     */
    boolean hasResultSet_ = false;

    /**
     * When true, executeBatch is not timed and goes to the plain pass-through branch instead.
     */
    boolean isStatement_;

    /**
     * The proxy that wraps this handler
     */
    protected Object statementProxy_;

    /**
     * Set from the constructor argument in this class; it gates timer starts, listener
     * registration, driver timer resets and pushed data.
     */
    boolean isMonitoringEnabled_;
    /**
     * When true, completeAndReportStatement does nothing.
     */
    boolean managed_;

    /**
     * Reset any verification driver timers.
     */
    protected abstract void resetDriverTimer_();

    /**
     * Get any extra driver data that the driver supports, such as network time and server time
     */
    protected abstract void getDriverData_();

    public ProxiedJdbcStatementInvocationHandler(ProxiedJdbcConnectionInvocationHandler ci, ExecutionHandler s, boolean isMonitor, boolean isStatement)
    {
        connectionInvocationHandler_ = ci;
        statementExecutionHandler_ = s;

        try
        {
            // If the driver throws here, holdability and type keep the int default of 0.
            resultSetHoldability_ = ((Statement) statementExecutionHandler_.getUnderlyingObject()).getResultSetHoldability();
            resultSetType_ = ((Statement) statementExecutionHandler_.getUnderlyingObject()).getResultSetType();
        }
        catch (SQLException ex)
        {
            // ignore
        }
        statementBean_ = new DataBeanStatementExecution();
        isMonitoringEnabled_ = isMonitor;
        isStatement_ = isStatement;
    }

    /**
     * {@inheritDoc}
     * 
     * @exception SQLException
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Object retVal = null;
        String methodName = method.getName();

        if (logger_ != null)
            logger_.enter(this, "invoke: " + methodName, args);

        boolean isExecution = false;

        try
        {
            //check if transaction bean timer needs to be started
            connectionInvocationHandler_.startTransactionIfNotStartedAndMonitoringIsEnabled();
            // if this is a push data then use it.
            if (methodName.startsWith("pushData"))
            {
                // The first argument is unboxed from Integer, so a null there throws
                // NullPointerException.
                pushData((Integer) args[0], (Object[]) args[1], true);
            }

            // equals is answered here, so that only the proxy wrapping this
            // handler is deemed equal to it.
            else if (methodName.equals("equals"))
                return this.equals(args[0]);
            else if (methodName.startsWith("getConnection"))
                retVal = connectionInvocationHandler_.getConnectionProxy();
            else if (methodName.equals("executeQuery"))
            {
                // Returns true only when monitoring started the bean timer; the finally block uses
                // this flag to decide whether to report.
                isExecution = startStatementBeanTimerAndReturnIsExecutionTrueIfMonitoringIsEnabled();

                retVal = executeQuery_(methodName, method, args);
                // A query always yields a result set, so reporting is deferred until the statement
                // closes or runs again.
                hasResultSet_ = true;

                if (isMonitoringEnabled_)
                	this.connectionInvocationHandler_.commitAndRollbackListeners_.add(this);
            }
            else if (methodName.equals("execute"))
            {
                isExecution = startStatementBeanTimerAndReturnIsExecutionTrueIfMonitoringIsEnabled();

                retVal = execute_(methodName, method, args);

                // execute returns true when its first result is a result set; false, an update
                // count, lets the finally block report at once.
                hasResultSet_ = (Boolean)retVal;
                
                if (isMonitoringEnabled_ && hasResultSet_)
                	this.connectionInvocationHandler_.commitAndRollbackListeners_.add(this);
            }
            else if (methodName.equals("executeUpdate"))
            {
                isExecution = startStatementBeanTimerAndReturnIsExecutionTrueIfMonitoringIsEnabled();

                retVal = statementExecutionHandler_.invoke(methodName, method, args);
                
                // Updates never leave a result set open, so the finally block reports the
                // execution right after the call.
                hasResultSet_ = false;
            }
            else if(!isStatement_ && methodName.equals("executeBatch"))
            {
                isExecution = startStatementBeanTimerAndReturnIsExecutionTrueIfMonitoringIsEnabled();
                
                retVal = statementExecutionHandler_.invoke(methodName, method, args);
                
                hasResultSet_ = false;
            }
            
            else if (methodName.equals("getResultSet"))
            {
                // The statement's current result set is proxied just like one returned by
                // executeQuery.
                retVal = invokeAndGetResultSet(methodName, method, args);
            }
            else if (methodName.equals("getReturnResultSet"))
            {
                retVal = invokeAndGetResultSet(methodName, method, args);
            }
            else if (methodName.equals("close"))
            {
                //first close the statement
                retVal = invokeAndGetResultSet(methodName, method, args);
                
                //close the statement bean as well
                if (statementBean_.statementTimerStarted())
                    completeAndReportStatement();
            }
            else
            {
                // Invoke the method on the wrapped statement
                retVal = statementExecutionHandler_.invoke(methodName, method, args);
            }

        }
        catch (InvocationTargetException ite)
        {
            // Rethrows the driver's own exception, not the reflection wrapper, and records the
            // vendor error code of an SQLException on the bean.
            Throwable targetException = ite.getTargetException();
            if (targetException instanceof SQLException)
                statementBean_.setFirstErrorCode(((SQLException) targetException).getErrorCode());

            DataLogger.logThrowable(logger_, targetException);
            throw targetException;
        }
        catch (IllegalAccessException iae)
        {

                // Access failures are turned into a runtime exception with message code 10602.
                throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", method.getName(), iae.getMessage()), iae,
					10602);  

        }
        finally
        {
            // Also runs when the call throws, so the error code recorded above can go out with the
            // report.
            if (isExecution && !hasResultSet_)
                completeAndReportStatement();
        }

        if (logger_ != null)
            logger_.exit(this, "invoke: " + methodName, retVal);
        return retVal;
    }
    
    /**
     * Under auto-commit it first refreshes the connection's monitor settings. With monitoring on,
     * it reports any running earlier execution, then restarts the timer.
     */
    private boolean startStatementBeanTimerAndReturnIsExecutionTrueIfMonitoringIsEnabled()
    {
        if(connectionInvocationHandler_.autoCommit_)
            connectionInvocationHandler_.updateMonitorSettings_();
        
        if (isMonitoringEnabled_)
        {
            // A running timer belongs to an earlier execution not yet reported, such as one whose
            // result set is still open. Reporting it first keeps one bean per execution.
            if (statementBean_.statementTimerStarted())
                completeAndReportStatement();

            statementBean_.startTimer();
            return true;
        }
        return false;
    }
    
    protected void completeAndReportStatement()
    {
        // Skipped when managed, when monitoring is off, or when no timer is running, so a second
        // call after reporting does nothing.
        if (!managed_ && isMonitoringEnabled_ && statementBean_.statementTimerStarted())
        {
        	// Unregisters from the connection's listeners, where executeQuery or a
        	// result-producing execute added it.
        	this.connectionInvocationHandler_.commitAndRollbackListeners_.remove(this);
            statementBean_.stopTimer(hasResultSet_);
            // Driver figures are gathered after the timer stops and before the report, so they
            // land in the bean being reported.
            getDriverData_();
            reportStatementExecutionAndResetStatementBean();
        }
    }
    
    protected Object execute_(String methodName, Method method, Object[] args) throws Throwable
    {
        // Driver timers are reset before the call so their readings cover only this execution.
        if (isMonitoringEnabled_)
            resetDriverTimer_();

        return statementExecutionHandler_.invoke(methodName, method, args);
    }

    protected Object executeQuery_(String methodName, Method method, Object[] args) throws Throwable
    {
        if (isMonitoringEnabled_)
            resetDriverTimer_();

        return invokeAndGetResultSet(methodName, method, args);
    }

    private Object invokeAndGetResultSet(String methodName, Method method, Object[] args) throws Throwable
    {

        // The returned object may be a raw result set or another ExecutionHandler that wraps one.
        Object object = statementExecutionHandler_.invoke(methodName, method, args);

        ExecutionHandler executionHandler = null;

        if (object != null)
        {
            if (object instanceof ExecutionHandler)
            {
                executionHandler = (ExecutionHandler) object;
                // The proxy wraps the handler's underlying result set, not the handler itself.
                object = executionHandler.getUnderlyingObject();
            }
            else
            {
                // Without monitoring, a raw result set goes back to the caller without a proxy.
                if(!isMonitoringEnabled_)
                    return object;
                
                executionHandler = createResultSetExecutionHandler_(object);                
            }
            
            ProxiedJdbcResultSetInvocationHandler handler = createResultSetHandler_(executionHandler, this, isMonitoringEnabled_);

            Object resultSetProxy = ProxyCache.createInstance(object, handler);

            // The handler learns its proxy only after creation, because the proxy cannot be built
            // before the handler exists.
            handler.setResultSetProxy(resultSetProxy);

            return resultSetProxy;
        }

        // A null result from the driver is returned as null and gets no proxy.
        return null;
    }
    
    protected abstract ProxiedJdbcResultSetInvocationHandler createResultSetHandler_(ExecutionHandler executionHandler, ProxiedJdbcStatementInvocationHandler statementHandler, boolean isMonitoringEnabled);
    
    protected abstract ExecutionHandler createResultSetExecutionHandler_(Object object);


    void reportStatementExecutionAndResetStatementBean()
    {
        connectionInvocationHandler_.reportStatementExecution(statementBean_);

        // A new bean replaces the reported one, so the next execution starts with empty data.
        statementBean_ = new DataBeanStatementExecution();

    }

    /**
     * Push data to the statement bean while monitoring is enabled.
     * 
     */
    public void pushData(int method, Object[] arguments, boolean isManaged)
    {
        if (logger_ != null)
            logger_.enter(this, "pushData", method, arguments, isManaged);

        // Only the arguments are kept; method and isManaged serve only for logging.
        if (isMonitoringEnabled_)
            statementBean_.wasData_ = arguments;

        if (logger_ != null)
            logger_.exit(this, "pushData", null);
    }

    public ExecutionHandler getExecutionHandler()
    {
        return statementExecutionHandler_;
    }


    public Object getStatementProxy()
    {
        return statementProxy_;
    }


    public void setStatementProxy(Object statementProxy)
    {
        this.statementProxy_ = statementProxy;

    }

    /**
     * Only the statement proxy wrapping this handler is deemed "equal" to it
     */
    @Override
    public boolean equals(Object obj)
    {
        // Identity comparison against the wrapping proxy; a handler compares equal to nothing
        // until setStatementProxy is called.
        return statementProxy_ == obj;
    }
}
