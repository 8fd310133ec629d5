/*
 * Base for background jobs that TaskManager registers and runs one at a time. A new task records
 * its creator from the session and starts not_started and queued. run() marks it running and
 * started, posts a running message, fires a startTask event, sets the event user and calls the
 * subclass's execute(). Status and completion setters by default push the task to the registry via
 * TaskManager.updateTask. The runner polls until state is complete, so execute() or work it starts
 * must end with setCompleted.
 */
package com.ibm.ws.xsa.tasks;

import com.ibm.ws.xsa.common.HostUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TaskInfo;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.json.Json;

public abstract class Task implements Runnable {
	private static final String CLASS_NAME = Task.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String ID = "id";
	public static final String LABEL = "label";
	public static final String ZONE = "zone";
	public static final String USER_ID = "userId";

	public abstract void execute();

	/**
	 * Handles the createTask event of this task's type: reads the event's parameters and
	 * registers the task.
	 */
	public abstract void onCreateTask();

	/**
	 * Lifecycle phase, kept apart from Status: the runner waits only for state to reach complete,
	 * whatever the status.
	 */
	public enum State {
		not_started,
			started,
			complete
			};

  public enum Status {
			queued,
			running,
			success,
      warning,
			failed
	};

	public enum Zone {
		appliance,
		storage
	};

	private String type;
	private Status status;
	private String id;
	private String label;
	/**
	 * Stamped when the object is built, so it includes time spent queued unless setStartTime
	 * replaces it.
	 */
	private long startTime = new Date().getTime();
	private long completeTime;
	private String userName;
	private Integer userId;
	private State state;
	private Zone zone;
  private TaskInfo taskInfo;

	@SuppressWarnings("unchecked")
	protected Task() {
		// The creator's name and id come from the global session map; with no map there they stay
		// null and run() does not switch the event user.
		Object session = GlobalContext.zget("/user/session");
		if ((session != null) && (session instanceof Map)) {
			this.userName = (String) ((Map<String, Object>) session).get("name");
			this.userId = (Integer) ((Map<String, Object>) session).get("id");
		}
		this.state = State.not_started;
		this.status = Status.queued;

		this.zone = Zone.appliance;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		setStatus(status, true);
	}

	/**
	 * With update true the task is also sent to the registry through TaskManager.updateTask; pass
	 * false to change only the local field.
	 */
	public void setStatus(Status status, boolean update) {
		this.status = status;
		if (update) {
			TaskManager.updateTask(this);
		}
	}

	public void addMessage(Message message) {
		TasksUtils.addMessage(this.getId(), message);
	}

	public static void addMessage(String taskId, Message message) {
		TasksUtils.addMessage(taskId, message);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
    // Each id change also builds a fresh TaskInfo from the id, the local host name and the admin
    // identity password, replacing any TaskInfo set earlier.
    this.taskInfo = new TaskInfo(id, HostUtils.getHostNameFromProc(), AdminCredential.getAdminIdentityPassword());
	}

  public TaskInfo getTaskInfo() {
		return taskInfo;
	}

  public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}


	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}

	public void setCompleted(Status status) {
		setCompleted(status, true);
	}

	/**
	 * Setting state to complete is what releases the TaskManager runner from its wait loop;
	 * completeTime takes the current clock.
	 */
	public void setCompleted(Status status, boolean update) {
		this.status = status;
		this.state = State.complete;
		this.completeTime = new Date().getTime();

		if (update) {
			TaskManager.updateTask(this);
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void run() {
		final String methodName = "run";
		setStatus(Status.running);
		setState(State.started);
		TasksUtils.addMessage(this.getId(), new Message(Message.Type.info, "task.status.running.info", Arrays.asList(new String[0])));

		// A failing startTask event only logs a warning, and execute() still runs.
		try {
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("type", this.type);

			//fire the startTask event
			EventEngine.fire("startTask", event);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
		}

		// The creator's numeric id is stored as a string under the event session user name key.
		if (userId != null) {
			//Process the task as the user that created it
			GlobalContext.zput("/event/session/username", String.valueOf(userId));
		}

		// execute() runs on the calling thread, which for queued tasks is the single runner
		// thread, so later tasks wait for it.
		execute();
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public Integer getUserId() {
		return this.userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Map<String, Object> toJson() {
		try {
			// Encoding then decoding turns the task's JSON form into a plain map; any failure
			// yields null rather than an exception.
			return (Map<String, Object>) Json.decode(Json.encode(this));
		} catch (Throwable t) { /*ignore*/
			return null;
		}
	}
}
