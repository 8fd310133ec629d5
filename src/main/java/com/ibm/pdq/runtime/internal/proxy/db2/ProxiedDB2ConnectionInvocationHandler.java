/*
 * A connection handler for the DB2 JCC driver. It holds the target as both DB2Connection and
 * PDQConnection and pushes the monitoring flag into the driver. It fills each transaction bean
 * with the auth id and the DB2 client information fields. The statement handlers it creates are
 * DB2 handlers that run their calls through a JDBCDynamicExecutionHandler.
 */
package com.ibm.pdq.runtime.internal.proxy.db2;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.PDQConnection;
import com.ibm.pdq.cmx.internal.metadata.DataBeanStatementExecution;
import com.ibm.pdq.cmx.internal.metadata.DataBeanTransactionExecution;
import com.ibm.pdq.cmx.internal.monitor.MonitorAgent;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcConnectionInvocationHandler;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcDataSource;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcStatementInvocationHandler;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.JDBCDynamicExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.db2.DB2ConnectionExecutionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * A wrapper for DB2 implementations of the java.sql.Connection class.
 * 
 */
public class ProxiedDB2ConnectionInvocationHandler extends ProxiedJdbcConnectionInvocationHandler
{
    DB2Connection target_;
    
    PDQConnection pdqConnection_;

    public ProxiedDB2ConnectionInvocationHandler(Connection target, DB2ConnectionExecutionHandler c, MonitorAgent ma, String u, ProxiedJdbcDataSource ds)
    {
        super(target, c, ma, u, ds);
        // The target must implement both DB2Connection and PDQConnection, or these casts throw
        // ClassCastException.
        target_ = (DB2Connection) target;
        pdqConnection_ = (PDQConnection) target;
        extractDB2SpecificConnectionProperties();
        ((PDQConnection)target_).setIsMonitoring(isMonitoringEnabled_);
        
        if (logger_ != null)
            logger_.logMonitorMessage(this, "<init>", "connection proxy created for: " + target_);

    }


    /**
     * Re-reads the monitor agent and the flag from the data source, then copies the flag into the
     * driver.
     */
    protected void updateMonitorSettings_()
    {
        monitorAgent_ = proxiedDataSource_.getUpdatedMonitorAgent();
        isMonitoringEnabled_ = proxiedDataSource_.isMonitoring();

        // Push monitor state to the driver
        try
        {
            // A closed connection is not updated. If isClosed throws, the error is logged, yet the
            // refreshed settings still apply to this handler.
            if (!target_.isClosed())
                pdqConnection_.setIsMonitoring(isMonitoringEnabled_);
        }
        catch (SQLException ex)
        {
            if (logger_ != null)
                logger_.logTrappedMonitoringException(target_, "isClosed", ex, ex.getMessage());
        }
    }
    

    protected void reportTransaction_()
    {
        if (logger_ != null)
            logger_.logMonitorMessage(this, "reportTransaction", "reporting");

        // The bean is completed first, so the report below carries final figures.
        transactionBean_.completeTransaction();

        extractDB2SpecificConnectionProperties();
        

        // The transaction is reported only when an agent exists and its connection is active;
        // otherwise the bean is dropped.
        if (monitorAgent_ != null && monitorAgent_.isConnectionActive())
            monitorAgent_.reportPostTransaction(transactionBean_);

        // A new bean and fresh identifier fields prepare the next transaction.
        transactionBean_ = new DataBeanTransactionExecution();

        intializeTransactionBeanIdentifierFields_();
    }

    private void extractDB2SpecificConnectionProperties()
    {
        
    }
    

    protected ProxiedJdbcStatementInvocationHandler createProxiedJdbcStatementInvocationHandler_(ExecutionHandler executionHandler, boolean isStatement)
    {
        // Passes the current monitoring flag, which the new statement handler keeps from then on.
        return new ProxiedDB2StatementInvocationHandler(this, executionHandler, isMonitoringEnabled_, isStatement);
    }

    protected ExecutionHandler createStatementExecutionHandler_(Object statementObject)
    {
            return new JDBCDynamicExecutionHandler(statementObject);
    }

    protected void intializeTransactionBeanIdentifierFields_()
    {
        transactionBean_.authid_ = userName_;

        try
        {
            // Slots 0 to 3 hold client user, workstation, application and accounting information.
            // If one getter throws, the slots set before it keep their new values.
            transactionBean_.clientInfoFields[0] = target_.getDB2ClientUser();
            transactionBean_.clientInfoFields[1] = target_.getDB2ClientWorkstation();
            transactionBean_.clientInfoFields[2] = target_.getDB2ClientApplicationInformation();
            transactionBean_.clientInfoFields[3] = target_.getDB2ClientAccountingInformation();
        }
        catch (SQLException sqle)
        {
            if (logger_ != null)
                logger_.logTrappedMonitoringException(this, "reportTransaction", sqle, "error retrieving client info fields from connection");
        }
    }

    public void reportStatementExecution(DataBeanStatementExecution statementBean)
    {
        // Adds no DB2 handling; the statement bean goes straight to the base class.
        super.reportStatementExecution(statementBean);
    }


}
