/*
 * Keeps one monitoring agent per proxied data source. It opens a shared connection to the monitor
 * server's processor, takes first-connection and per-transaction beans from callers, and leaves
 * their sending to a PeriodicTask on a shared timer. The constructor connects first and then
 * schedules the task. Later, update reconnects when the host, the port or the link changes, or it
 * detaches when monitoring is disabled. Transaction beans move through two lists that are swapped
 * under this object's lock, so reporting threads and the timer thread never add to the same list.
 */
package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.core.CMXConnection;
import com.ibm.pdq.cmx.internal.core.CMXConnectionEventListener;
import com.ibm.pdq.cmx.internal.core.CMXConnectionFactory;
import com.ibm.pdq.cmx.internal.core.Processor;
import com.ibm.pdq.cmx.internal.metadata.DataBeanFirstConnection;
import com.ibm.pdq.cmx.internal.metadata.DataBeanTransactionExecution;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcDataSource;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Monitors a datasource to collect data for monitoring, and sends this data to a monitoring server.
 */
public class MonitorAgentImpl implements MonitorAgent {

	// ---- MEMBERS ----
	
	private DataLogger logger_ = Log.getGlobalLogger();

	/**
	 * One timer is shared by every agent. It is built in a privileged block as a daemon, so its
	 * thread does not keep the JVM running.
	 */
	static Timer timer_ = AccessController.doPrivileged(new NewTimerAction(true));

	public static class NewTimerAction implements PrivilegedAction<Timer> {

	    private boolean isDaemon_ = false;
	    public NewTimerAction(boolean isDaemon) {
	          isDaemon_ = isDaemon;
	    }

	    public Timer run() {
	        return new Timer(isDaemon_);
	    }
	}
	
	/**
	 * The task holds only a weak reference back to this agent, so a scheduled task does not keep
	 * the agent alive.
	 */
	PeriodicTask periodicTask_ = null;

	CMXConnection connection_ = null;
	/**
	 * Public because PeriodicTask.sendIntervalData also sets it around its reconnect attempts.
	 */
	public boolean isConnectionActive_ = false;
	private int portNumber_ = 1234;
	private String hostname_ = "localhost";
	/**
	 * A value of -1 or any value of zero or less means no task is scheduled.
	 */
	int intervalSeconds_ = -1;
	DataBeanFirstConnection postConnectionBean_ = null;
	/**
	 * While true, PeriodicTask puts postConnectionBean_ in its next message and then clears this
	 * flag.
	 */
	boolean sendConnectionData_ = false;
	
	// reacts when the monitor server closes the connection
	private CMXConnectionEventListener connectionClosedListener_ = new ConnectionClosedEventListener(this);
	
	/**
	 * This is the list that reportPostTransaction fills.
	 */
	private List<DataBeanTransactionExecution> postTransactionsBeans_ = new ArrayList<DataBeanTransactionExecution>();
	/**
	 * This list was handed to the timer thread by the last swap, and the next swap clears it for
	 * reuse.
	 */
	private List<DataBeanTransactionExecution> postTransactionBeansToSend_ = new ArrayList<DataBeanTransactionExecution>();
	
	ProxiedJdbcDataSource proxiedDataSource_ = null;

	// ---- PUBLIC METHODS ----

	public MonitorAgentImpl(int requestedProtocolVersion, String host, int port, int interval, ProxiedJdbcDataSource proxiedDataSource) throws Exception {
		proxiedDataSource_ = proxiedDataSource;
		hostname_ = host;
		portNumber_ = port;
		// Connecting first means a failed or incompatible connection throws from the constructor
		// before any task is scheduled.
		getConnection();
		setInterval(interval);
	}
	
	/**
	 * Connects to the monitoring processor of the monitor server.
	 * @throws Exception 
	 */
	private void getConnection() throws Exception {
		// Removing the listener from the old shared connection stops its close events from
		// reaching this agent after a reconnect.
		if (connection_ != null) {
			connection_.removeConnectionEventListner(connectionClosedListener_);
		}
		
		if (logger_ != null) { logger_.logConfigHighVis(this, "getConnection", "Monitor agent for datasource id:"+proxiedDataSource_.datasourceId_+" is establishing a connection to "+hostname_+":"+portNumber_); }
		
		// attempt to connect to the monitoring processor
		try {
			connection_ = CMXConnectionFactory.getSharedConnection(hostname_, portNumber_);
			
			Processor monitorProcessor = new MonitorProcessorAR();
			// A negotiated level that differs from this client's processor version counts as
			// unsupported. The exception thrown below is caught by the catch block, which logs the
			// failure and rethrows it.
			int negotiatedLevel = connection_.connectToProcessor(monitorProcessor);
			if (negotiatedLevel != monitorProcessor.getVersion()) {
				connection_.close();
				connection_ = null;
				isConnectionActive_ = false;
				if (logger_ != null) { logger_.logConfigHighVis(this, "getConnection", "WARNING: Incompatible monitor server version."); }
				throw new Exception("monitoring processor unsupported on server");
			} 
				
			// add an event listener to the connection
			connection_.addConnectionEventListner(connectionClosedListener_);
			isConnectionActive_ = true;
		} catch (Exception e) {
			if (logger_ != null) { logger_.logConfigHighVis(this, "getConnection", "Monitor agent for datasource id:"+proxiedDataSource_.datasourceId_+" failed to connect to the monitor server"); }
			throw e; // re-throw exception
		}
		
		if (logger_ != null) { logger_.logConfigHighVis(this, "getConnection", "Monitor agent for datasource id:"+proxiedDataSource_.datasourceId_+" successfully connected to the monitor server"); }
	}
	
	/**
	 * Replaces the periodic task when the interval changes; the event listener is not added again here.
	 */
	private void setInterval(int newInterval) {
		if (logger_ != null) { logger_.enter(this, "setInterval", newInterval); }
		// If the interval is unchanged, the running task keeps its current countdown.
		if (newInterval != intervalSeconds_) {
			if (intervalSeconds_ > 0 && periodicTask_ != null) {
				periodicTask_.cancel();
				periodicTask_ = null;
			}
			intervalSeconds_ = newInterval;
			if (intervalSeconds_ > 0) {
				periodicTask_ = new PeriodicTask(this);
				periodicTask_.setIntervalSeconds(newInterval);
				// The timer fires every second from now on, and the task checks whether
				// newInterval seconds have passed. With an interval of 60, about 59 ticks only
				// aggregate and then one tick sends.
				timer_.schedule(periodicTask_, 0, 1000);
			}
		}
	}
	
	private boolean isConnected() {
		return (connection_ != null && connection_.isConnected());
	}
	
	public boolean isConnectionActive() {
		return isConnectionActive_;
	}
	
	public int getProtocol() {
		return Constants.PROCESSOR_VERSION;
	}
	
	public void reportFirstConnection(DataBeanFirstConnection data) {
		if (logger_ != null) { logger_.enter(this, "reportFirstConnection", data); }
		if (logger_ != null) { logger_.logMonitorMessage(this, "reportFirstConnection", "message contents: "+data.toJSONArray().toString()); }

		postConnectionBean_ = data;
		sendConnectionData_ = true;
		
		if (logger_ != null) { logger_.exit(this, "reportFirstConnection", null); }
	}

	public void reportPostTransaction(DataBeanTransactionExecution data) {
		if (logger_ != null) { logger_.enter(this, "reportPostTransaction", data); }
		synchronized(this) {
			postTransactionsBeans_.add(data);
		}
		if (logger_ != null) { logger_.exit(this, "reportPostTransaction", null); }
	}
		
	/**
	 * Swaps the two lists. The beans reported so far are returned, and the other list is cleared
	 * to take new reports. The caller must be finished with the returned list before the next
	 * call, because that call clears it.
	 */
	public synchronized List<DataBeanTransactionExecution> getPostTransactionsToSend() {
		List<DataBeanTransactionExecution> temp = postTransactionsBeans_;
		postTransactionsBeans_ = postTransactionBeansToSend_;
		postTransactionsBeans_.clear();
		postTransactionBeansToSend_ = temp;
		return postTransactionBeansToSend_;
	}

	public void update(int requestedProtocolVersion, int resolvedMonitorEnabled, String resolvedMonitorServer, int resolvedMonitorPort, int resolvedMonitorLevel, int resolvedMonitorCollectionInterval) {
		
		// if monitoring is enabled
		if (1 == resolvedMonitorEnabled) {
			
			// see if we need to create or re-create the monitor agent connection
			if ((!isConnected()) || (portNumber_ != resolvedMonitorPort) || ((null != hostname_) && (!hostname_.equalsIgnoreCase(resolvedMonitorServer)))) {
				
				// if a post connect record is being prepared then we will want to send a data collection record after the reconnect
				if (postConnectionBean_ != null) {
					// After a reconnect, the first-connection data is sent again on the new
					// connection.
					sendConnectionData_ = true;
				}
				
				// The new target is stored before connecting, so getConnection uses it and the
				// next update compares against it.
				portNumber_ = resolvedMonitorPort;
				hostname_ = resolvedMonitorServer;
				try {
					getConnection();
				} catch (Exception e) {
					// A failure here is logged and not rethrown, and the interval is still applied
					// below.
					isConnectionActive_ = false;
					if (logger_ != null) { logger_.logTrappedMonitoringException(this, "update", e, "update failed to get connection"); }
				}
			}
			
			// see if we need to update the periodic task
			setInterval(resolvedMonitorCollectionInterval);
			
		// if monitoring is not enabled
		} else {
			
			// if the agent has an active periodic task, then cancel it
			if (periodicTask_ != null) {
				periodicTask_.cancel();
				periodicTask_ = null;
				// Resetting to -1 makes a later enable with any positive interval schedule a new
				// task.
				intervalSeconds_ = -1;
			}
			
			// detach from the connection without closing it
			if (connection_ != null) {
				connection_.removeConnectionEventListner(connectionClosedListener_);
			}
			// With connection_ null, isConnected returns false, so the next enabled update
			// reconnects.
			connection_ = null;
		}
	}
	
    public String getMonitorInfo() {
    	// When the agent is detached or was never connected, null is returned.
    	if (connection_ != null) {
			return "  Monitor Agent Connection URL: "  + connection_.getUrl() + "\n" +
					"  Monitor Agent Connection Active: " + isConnectionActive() + "\n";
		}
		else {
			return null;
		}
    }

	/**
	 * Processes outstanding data as part of finalizing the monitor agent.
	 */
	protected void finalize() throws Throwable {
		if (logger_ != null) { logger_.logMonitorMessage(this, "finalize", "ENTER"); }
		super.finalize();
		if (connection_ != null) {
			connection_.removeConnectionEventListner(connectionClosedListener_);
		}
		if (periodicTask_ != null) {
			periodicTask_.cancel();
			// run(this) is called instead of run() because the task's weak reference to this agent
			// may already be cleared during finalization.
			periodicTask_.run(this);
		}
		if (logger_ != null) { logger_.logMonitorMessage(this, "finalize", "EXIT"); }
	}

}
