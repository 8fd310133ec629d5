package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.core.JSONHelper;
import com.ibm.pdq.cmx.internal.core.Message;
import com.ibm.pdq.cmx.internal.json4j.JSONArray;
import com.ibm.pdq.cmx.internal.metadata.DataBeanStatementExecution;
import com.ibm.pdq.cmx.internal.metadata.DataBeanTransactionExecution;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * This is the periodic task that runs in a loop, waking up at a certain interval and checking for data to be sent to the 
 * monitor server.
 */
public class PeriodicTask extends TimerTask {

    private DataLogger logger_ = Log.getGlobalLogger();
	
	private Map<String, DataBeanTransactionExecution> transactionDataPool_ = new HashMap<String, DataBeanTransactionExecution>();
	private Map<String, DataBeanStatementExecution> statementDataPool_ = new HashMap<String, DataBeanStatementExecution>();
	
	private ClientInfoCache clientInfoCache_ = new ClientInfoCache();
	
	private int wasNumFreeCons_ = -1;
	private int wasPoolSize_ = -1;
	
	/**
	 * A weak reference, so the timer's hold on this task does not keep the agent alive. Once the
	 * agent is collected, run cancels the task.
	 */
	private WeakReference<MonitorAgentImpl> monitorAgentWeakReference_ = null;

	private Thread shutdownHook_ = null;
	private boolean isShutdownProcessing_ = false;
	
	private int intervalSeconds_;
	private long intervalEndMillis_;
	
	public void setIntervalSeconds(int interval) {
		intervalSeconds_ = interval;
		// The product is computed in int, so this holds for intervals up to 2147483 seconds. For
		// example, 60 gives a deadline 60000 ms from now.
		intervalEndMillis_ = System.currentTimeMillis() + (intervalSeconds_ * 1000);
	}
	

	public PeriodicTask(MonitorAgentImpl monitorAgent) {
		monitorAgentWeakReference_ = new WeakReference<MonitorAgentImpl>(monitorAgent);
	}
	
	public boolean cancel() {
		// Runtime refuses hook removal once shutdown has begun, so removal is skipped while the
		// hook itself is running.
		if ((shutdownHook_ != null) && (!isShutdownProcessing_)) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook_);
		}
		shutdownHook_ = null;
		return super.cancel();
	}
	
	public void run() {
		MonitorAgentImpl ma = monitorAgentWeakReference_.get();
		
		// if the weak reference was cleared then cancel the timer task and return
		if (ma == null ) {
			cancel();
			return;
		}
		
		run(ma);
	}
	
	public void run(MonitorAgentImpl ma) {
		
		if (logger_ != null) { logger_.logMonitorMessage(this, "run", "running periodic task "); }
	
		// Create the shutdown hook thread when the periodic task runs the first time.  This way the thread does not reference
		// the monitor agent directly, and the monitor agent can be garbage collected.
		if ((!isShutdownProcessing_) && (shutdownHook_ == null)) {
			// Privileged so the hook can be registered regardless of the caller's permissions.
			shutdownHook_ = AccessController.doPrivileged(new ShutdownHookAction(this, "shutdownhook"));
		}
			
		
		// see if the periodic is up
		if (intervalIsUp() || isShutdownProcessing_) {

			sendIntervalData(ma);
			
		
		// interval is not up, aggregate (if there is data)
		} else {
		
			// get list of transaction beans
			List<DataBeanTransactionExecution> transactionBeansToSend = ma.getPostTransactionsToSend();
			if (transactionBeansToSend.size() > 0) {
				aggregate(transactionBeansToSend);
			}
			
		 }	
	}
	
	public static class ShutdownHookAction implements PrivilegedAction<Thread> {

	    private PeriodicTask periodicTask_ = null;
	    private String name_ = null;
	    public ShutdownHookAction(PeriodicTask periodicTask, String name) {
	    	periodicTask_ = periodicTask;
	    	name_ = name;
	    }

	    public Thread run() {
			// The hook thread references only this task, not the agent.
			Thread thread = new Thread(periodicTask_.new ShutdownHookRunnable(periodicTask_), name_);
			Runtime.getRuntime().addShutdownHook(thread);
			return thread;
	    }
	}
	
    class ShutdownHookRunnable implements Runnable {
    	
    	TimerTask tt_;
    	
    	public ShutdownHookRunnable(TimerTask tt) {
    		tt_ = tt;
    	}
    	
    	public void run() {
			 if (logger_ != null) { logger_.logMonitorMessage(this, "run", "running shutdown hook"); }
			 // Set before cancel so cancel skips hook removal, and so the run below sends directly
			 // instead of queueing.
			 isShutdownProcessing_ = true;
			 tt_.cancel();
			 tt_.run();	    		  
    	  }
    	  
      }
	
  /**
   * Beans are merged by transaction key. The first bean seen for a key becomes the pool entry
   * after prepareForAggregation, and later beans are merged into it.
   */
  public synchronized void aggregate(List<DataBeanTransactionExecution> transactionBeansToSend) {
	
	for (int i = 0 ; i < transactionBeansToSend.size() ; i++) {
		DataBeanTransactionExecution transBean = transactionBeansToSend.get(i);
		String transactionkey = transBean.getKey();
		DataBeanTransactionExecution transBeanFromPool = transactionDataPool_.get(transactionkey);
		
		int clientInfoCacheIndex;
		
		if (transBeanFromPool != null) {
			
			// aggregate the 2 Transaction Execution beans
			clientInfoCacheIndex = transBeanFromPool.aggregatedClientInfoCacheIndex_;
			transBeanFromPool.aggregate(transBean);
		
		} else {
			
			// create a new Transaction Execution bean and insert it into the pool
			clientInfoCacheIndex = clientInfoCache_.getIndex(transBean.getClientInfoString(), transBean.clientInfoFields);
			transBean.prepareForAggregation();
			transBean.aggregatedClientInfoCacheIndex_ = clientInfoCacheIndex;
			transactionDataPool_.put(transactionkey, transBean);
		}
		
		if (transBean.statementExecutions_ != null && transBean.statementExecutions_.size() > 0) {
			
			for (int j = 0 ; j < transBean.statementExecutions_.size() ; j++) {
				
				DataBeanStatementExecution stmtBean = transBean.statementExecutions_.get(j);

				// make sure the statement bean contains the authid from the parent transaction bean
				stmtBean.authid_ = transBean.authid_;

				// The key includes the transaction key, so the same SQL in different transactions
				// is pooled separately.
				String stmtKey = stmtBean.getSqlHash() + transactionkey;
				DataBeanStatementExecution stmtBeanFromPool = statementDataPool_.get(stmtKey);
				if (stmtBeanFromPool != null) {
					
					// aggregate the Statement Execution beans
					stmtBeanFromPool.aggregate(stmtBean);
					
				} else {
					

					// create a new Statement Execution bean and insert it into the pool
					stmtBean.prepareForAggregation();
					stmtBean.aggregatedClientInfoCacheIndex_ = clientInfoCacheIndex;
					statementDataPool_.put(stmtKey, stmtBean);

				}
			}
		}
		
		// Only elements 3 and 4 are read; the last bean carrying them wins.
		if (transBean.wasGetConnectionData_ != null && transBean.wasGetConnectionData_.length >= 5) {
			wasNumFreeCons_ = (Integer)transBean.wasGetConnectionData_[3];
			wasPoolSize_ = (Integer)transBean.wasGetConnectionData_[4];
		}
		
	}
	
	// This empties the agent's swap buffer, the list passed in.
	transactionBeansToSend.clear();
	

  } // end aggregate()
	
	public Message createMessage(MonitorAgentImpl ma) {
		
		// get list of transaction beans
		List<DataBeanTransactionExecution> transactionBeansToSend = ma.getPostTransactionsToSend();
		if (transactionBeansToSend.size() > 0) {
			aggregate(transactionBeansToSend);
		}

		JSONArray transactionJSONArray = new JSONArray();
		Iterator<String> it = transactionDataPool_.keySet().iterator();
		// -1 means no transaction reported a wait time, and the WAS array is then sent empty.
		long wasMaxPoolWaitTime = -1;
		int wasMaxPoolWaitTimeType = -1;
		while (it.hasNext()) {
			DataBeanTransactionExecution currentTrans = transactionDataPool_.get(it.next());
			
			// keep the maximum pool wait time found among the transactions
			if (currentTrans.aggregatedWasMaxPoolWaitTime_ > wasMaxPoolWaitTime) {
				wasMaxPoolWaitTime = currentTrans.aggregatedWasMaxPoolWaitTime_;
				wasMaxPoolWaitTimeType = currentTrans.aggregatedWasMaxPoolWaitTimeType_;
			}

			transactionJSONArray.add(currentTrans.toJSON());
		}
		transactionDataPool_.clear();
		
		JSONArray wasPeriodic = new JSONArray();
		if (wasMaxPoolWaitTime > -1) {
			// Connections in use equal pool size minus free connections. For example, 10 and 3
			// give 7, then 3.
			wasPeriodic.add(wasPoolSize_ - wasNumFreeCons_);
			wasPeriodic.add(wasNumFreeCons_);
			wasPeriodic.add(wasMaxPoolWaitTimeType);
			wasPeriodic.add(wasMaxPoolWaitTime);
		}
		
		JSONArray statementJSONArray = new JSONArray();
		it = statementDataPool_.keySet().iterator();
		while (it.hasNext()) {
			statementJSONArray.add(statementDataPool_.get(it.next()).toJSON());
		}
		statementDataPool_.clear();
		
        // The receiver reads these fields by position, so the order must not change.
        JSONArray monitorData = new JSONArray();
		monitorData.add(ma.proxiedDataSource_.datasourceId_);
		monitorData.add(System.currentTimeMillis());
		monitorData.add(ma.intervalSeconds_);
		monitorData.add(1);
		monitorData.add(clientInfoCache_.toJSONArray());
		// The first-connection record is included only while its flag is set; otherwise an empty
		// array is sent.
		monitorData.add(ma.sendConnectionData_ && (ma.postConnectionBean_ != null) ? ma.postConnectionBean_.toJSONArray() : new JSONArray());
		monitorData.add(statementJSONArray);
		monitorData.add(transactionJSONArray);		
		monitorData.add(wasPeriodic);
        
		JSONArray jsonmsg = new JSONArray();
		jsonmsg.add(Constants.CMD_PERIODIC);
		jsonmsg.add(monitorData);
		
		Message message = new Message(Constants.PROCESSOR_NAME, ByteBuffer.wrap(JSONHelper.serializeToBytes(jsonmsg)));
				
		return message;
	}
	
	/**
	 * Sends the outstanding data to the monitor connection.  Assumes the caller has already checked to see if the interval is up.
	 */
	public synchronized void sendIntervalData(MonitorAgentImpl ma) {

		if (logger_ != null) { logger_.logMonitorMessage(this, "sendIntervalData", ""); }
		
		try {
			
			// now reset the interval
			resetInterval();
			
			if (!(ma.connection_.isConnected())) {
				ma.isConnectionActive_ = false;
				try {
					if (logger_ != null) { logger_.logMonitorMessage(this, "sendIntervalData", "monitor agent is disconnected, attempting reconnect: "+ma.connection_); }
					ma.connection_.reconnect();
					ma.isConnectionActive_ = true;
				} catch (IOException e) {
					if (logger_ != null) { logger_.logTrappedMonitoringException(this, "sendIntervalData", e, "monitor agent is disconnected, reconnect failed: "+ma.connection_); }
				}
			}
			
			// don't bother creating the message if we don't have a connection to send it on
			if (ma.connection_.isConnected()) {
				
				Message message = createMessage(ma);
				
				if (isShutdownProcessing_) {
					ma.connection_.sendMessage(message);
					
				// if the virtual machine is not shutting down, then queue the message (during shutdown the message is sent
				// directly instead of being queued)
				} else {
					ma.connection_.queueMessage(message);
				}

				// Cleared only after the message carrying the record was created and sent or
				// queued.
				if (ma.sendConnectionData_ && (ma.postConnectionBean_ != null)) {
					ma.sendConnectionData_ = false;
				}
				
				// The cache indices refer to the table just sent, so the cache restarts for the
				// next message.
				clientInfoCache_.clear();
		
			// if we don't have a connection then clear out the transactions
			} else {
				// Without a connection, newly reported transactions are discarded. Data already in
				// the pools is kept for the next send.
				ma.getPostTransactionsToSend().clear();
			}
	
		} catch (Exception e) {
			// All exceptions are trapped so the shared timer thread keeps running.
			if (logger_ != null) { logger_.logTrappedMonitoringException(this, "sendIntervalData", e, null); }
		}
		
	}
	
	private boolean intervalIsUp() {
		boolean retVal = System.currentTimeMillis() >= intervalEndMillis_;
		return retVal;
	}

	private void resetInterval() {
		intervalEndMillis_ = System.currentTimeMillis() + (intervalSeconds_ * 1000);
	}
	
}
