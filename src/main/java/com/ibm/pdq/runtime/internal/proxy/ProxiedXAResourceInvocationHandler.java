/*
 * Forwards calls on an XAResource to the wrapped resource by reflection and tells the linked
 * connection handler when an XA branch ends. After rollback and end, the connection's transaction
 * boundary logic runs whether the call succeeded or threw. An XAException from any method is also
 * treated as a rolled-back boundary. The connection link is set later through
 * setProxiedConnection; until then no boundary logic runs.
 */
package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.client.ManageableProxy;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Intercepts all calls to XAResource objects and allows Data to monitor flow of XA transactions.
 * 
 * 
 */
public abstract class ProxiedXAResourceInvocationHandler implements ManageableProxy, InvocationHandler, PDQProxy
{

    XAResource target_;
    private DataLogger logger_ = Log.getGlobalLogger();
    /**
     * Null until setProxiedConnection is called; boundary logic is skipped while it is null.
     */
    ProxiedJdbcConnectionInvocationHandler proxiedConnection_ = null;

    /**
     * @param xaResource
     *            object to wrap and intercept.
     */
    public ProxiedXAResourceInvocationHandler(XAResource xaResource)
    {
        target_ = xaResource;
        if (logger_ != null)
            logger_.logMonitorMessage(this, "<init>", "XAResource proxy created for: " + target_);

    }

    /**
     * {@inheritDoc}
     * 
     * @throws Throwable
     */

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {

        Object returnObject = null;
        String methodName = method.getName();

        if (logger_ != null)
            logger_.enter(this, "invoke: " + methodName, args);
        try
        {
            // if this is a push data then use it.
            if (methodName.equals("pushData"))
            {
                // pushData is a no-op here, so the arguments are unpacked and then dropped.
                pushData((Integer) args[0], (Object[]) args[1], true);
            }
            else if (methodName.equals("rollback"))
            {

                // rollback marks the boundary as rolled back.
                invokeMethodAndDoTransactionBoundryLogic(method, args, true);

            }
            else if (methodName.equals("end"))
            {
                // end is reported as a boundary that did not roll back; its flags argument is not
                // examined.
                invokeMethodAndDoTransactionBoundryLogic(method, args, false);
            }
            else
            {

                // Every other method, including prepare and commit, passes straight through and
                // keeps its return value.
                returnObject = method.invoke(target_, args);
            }
        }
        catch (InvocationTargetException ite)
        {
            Throwable targetException = ite.getTargetException();
            // An XAException closes the monitored transaction as rolled back, even for methods
            // that are otherwise passed through.
            if ((targetException instanceof XAException) && proxiedConnection_ != null)
            {
                // an XA failure ends the transaction as rolled back.
                proxiedConnection_.doTransactionBoundaryLogic(true);
            }

            DataLogger.logThrowable(logger_, targetException);
            throw targetException;
        } // If we can't access a method then we should fail the call here.
        catch (IllegalAccessException iae)
        {

        		// Access failures become a runtime exception with message code 10644.
        		throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
				Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", method.getName(), iae.getMessage()), iae,
				10644);

        }

        if (logger_ != null)
            logger_.exit(this, "invoke: " + methodName, returnObject);
        return returnObject;
    }

    /**
     * The finally block runs boundary logic whether the wrapped call returns or throws. The call's
     * return value is discarded, so invoke returns null for rollback and end.
     */
    private void invokeMethodAndDoTransactionBoundryLogic(Method method, Object[] args, boolean isRollback) throws IllegalAccessException, InvocationTargetException
    {
        try
        {
            method.invoke(target_, args);
        }
        finally
        {
            if (proxiedConnection_ != null)
                proxiedConnection_.doTransactionBoundaryLogic(isRollback);
        }
    }
    /**
     * Pushed data is ignored by this object.
     */
    public void pushData(int method, Object[] arguments, boolean isManaged)
    {
        return;
    }

    public void setProxiedConnection(ProxiedJdbcConnectionInvocationHandler proxiedConnection)
    {
        proxiedConnection_ = proxiedConnection;
    }
}
