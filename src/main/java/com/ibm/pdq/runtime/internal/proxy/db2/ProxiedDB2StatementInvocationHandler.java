/*
 * Records the String first argument of each execute call before passing the call to
 * ProxiedJdbcStatementInvocationHandler, and copies that text into statementBean_ when the
 * superclass asks for driver data through getDriverData_. Result sets it creates get a handler
 * that calls the driver object directly by reflection.
 */
package com.ibm.pdq.runtime.internal.proxy.db2;

import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcConnectionInvocationHandler;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcResultSetInvocationHandler;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcStatementInvocationHandler;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.JDBCDynamicExecutionHandler;

import java.lang.reflect.Method;

/**
 * The statement handler of the connection proxies. It records the statement text, given when the
 * statement was prepared or with each execution, for the statement executions it reports. The
 * driver keeps no timers or extra data that it could add.
 */
public class ProxiedDB2StatementInvocationHandler extends ProxiedJdbcStatementInvocationHandler
{
    /**
     * Holds the text of the latest matching execute call and is overwritten by each new one; it is
     * null until the first such call.
     */
    public String sql_;

    public ProxiedDB2StatementInvocationHandler(ProxiedJdbcConnectionInvocationHandler ci, ExecutionHandler s, boolean isMonitor, boolean isStatement)
    {
        super(ci, s, isMonitor, isStatement);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // The prefix match covers execute, executeQuery, executeUpdate, executeBatch and similar
        // names; argument-free calls such as executeBatch() or a prepared statement's
        // executeQuery() leave sql_ as it was.
        if (args != null && args.length > 0 && args[0] instanceof String && method.getName().startsWith("execute"))
            sql_ = (String) args[0];
        // The text is stored before delegating, so it is already in place even when the execution
        // throws.
        return super.invoke(proxy, method, args);
    }

    protected void resetDriverTimer_()
    {
    }

    protected void getDriverData_()
    {
        // With no earlier execute call that carried SQL, this copies null into the bean.
        statementBean_.sql_ = sql_;
    }

    protected ProxiedJdbcResultSetInvocationHandler createResultSetHandler_(ExecutionHandler executionHandler, ProxiedJdbcStatementInvocationHandler statementHandler, boolean isMonitoringEnabled)
    {
        // The {} creates an anonymous subclass that overrides nothing, so the base result-set
        // handler's behaviour is used as is.
        return new ProxiedJdbcResultSetInvocationHandler(executionHandler, statementHandler, isMonitoringEnabled) {};
    }

    protected ExecutionHandler createResultSetExecutionHandler_(Object object)
    {
        // Result-set calls go straight to the driver's object through Method.invoke, with no extra
        // handling.
        return new JDBCDynamicExecutionHandler(object);
    }
}
