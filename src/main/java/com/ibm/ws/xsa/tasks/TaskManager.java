/*
 * Keeps tasks in an HTTPS registry and runs them one at a time on a single background thread.
 * registerTask POSTs the task's JSON, takes the id from a 201 reply, and queueTask appends it to a
 * lock-guarded FIFO and signals the runner. The runner, started when the class initialises, takes
 * tasks from the head, calls run() on its own thread and polls until the task's state is complete,
 * so queued tasks never overlap. Status changes come back through updateTask, which PUTs the
 * task's JSON. createTask fires a createTask event for a type's handler.
 */
package com.ibm.ws.xsa.tasks;

import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class TaskManager {
	protected static final String TASK_RESOURCE = "/resources/tasks";
	private static final String CLASS_NAME = TaskManager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	//Task queue singleton variables
	private static Lock tasksLock = new ReentrantReadWriteLock().writeLock();
	/**
	 * Signalled by queueTask after each append; getNextTask awaits it only while the queue is
	 * empty.
	 */
	private static Condition taskQueued = tasksLock.newCondition();
	/**
	 * FIFO of registered tasks waiting to run; read and written only while holding tasksLock.
	 */
	private static LinkedList<Task> taskQueue = new LinkedList<Task>();
	/**
	 * Single runner thread, started once when the class initialises, that takes tasks in order and
	 * runs each to completion before taking the next.
	 */
	private static Thread taskRunner = new Thread(new Runnable() {
		public void run() {
			final String methodName = "run";
			Task task = null;
			while(true) {

				//Grab the next task from the task queue.
				task = getNextTask(task);

				// getNextTask returns null when woken with an empty queue, so the loop simply
				// tries again.
				if (task != null) {
					//We have the next task, start it and wait for it to complete (or fail.)
					try {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Starting task {0}", new Object[] { task.getId()});
						// run() is called directly, not on a new thread, so execute() runs on this
						// thread.
						task.run();
						// Polls every five seconds; a task whose state never reaches complete
						// blocks every task behind it.
						while(!task.getState().equals(Task.State.complete)) {
							try {
								LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Waiting for task {0} to complete", new Object[] { task.getId()});
								Thread.currentThread();
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("Waiting for task " + task.getId() + " was interrupted.");
								}							
							}
						}
					} catch (Throwable t) {
						// Throwable is caught so the runner thread survives a failing task and
						// moves on to the next one. The failed task is completed as failed.
						LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Task {0} threw exception {1}", new Object[] { task.getId(), t}, t);
						// setCompleted here also sends the failed status to the registry.
						task.setCompleted(Task.Status.failed);
					}
					task = null;
				}

			}
		}

		private Task getNextTask(Task task) {
			final String methodName = "getNextTask";
			if (logger.isLoggable(Level.FINE)) {
				logger.entering(CLASS_NAME, methodName, task);
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Attempting to lock on tasksLock");
			}
			tasksLock.lock();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Got lock on tasksLock");
			}
			try {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Task queue size is " + taskQueue.size());
				}
				// A single check rather than a loop: after an interrupt or spurious wakeup the
				// queue can still be empty, and the NoSuchElementException branch then yields
				// null.
				if (taskQueue.size() < 1) {
					try {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("taskQueued is in await mode");
						}
						taskQueued.await();
					} catch (InterruptedException e) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("taskQueued is no longer in await mode");
						}							
					}
				}
				try {
					task = (Task) taskQueue.removeFirst();
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("Got top task from queue: " + task.getId() + " " + task.getType());
					}
				} catch (NoSuchElementException e) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("taskQueue is empty so there are no tasks in the queue.");
					}							
				}
			} finally {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Attempting to release lock on tasksLock");
				}
				tasksLock.unlock();
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Released lock on tasksLock");
				}
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.exiting(CLASS_NAME, methodName, task);
			}
			return task;
		}

	});

	static {
		//Start the task runner
		taskRunner.start();
	}

	/**
	 * Returns true only when the registry POST answers below 300; on an exception the code stays
	 * 400, so the task gets no id and is not queued.
	 */
	public static boolean registerTask(Task task) {
		final String methodName = "registerTask";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, task);
		}
		int code = 400;
		try {
			//Put the task in the appliance registry
			URL url = getUrl(TASK_RESOURCE);
			// Encoding then decoding turns the task's bean properties into a plain map for the
			// POST body.
			Object body = Json.decode(Json.encode(task));

			Map<String, Object> headers = new HashMap<String, Object>();
			headers.put("userid", AdminCredential.ADMIN_IDENTITY);
			headers.put("password", AdminCredential.getAdminIdentityPassword());
			headers.put("connectTimeout", 60); //connect timeout
			headers.put("readTimeout", 60); //read timeout

			Map response = HTTPUtils.postRequest(url.toExternalForm(), null, body, headers);
			code = (Integer) response.get("code");

			//If everything went okay, attach the task id to the task.
			if (code == 201) {
				// The reply body supplies the id, and setId also rebuilds the task's TaskInfo.
				task.setId((String)((Map) response.get("body")).get("id"));
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Exception encountered during task scheduling: " + e.getLocalizedMessage());
			}            	
			if (logger.isLoggable(Level.FINER)) {
				e.printStackTrace();
			}
		}

		// A 2xx reply other than 201 still queues the task, but without an id.
		if (code >= 300) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("The following task was not added to the queue " + task);
			}
			return false;
		}

		queueTask(task);

		return true;
	}

	/**
	 * Appends under the lock and signals the runner; the queued message is added only after the
	 * lock is released.
	 */
	private static void queueTask(Task task) {
		final String methodName = "queueTask";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, task);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Attempting to lock on tasksLock");
		}
		tasksLock.lock();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Got lock on tasksLock");
		}
		try {
			taskQueue.addLast(task);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Added the following task to the queue: " + task.getId() + " " + task.getType());
			}
			taskQueued.signal();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Signally another thread to wake up and try to reaquire the lock");
			}
		} finally {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Attempting to release lock on tasksLock");
			}
			tasksLock.unlock();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Released lock on tasksLock");
			}
		}

		TasksUtils.addMessage(task.getId(), new Message(Message.Type.info, "task.status.queued.info", Arrays.asList(new String[0])));
	}

	/**
	 * PUTs the task's JSON to the tasks resource followed by the id and reports whether the reply
	 * code is below 300; failures are logged and give false rather than an exception.
	 */
	public static boolean updateTask(Task task) {
		final String methodName = "updateTask";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, task);
		}

		int code = 400;
		try {
			//Update the task in the appliance registry

			String url = getUrl(TASK_RESOURCE + "/" + task.getId()).toExternalForm();

			Map<String, Object> headers = new HashMap<String, Object>();
			headers.put("userid", AdminCredential.ADMIN_IDENTITY);
			headers.put("password", AdminCredential.getAdminIdentityPassword());

			String body = Json.encode(task);

			Connection con = new Connection(url, Connection.Operation.PUT);
			con.setProtocolConfiguration("https", headers);
			con.addRequestHeader("Content-Type", "text/json; charset=\"UTF-8\"");
			con.setRequestBody(body);

			Connection.Response response = con.getResponse();

			code = Integer.valueOf(response.getResponseStatus());
			response.close();

		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Exception encountered during task update: " + e.getLocalizedMessage());
			}            	
			if (logger.isLoggable(Level.FINER)) {
				e.printStackTrace();
			}
		}

		return code < 300;
	}

	/**
	 * Runs the task on its own new thread, outside the queue, so it can overlap the runner's
	 * current task.
	 */
	protected static void start(Task task) {
		Thread thread = new Thread(task);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("About to start new task " + task);
		}
		thread.start();
	}

	private static URL getUrl(String taskResource2) throws MalformedURLException {
		final String methodName = "getUrl";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, taskResource2);
		}
		// Defaults are the https protocol, host localhost and port 443, used only when no
		// /config/xs/app map exists.
		int port = 443;
		String protocol = "https";
		String host = "localhost";		

		Map<String, String> config = (Map<String, String>) GlobalContext.zget("/config/xs/app");
		if (config != null) {
			// With a config map all three values come from it; Integer.decode accepts decimal or
			// hex, so port 0x1BB gives 443, and a missing port entry makes it throw.
			port = Integer.decode(config.get("port")).intValue();
			protocol = config.get("protocol");
			host = config.get("host");
		}

		URL url = new URL(protocol, host, port, taskResource2);
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASS_NAME, methodName, url);
		}
		return url;
	}

	/**
	 * Returns the location from the createTask handler's result; the event parameters are the
	 * given task parameters plus the task map under parms, so a parms key in taskParmsJson is
	 * replaced.
	 */
	public static String createTask(Map<String, Object> taskParmsJson, Map<String, ?> task) throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "createTask";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, new Object[] {taskParmsJson, task});
		}

		Map<String, Object> eventParms = new HashMap<String, Object>();
		eventParms.putAll(taskParmsJson);
		eventParms.put("parms", task);
		String type = (String)eventParms.get("type");

        LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Creating Task (type == {0})",	new Object[] {type});

		//fire the createTask event
		Map<String, Object> result = EventEngine.fire("createTask", eventParms, new OneDispatcher());

        LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Done creating Task (type == {0})", new Object[] {type});

		return (String) result.get("location");
	}

	/**
	 * Only logs entry and exit; it changes no task or queue state.
	 */
	protected static void taskComplete(String taskId) {
		final String methodName = "taskComplete";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, new Object[]{taskId});
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASS_NAME, methodName);
		}
	}

}
