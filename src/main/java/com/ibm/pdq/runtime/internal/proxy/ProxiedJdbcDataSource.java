package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.client.DataSourceProxy;
import com.ibm.pdq.cmx.client.GenericInvoker;
import com.ibm.pdq.cmx.client.ManageableProxy;
import com.ibm.pdq.cmx.internal.Service;
import com.ibm.pdq.cmx.internal.controller.ControlDataSource;
import com.ibm.pdq.cmx.internal.controller.ControlDataSourcePool;
import com.ibm.pdq.cmx.internal.controller.ControllerAgent;
import com.ibm.pdq.cmx.internal.metadata.DataBeanFirstConnection;
import com.ibm.pdq.cmx.internal.monitor.MonitorAgent;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.wrappers.PQDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

/**
 * The base class for pureQuery-enabling the DataSource, CDS, and the XADataSource.
 * It provides the functions that are the same for these 3 classes.
 */
public abstract class ProxiedJdbcDataSource implements ManageableProxy,
		DataSourceProxy, GenericInvoker {
	
	// Each datasource gets a deterministic id to facilitate debugging
	// (that way numbers don't change all the time, as they do w/ .hashCode())
	// These static variables are involved in maintaining that.
	private static int currentSerialNumber = 1;
	/**
	 * Guards currentSerialNumber so that concurrent constructors never get the same id.
	 */
	private static Object lock = new Object();
	
	// Each datasource object obtains a serial number using this function.
	private static int getSerialNumber() {
		int n;
		synchronized (lock) {
			// Post-increment hands out the current value, so the first data source gets id 1, the
			// next 2, and so on.
			n = currentSerialNumber++;
		}
		return n;
	}
	
	// Instance Members below ------------------------------------------------
	
	// This datasource's ID (see above)
	public int datasourceId_;
	
	/**
	 * protected member variables used in monitoring and optimizing
	 */
	protected boolean firstConnectionDataReported_ = false;
	protected DataBeanFirstConnection firstConnectionBean_ = null;
	
	protected Object target_;
	
	protected int type_;
	protected final static int TYPE_DATASOURCE = 1;
	protected final static int TYPE_CONNECTIONPOOLDATASOURCE = 2;
	protected final static int TYPE_XADATASOURCE = 3;
	
	//values from the wrapper
	protected int monitorLevel_;
	protected int monitorEnabled_;
	protected String monitorServer_;
	protected int monitorPort_;
	protected int monitorCollectionInterval_;
	
	protected String monitoredDataSourceName_;
    protected String monitoredDatabaseServerName_;
    protected int monitoredDatabasePort_;
    protected String monitoredDatabaseName_;

    //the monitor agent owned by this data source
	protected MonitorAgent monitorAgent_ = null;

	protected ControlDataSource cds_ = null;
	protected int lastKnownCDSVersion_ = 0;
	protected boolean clientSideLookupPerformed_ = false;

	//we pull in the properties from the wrapper once only.
	protected boolean pulledWrapperProperties_ = false;
	
	//whether this datasource is monitoring or not.
	protected boolean isMonitoring_;
	
    protected DataLogger logger_ = Log.getGlobalLogger();


    //data pushed in for the first connection report
    protected Object[] firstConnectionWasData_;
	
	public ProxiedJdbcDataSource(Object target) {
		// The id is taken before the type check, so a rejected target still uses up a number.
		datasourceId_ = getSerialNumber();
		// The checks run in this order, so a target implementing both DataSource and XADataSource
		// is typed as a plain DataSource, and XA wins over ConnectionPoolDataSource.
		if(target instanceof DataSource)
			type_ = TYPE_DATASOURCE;
		else if(target instanceof XADataSource)
			type_ = TYPE_XADATASOURCE;
		else if(target instanceof ConnectionPoolDataSource)
			type_ = TYPE_CONNECTIONPOOLDATASOURCE;
		else
			throw new RuntimeException("invalid argument, must be a datasource object");

		target_ = target;
		
		if (logger_!=null) { logger_.logMonitorMessage(this, "<init>", "datasource proxy created for " + target); }
	}


	/**
	 * Invokes getConnection on the target data source and puts a
	 * connection proxy between the caller and the returned connection.
	 */
	public Object invokeGetConnection(Method getConnectionMethod, Object[] args, String user) throws Throwable {
		if (logger_!=null) { logger_.logMonitorMessage(this, "invokeGetConnection", ""); }

		Object retVal = null;
		
		// Resolve first, so the control data source and monitor agent are current before the new
		// connection is wrapped.
		this.resolve();
		try {
			retVal = getConnectionMethod.invoke(target_, args);
		} catch (InvocationTargetException ite) {
			
			// The driver's own exception is rethrown instead of the reflection wrapper, so callers
			// see the SQLException they expect.
			Throwable targetException = ite.getTargetException();
			DataLogger.logThrowable(logger_, targetException);
			throw targetException;
			
		} catch (IllegalAccessException iae) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", 
					getConnectionMethod.getName(), iae.getMessage()), iae, 10607);
		}
		
		// The plain getConnection path has no XA resource, so null is passed for it.
		retVal = createConnectionProxy((java.sql.Connection)retVal, user, null);
		
		return retVal;
	}
	
	public void resolve() {
		// Wrapper settings are read only while the flag is false; this class only reads the flag,
		// so the read repeats on every resolve until something sets it true.
		if (!pulledWrapperProperties_) getClientSettingsFromWrapper_();
				
		if (logger_!=null) {
			logger_.logConfigHighVis(this, "resolve", "Datasource id:" + this.datasourceId_ + " created for " +
					ControlDataSourcePool.createKey(
					    this.monitoredDataSourceName_, 
					    this.monitoredDatabaseServerName_,
					    Integer.toString(this.monitoredDatabasePort_),
					    this.monitoredDatabaseName_));
		}
		
		//if this is the first time reaching getConnection,
		//first get the control data source. Then create
		//a monitorAgent owned by the data source
		
		if (cds_==null) {
			// The control data source is keyed by name, server, port as a string, and database. A
			// null result leaves cds_ null, so the lookup is retried on the next resolve.
			ControlDataSourcePool pool = ControlDataSourcePool.getInstance();
			cds_ = pool.getPooledInstanceOrCreateCDS(
			        monitoredDataSourceName_, //key
		            monitoredDatabaseServerName_, //key
		            "" + this.monitoredDatabasePort_, //key,
		            monitoredDatabaseName_ //key
			);
		}
		
	    //update monitorAgent if necessary
        this.updateMonitorAgent();
	}
	

	/**
	 * updates the monitorAgent: order of precedence is 
	 * 1. controller values
	 * 2. client values (per DS object)
	 * 3. default values
	 * If the user sets client-level values, we set these
	 * for the MonitorAgent we setup.
	 * If the user sets controller-level values, we will resolve
	 * these conflicts
	 */
	private void updateMonitorAgent() {
		if (logger_!=null) { logger_.logMonitorMessage(this, "updateMonitorAgent", "called"); }

		// Without a control data source the monitor state is left exactly as it was.
		if (cds_==null) {
			return;
		}
		
		//if the version is 0 and the client settings haven't been
		//applied yet, then we use the client values to setup this
		//monitorAgent (pre controller resolution)
		if (cds_.getVersion()==0 && !clientSideLookupPerformed_) {
			if (logger_!=null) { this.logUsingClientSettingIfNonDefault(); }

			// Version 0 means the controller has supplied nothing yet, so the client values are
			// applied once.
			updateMonitorAgentWithSettings(monitorEnabled_,
				    monitorServer_,
					monitorPort_,
					monitorLevel_,
					monitorCollectionInterval_);
			
			//we don't do client-side lookup again, since we use the controller
			//after the first time
			clientSideLookupPerformed_ = true;
		} else {

			// Once client values are applied, a controller still at version 0 changes nothing,
			// because 0 is not greater than lastKnownCDSVersion_.
			if (logger_!=null) { logger_.logMonitorMessage(this, "updateMonitorAgent", "checking if cds is updated"); }

			//controller version is newer, so use the values from the
			//controller
			if (cds_.getVersion()>lastKnownCDSVersion_) {
				
				if (logger_!=null) { this.logUsingControllerSettings(); }

				// The five values and the version are read under one lock on cds_, so
				// lastKnownCDSVersion_ records the version the applied values came from.
				synchronized(cds_) {
				    updateMonitorAgentWithSettings(cds_.getPropertyValue("monitorEnabled",monitorEnabled_),
				    	    cds_.getPropertyValue("monitorServerName", monitorServer_),
							cds_.getPropertyValue("monitorPort", monitorPort_),
							cds_.getPropertyValue("monitorLevel", monitorLevel_),
							cds_.getPropertyValue("monitorCollectionInterval", monitorCollectionInterval_)
					);
					//the controller version has been accounted for, so set
					//it as the last known version
					lastKnownCDSVersion_ = cds_.getVersion();
				}
			}

		}
		
	}


	private void logUsingControllerSettings() {
		logger_.logConfigHighVis(this, "updateMonitorAgent", "Datasource id:" + this.datasourceId_ + " using controller properties:" +
				" monitorEnabled: " + cds_.getPropertyValue("monitorEnabled", monitorEnabled_) +
				", monitorServer: " + cds_.getPropertyValue("monitorServerName", monitorServer_) +
				", monitorPort: " + cds_.getPropertyValue("monitorPort", monitorPort_) +
				", monitorLevel: " + cds_.getPropertyValue("monitorLevel", monitorLevel_) +
				", monitorCollectionInterval: " + cds_.getPropertyValue("monitorCollectionInterval", monitorCollectionInterval_) );
	}


	/**
	 * This logs only when some client value differs from the field defaults of 0 or null.
	 */
	private void logUsingClientSettingIfNonDefault() {
		if (monitorEnabled_!=0||monitorServer_!=null||monitorPort_!=0||monitorLevel_!=0||monitorCollectionInterval_!=0) {
			logger_.logConfigHighVis(this, "updateMonitorAgent", "Datasource id:" + this.datasourceId_ + " using client properties:" +
					" monitorEnabled: " + monitorEnabled_ +
					", monitorServer: " + monitorServer_ +
					", monitorPort: " + monitorPort_+
					", monitorLevel: " + monitorLevel_+
					", monitorCollectionInterval: " + monitorCollectionInterval_);}
	}


	/**
	 * Monitoring is on only when monitorEnabled is exactly 1, a server is set and the port is
	 * positive. For example, port 0 or enabled 2 turns it off.
	 */
	private void updateMonitorAgentWithSettings(int monitorEnabled,
			String monitorServer, int monitorPort,
			int monitorLevel, int monitorCollectionInterval) {

		//monitoring needs to be enabled and have a server and port
		if (monitorEnabled==1 && monitorServer!=null && monitorPort>0) {
            isMonitoring_ = true;
		} else {
			isMonitoring_ = false;
		}

		//if monitoring, then start up the agent or update the running one
        if (isMonitoring_) {
   			if (monitorAgent_==null) {
				try {
					// If agent creation fails, isMonitoring_ stays true but monitorAgent_ stays
					// null, so the next update tries to create the agent again.
					monitorAgent_ = Service.getMonitorAgent(1, monitorServer, monitorPort, monitorCollectionInterval, this);
				} catch (Exception e) {
					//monitoring failed, let's continue
					return;
				}
				
				// First-connection data collected before the agent existed is sent as soon as the
				// agent starts.
				if (firstConnectionBean_!=null) {
					//pass in the first connection data when starting up the agent (if it exists)
					monitorAgent_.reportFirstConnection(firstConnectionBean_);
					firstConnectionDataReported_ = true;
				} else {
					firstConnectionDataReported_ = false;
				}
				
			} else {
				// A running agent is updated in place, and first-connection data is not sent
				// again.
				monitorAgent_.update(1, monitorEnabled, monitorServer, monitorPort, monitorLevel, monitorCollectionInterval);
			}
			
		} else {

			// Turning monitoring off drops the agent. A later enable creates a new one and sends
			// the first-connection data again.
			monitorAgent_ = null;
			
		}
	}
	
	/**
	 * Each call re-checks the controller version before returning. The result is null when
	 * monitoring is off.
	 */
	public MonitorAgent getUpdatedMonitorAgent() {
		updateMonitorAgent();
		return monitorAgent_;
	}
	

	public void pushData(int dataType, Object[] data, boolean isManaged) {
		if (logger_!= null) { logger_.enter(this, "pushData", dataType, Arrays.asList(data), isManaged); }
		
		// Only data type 100 is handled. Every other type is logged and ignored.
		if (dataType == 100) {
			this.prepToSendWasData(data);
		} else {
			if (logger_!= null) { logger_.logMonitorMessage(this, "pushData", "unknown data type: " + dataType); }
		}
		
		if (logger_!= null) { logger_.exit(this, "pushData", null); }
	}


    private void prepToSendWasData(Object[] data) {
        // The data is kept so that a first-connection bean built later picks it up.
        this.firstConnectionWasData_ = data;
        this.firstConnectionDataReported_ = false;
        // If the bean already exists, the data is copied into it and reported again at once when
        // an agent is running.
        if (this.firstConnectionBean_!=null) {
            this.firstConnectionBean_.wasData_ = this.firstConnectionWasData_;
            if (this.monitorAgent_!=null) {
               this.monitorAgent_.reportFirstConnection(this.firstConnectionBean_);
            }
        }
    }
	
    public boolean isMonitoring() {
        return isMonitoring_;
    }
    
    
    /**
     * This is where to implement creating the XA Resource Proxy
     */
    public abstract Object createXAResourceProxy(XAResource rs);
    
    /**
     * This is where to implement creating the Connection Proxy
     */
    public abstract Object createConnectionProxy(Connection rs, String user, XAResource xaResource) throws Throwable;

	protected abstract void getClientSettingsFromWrapper_();

    
    /**
    * This is a properties check routine that should be used to analyze the DB2.properties
    * and the applicationSpecific properties, using the data source name from the DataSource
    * to determine whether client optimization features are on.
    */
       public boolean isClientOptimizationEnabled_(ClassLoader cl) throws SQLException {
    	// Optimization is on if the application-specific properties name an input or output file,
    	// if the DataSource has a non-blank pdqProperties string, or if the global properties name
    	// either file. A string of only whitespace such as "  " does not count.
    	boolean clientOptimizerEnabled = false;
    	PQDataSource ds;
    	Properties p;
    	// specified pureQueryXml file name in the DB2.properties file
    	String inputFile = DataProperties.getProperty("pdq.pureQueryXml");
    				
    	// specified outputPureQueryXml file name in the DB2.properties file
    	String outputFile = DataProperties.getProperty("pdq.outputPureQueryXml");
    							
    	// target_ must be a PQDataSource, or this cast throws ClassCastException.
    	ds = (PQDataSource)target_; 
    		
    	// check whether the property is specified in a application specific property file
    	p = DataProperties.getAppSpecificProperties(cl, ds.getDataSourceName());
    		   		
    	if(p.get("pdq.pureQueryXml") != null || p.get("pdq.outputPureQueryXml") != null)
    		clientOptimizerEnabled = true;   		
    		
    	// If an application specifies any of the PDQProperties on the data source,
    	// or an input or output file is specified, clientOptimizerEnabled flag is set
    	if((ds != null && ds.getPdqProperties() != null && !ds.getPdqProperties().matches("\\s*")) ||
    			inputFile != null || outputFile != null){ 
    		clientOptimizerEnabled = true;
    	} 
    	
    	// The license is checked only when optimization is on. When it is off, the result is false
    	// whatever the license state.
    	if (clientOptimizerEnabled && (!Configuration.isLicensed_))	{
    		throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, Messages.getText("ERR_PROFILER_LICENSE_REQUIRED"), null, null, 10776);
    	}    	
    	return clientOptimizerEnabled;
    }
    
    
    protected void initializeFirstConnectionData_(Connection c) {
        // We only report it the FIRST time
        if (firstConnectionBean_!=null) {
            return;
        }
        
        try {
            DatabaseMetaData dbmd;
            // The bean is assigned before any metadata call. An SQLException part-way through
            // leaves it partly filled, and it is not rebuilt.
            firstConnectionBean_ = new DataBeanFirstConnection();
            firstConnectionBean_.pdqData_ = new String[] { "IBM Optim pureQuery Runtime", "2.7.116" };
            PQDataSource orads = (PQDataSource)target_;
            // Epoch milliseconds are the same in any zone, so the UTC calendar only fixes the zone
            // of the Calendar object.
            firstConnectionBean_.startTimeUTC_ = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            firstConnectionBean_.databaseName_ = orads.getDatabaseName();
            firstConnectionBean_.serverName_ = orads.getHostName();
            firstConnectionBean_.portNumber_ = orads.getPortNumber();

            dbmd = c.getMetaData();
            firstConnectionBean_.databaseProductName_ = dbmd.getDatabaseProductName();
            firstConnectionBean_.databaseProductVersion_ = dbmd.getDatabaseProductVersion();
            firstConnectionBean_.driverName_ = dbmd.getDriverName();
            firstConnectionBean_.driverVersion_ = dbmd.getDriverVersion();
            firstConnectionBean_.dataSourceName_ = orads.getDataSourceName();
            // This is null if no data type 100 push has happened yet. A later push fills it
            // through prepToSendWasData.
            firstConnectionBean_.wasData_ = firstConnectionWasData_;
            String props = orads.getConnectionPropertiesForMonitoring();
            // When the properties are null, the bean field keeps its default.
            if (props!=null) {
                firstConnectionBean_.connectionProperties_= props;
            }
    
    
        } catch (SQLException e) {
            // first connection data is optional, ignore failures
        }
    }


	public void getResolvedMonitorInfo(StringBuilder sb) {

		// Unlike resolve, this always re-reads wrapper settings and does not store the looked-up
		// control data source in cds_.
		getClientSettingsFromWrapper_();

		ControlDataSource cds = null;
        ControlDataSourcePool pool;
        pool = ControlDataSourcePool.getInstance();
        cds = pool.getPooledInstanceOrCreateCDS(
            this.monitoredDataSourceName_,
            this.monitoredDatabaseServerName_,
            String.valueOf(this.monitoredDatabasePort_),
            this.monitoredDatabaseName_);
        
        // Each value falls back to the local client value when no control data source is found.
        sb.append("monitorLevel=" + (cds==null ? this.monitorLevel_ : cds.getPropertyValue("monitorLevel", this.monitorLevel_)) + "\n");
        sb.append("monitorEnabled=" + (cds==null ? this.monitorEnabled_ : cds.getPropertyValue("monitorEnabled", this.monitorEnabled_)) + "\n");
        sb.append("monitorServer=" + (cds==null ? this.monitorServer_ : cds.getPropertyValue("monitorServerName", this.monitorServer_)) + "\n");
        sb.append("monitorPort=" + (cds==null ? this.monitorPort_ : cds.getPropertyValue("monitorPort", this.monitorPort_)) + "\n");
        sb.append("monitorCollectionInterval=" + (cds==null ? this.monitorCollectionInterval_ : cds.getPropertyValue("monitorCollectionInterval", this.monitorCollectionInterval_)) + "\n");
        sb.append("monitoredDataSourceName=" + (cds==null ? this.monitoredDataSourceName_ : cds.getPropertyValue("monitoredDataSourceName", this.monitoredDataSourceName_)) + "\n");
        sb.append("monitoredDatabaseServerName=" + (cds==null ? this.monitoredDatabaseServerName_ : cds.getPropertyValue("monitoredDatabaseServerName", this.monitoredDatabaseServerName_)) + "\n");
        sb.append("monitoredDatabasePort=" + (cds==null ? this.monitoredDatabasePort_ : cds.getPropertyValue("monitoredDatabasePort", this.monitoredDatabasePort_)) + "\n");
        sb.append("monitoredDatabaseName=" + (cds==null ? this.monitoredDatabaseName_ : cds.getPropertyValue("monitoredDatabaseName", this.monitoredDatabaseName_)) + "\n");        
    }
    
    public void getControllerInfo(StringBuilder sb) {
        ControlDataSourcePool pool = ControlDataSourcePool.getInstance();
        // This uses the same four-part key as resolve, so it finds the controller entry shared
        // with this data source.
        ControlDataSource cds = pool.getPooledInstanceOrCreateCDS(
                this.monitoredDataSourceName_, //key
                this.monitoredDatabaseServerName_, //key
                String.valueOf(this.monitoredDatabasePort_), //key,
                this.monitoredDatabaseName_ //key
        );
        if (cds!=null) {
            ControllerAgent ca = cds.getControllerAgent();
            if (ca!=null) {
                ca.getControllerInfo(sb);
            } else {
                sb.append("  Controller Agent is null.");
            }
        } else {
            sb.append("  Controller is NOT available.");
        }
    }
}
