package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.client.ManageableProxy;
import com.ibm.pdq.cmx.internal.metadata.DataBeanStatementExecution;
import com.ibm.pdq.cmx.internal.metadata.DataBeanTransactionExecution;
import com.ibm.pdq.cmx.internal.monitor.MonitorAgent;
import com.ibm.pdq.cmx.internal.monitor.MonitorAgentImpl;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Invocation handler behind a JDBC connection proxy. It forwards calls to the wrapped connection
 * and, when monitoring is enabled, collects statement executions into a transaction bean that it
 * reports at commit, rollback or close.
 */
public abstract class ProxiedJdbcConnectionInvocationHandler 
  implements ManageableProxy, InvocationHandler, PDQProxy
{  
  protected ExecutionHandler connectionExecutionHandler_;
  protected Connection wrappedConnection_;
  protected boolean isMonitoringEnabled_;
  protected MonitorAgent monitorAgent_;
  protected int commitRollbackCount_ = 0;
  protected String userName_;
  public DataBeanTransactionExecution transactionBean_;
  protected ProxiedJdbcDataSource proxiedDataSource_;
  protected boolean autoCommit_ = true;
  private Object connectionProxy_;
  /**
   * Statement handlers whose execution data is still open. At a transaction boundary, entries
   * whose cursors end there are folded into the transaction and removed.
   */
  public Set<ProxiedJdbcStatementInvocationHandler> commitAndRollbackListeners_ = Collections.synchronizedSet(new HashSet<ProxiedJdbcStatementInvocationHandler>());
  protected DataLogger logger_ = Log.getGlobalLogger();

  // --------------------------------------------------------------------------
  // ctor
  // --------------------------------------------------------------------------
  public ProxiedJdbcConnectionInvocationHandler(Connection target, ExecutionHandler connectionExecutionHandler, MonitorAgent monitorAgent, String userName, ProxiedJdbcDataSource proxiedDataSource)
  {
    this.wrappedConnection_ = target;
    this.monitorAgent_ = monitorAgent;
    this.userName_ = userName;
    this.proxiedDataSource_ = proxiedDataSource;
    this.isMonitoringEnabled_ = proxiedDataSource.isMonitoring();
    this.transactionBean_ = new DataBeanTransactionExecution();
    // Reads auto-commit from the real connection. If that read fails, the default of true is kept.
    extractAutoCommitValue(target);
    this.connectionExecutionHandler_ = connectionExecutionHandler;
    if(logger_ != null)
      this.logger_.logMonitorMessage(this, "<init>", "connection proxy created for: " + target);
  }
 
  /**
   * An error here is ignored; the previous auto-commit value is kept.
   */
  private void extractAutoCommitValue(Connection target) 
  {
    try {
      this.autoCommit_ = target.getAutoCommit();
    }
    catch (SQLException sqle) {
    }
  }
  
  
  // --------------------------------------------------------------------------
  // methods from java.lang.reflect.InvocationHandler interface
  //
  // We catch the following methods and perform the indicated actions:
  //   pushData(int,Object)              - copy data from driver for later inclusion in monitor messages
  //   equals(Object)                    - to prevent calling through to the external object
  //   commit()                          - report transaction boundary and update client monitor filters
  //   rollback()                        - report transaction boundary and update client monitor filters
  //   setAutoCommit()                   - record the auto-commit value for later use
  //   close()                           - report transaction boundary and update client monitor filters
  //   createStatement()                 - create new Statement proxy
  //   prepareStatement()                - create new PreparedStatement proxy
  //   prepareCall()                     - create new CallableStatement proxy
  //
  // All other methods will be invoked with no special action.
  // --------------------------------------------------------------------------
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    Object returnObject = null;
    String methodName = method.getName();
    if(logger_ != null)
      logger_.enter(this, "invoke: " + methodName, args);
    try {
      if (methodName.equals("pushData"))
        pushData(((Integer)args[0]).intValue(), (Object[])args[1], true);
      else if (methodName.equals("equals"))
        return equals(args[0]);
      else if (methodName.equals("commit"))
        invokeMethodAndDoTransactionBoundryLogic(method, args, methodName, false);
      else if (methodName.equals("rollback"))
        invokeMethodAndDoTransactionBoundryLogic(method, args, methodName, true);
      else if (methodName.equals("setAutoCommit"))
      {
        invokeMethod(method, args, methodName);
        // Re-reads the value from the connection instead of trusting args[0], so autoCommit_ holds
        // whatever the driver actually kept.
        extractAutoCommitValue(this.wrappedConnection_);
      }
      else if (methodName.equals("close"))
        invokeMethodAndDoTransactionBoundryLogic(method, args, methodName, true);
      else
      {
        // We don't care if the settings change while we are in a transaction (not autocommit).
        if(autoCommit_)
          updateMonitorSettings_();
        if (methodName.equals("createStatement"))
        {
          // The transaction timer starts when the first statement is created, not when it is first
          // executed.
          startTransactionIfNotStartedAndMonitoringIsEnabled();
          returnObject = createStatementProxy(methodName, method, true, args);
        }
        else if (methodName.equals("prepareStatement") || methodName.equals("prepareCall"))
        {
          startTransactionIfNotStartedAndMonitoringIsEnabled();
          returnObject = createStatementProxy(methodName, method, false, args);
        }
        else
        {
          returnObject = invokeMethod(method, args, methodName);
        }
      }
    }
    catch (InvocationTargetException ite)
    {
      // Unwraps the reflection wrapper so callers receive the driver's original exception. An
      // SQLException's error code is also recorded on the transaction bean.
      Throwable targetException = ite.getTargetException();
      if(targetException instanceof SQLException)
        this.transactionBean_.setFirstErrorCode(((SQLException)targetException).getErrorCode());
      DataLogger.logThrowable(this.logger_, targetException);
      throw targetException;
    }
    catch (IllegalAccessException iae)
    {
      // A reflective access failure becomes a runtime exception with error code 10609.
      throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", method.getName(), iae.getMessage()), iae, 10609);
    }
    // Skipped when an exception propagates and when equals returns early.
    if(logger_ != null)
      logger_.exit(this, "invoke: " + methodName, returnObject);
    return returnObject;
  }

  private void invokeMethodAndDoTransactionBoundryLogic(Method method, Object[] args, String methodName, boolean isRollbackOrClose) throws Throwable 
  {
    try
    {
      invokeMethod(method, args, methodName);
    }
    finally
    {
      // In a finally block, so statements are reported and settings refreshed even if commit,
      // rollback or close throws.
      doTransactionBoundaryLogic(isRollbackOrClose);
    }
  }

  /**
   * Goes through the execution handler when one is configured, otherwise calls the wrapped
   * connection by reflection.
   */
  private Object invokeMethod(Method method, Object[] args, String methodName) throws Throwable 
  {
    if(this.connectionExecutionHandler_ != null)
      return this.connectionExecutionHandler_.invoke(methodName, method, args);
    return method.invoke(this.wrappedConnection_, args);
  }

  public void startTransactionIfNotStartedAndMonitoringIsEnabled()
  {
    if(isMonitoringEnabled_ && !this.transactionBean_.transactionStarted())
    {
      // Start the transaction timer
      this.transactionBean_.beginTransaction();
      // Initialize transaction with connection level information
      intializeTransactionBeanIdentifierFields_();
    }
  }


  /**
   * Synchronized so that two boundary calls on this connection cannot interleave the listener
   * sweep and the report.
   */
  synchronized void doTransactionBoundaryLogic(boolean isRollbackOrClose)
  {
    if(isMonitoringEnabled_)
    {
      Iterator<? extends ProxiedJdbcStatementInvocationHandler> iterator = this.commitAndRollbackListeners_.iterator();
      while(iterator.hasNext())
      {
        ProxiedJdbcStatementInvocationHandler statementInvocationHandler = iterator.next();
        // The logic below ensures that any statement without cursor hold ability for commit will at least be closed
        // on commit and any statement without cursor hold ability for rollback will at least be closed on rollback
        if((statementInvocationHandler.resultSetHoldability_ == ResultSet.CLOSE_CURSORS_AT_COMMIT)
          || (isRollbackOrClose && statementInvocationHandler.resultSetHoldability_ == ResultSet.HOLD_CURSORS_OVER_COMMIT))
        {      
          if(statementInvocationHandler.statementBean_.statementTimerStarted())
            // If the timer wasn't already stopped (i.e. in the case of an execute and then a close), stop the timer.
            statementInvocationHandler.statementBean_.stopTimer(true);

          // Ensure executions that occurred after the close/commit are accounted for
          statementInvocationHandler.getDriverData_();
          // Close/commit happened, we add the statement and clean up the member variables (i.e. to report future statements)
          this.transactionBean_.addStatementExecution(statementInvocationHandler.statementBean_);
          // A fresh bean lets later executions of the same statement start a new record instead of
          // changing the one already added to the transaction.
          statementInvocationHandler.statementBean_ = new DataBeanStatementExecution();
          
          // Remove the statement from the list due to the statement's transaction ending
          iterator.remove();
        }
      }
      
      // Nothing is reported for a boundary that collected no statement executions.
      if(this.transactionBean_.statementExecutions_.size() > 0)
      {
        reportTransaction_();
      }
    }
    // Runs even when monitoring is disabled.
    updateMonitorSettings_();
  }

  // Refreshes the monitor settings
  protected abstract void updateMonitorSettings_();

  // --------------------------------------------------------------------------
  // METHOD: pushData
  //
  // purpose: accept data pushed from the driver
  // incoming: the data type and the data obj
  // --------------------------------------------------------------------------
  public void pushData(int dataType, Object[] object, boolean isManaged)
  {
    // Only data type 110 is kept. Other types and the isManaged flag are ignored.
    if(dataType == 110) 
      this.transactionBean_.wasGetConnectionData_ = object;
  }
  
  // --------------------------------------------------------------------------
  // abstract methods
  // --------------------------------------------------------------------------

  protected abstract void reportTransaction_();
  
  protected abstract void intializeTransactionBeanIdentifierFields_();

  private Object createStatementProxy(String methodName, Method method, boolean isStatement, Object[] args) 
    throws IllegalAccessException, InvocationTargetException, Throwable
  {
    ExecutionHandler executionHandler = null;    
    Object statementObject = null;
    if(this.connectionExecutionHandler_ != null)
    {
      // Here the handler call returns the statement's own ExecutionHandler, and the raw statement
      // is taken from it. The other branch creates the statement directly and then wraps it.
      executionHandler = (ExecutionHandler)this.connectionExecutionHandler_.invoke(methodName, method, args);
      statementObject = executionHandler.getUnderlyingObject();
    }
    else
    {
      statementObject = method.invoke(this.wrappedConnection_, args);
      executionHandler = createStatementExecutionHandler_(statementObject);
    }
    ProxiedJdbcStatementInvocationHandler handler = createProxiedJdbcStatementInvocationHandler_(executionHandler, isStatement);
    // The proxy needs the handler first, so the handler learns its proxy only afterwards.
    Object returnValue = ProxyCache.createInstance(statementObject, handler);
    handler.setStatementProxy(returnValue);
    return returnValue;
  }

  protected abstract ProxiedJdbcStatementInvocationHandler createProxiedJdbcStatementInvocationHandler_(ExecutionHandler statementExecutionHandler, boolean isStatement);

  protected abstract ExecutionHandler createStatementExecutionHandler_(Object statementObject);

  public void reportStatementExecution(DataBeanStatementExecution statementBean)
  {
    this.transactionBean_.addStatementExecution(statementBean);
    // We don't care if the settings change while we are in a transaction (not autocommit).
    // If we're in a transaction, the connection will report the transaction upon closing
    if(autoCommit_)
    {
      // With auto-commit on, each execution is its own transaction and is reported at once.
      // Passing false flushes only statements with CLOSE_CURSORS_AT_COMMIT.
      doTransactionBoundaryLogic(false);
    }
  }
  
  public void getMonitorInfo(StringBuilder sb)
  {
    // Both this message and the agent line can be appended.
    if (!this.isMonitoringEnabled_)
      sb.append("  Client monitoring is not enabled.\n");
    if (this.monitorAgent_ == null)
      sb.append("  No monitor connection.\n");
    else
      sb.append(((MonitorAgentImpl)this.monitorAgent_).getMonitorInfo());
  }

  // Append the monitor related resolved properties
  public void getMonitorProperties(StringBuilder sb)
  {
    this.proxiedDataSource_.getResolvedMonitorInfo(sb);
  }

  // Append controller info
  public void getControllerInfo(StringBuilder sb)
  {
    this.proxiedDataSource_.getControllerInfo(sb);
  }

  public Connection getWrappedConnection()
  {
    return this.wrappedConnection_;
  }

  public Object getConnectionProxy() {
    return this.connectionProxy_;
  }

  public void setConnectionProxy(Object connectionProxy) {
    this.connectionProxy_ = connectionProxy;
  }

  @Override
  public boolean equals(Object proxy)
  {
    // Reference identity: true only for the exact proxy registered through setConnectionProxy,
    // never for the wrapped connection.
    return (this.connectionProxy_ == proxy);
  }
}
