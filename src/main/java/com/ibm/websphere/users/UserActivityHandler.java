/*
 * Tracks whether a logged-in user is active. At the end of each request, the session user's status
 * and message are set to the active codes, and a five-minute timer task is armed. If no later
 * request replaces that task, it sets the inactive codes and writes an audit entry. The pending
 * task for each user id is kept in the global context so that the next request can cancel it, and
 * all tasks share one static Timer thread.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.logging.CleanStackTrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class UserActivityHandler
{
	private static final String CLASS_NAME = UserActivityHandler.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger( CLASS_NAME );

	private static Timer TIMER = new Timer();
	
	/**
	 * Inactivity delay in milliseconds: 300000 ms is five minutes.
	 */
	private static long TIMEOUT = 300000;
	
	private void _setUserActivity( Integer id, boolean active ) throws Exception
	{
		String status = ( active ) ? "RM01061" : "RM01062";
		String message = ( active ) ? "RM02011" : "RM02012";

		Map<String, Object> user = new HashMap<String, Object>();
		user.put( "id", id );
		user.put( "currentstatus", status );
		user.put( "currentmessage", message );

		Users.updateUser( user );
	}
	
	public void onRequestEnd() throws Exception
	{
		Map<String, Object> user = (Map<String, Object>)GlobalContext.zget( "/user/session" );
		if( user == null )
		{
			return;
		}
		
		Integer id = (Integer)user.get( "id" );
		_setUserActivity( id, true );

		String userName = (String)user.get( "username" );

		LOGGER.finest( "Starting timer to revert current status of user " + userName + "." );		
		SessionTimoutTask task = new SessionTimoutTask();
		task.sessionId = id;
		task.userName = userName;
		TIMER.schedule( task, TIMEOUT );
		
		// Keyed by user id, so any request by that user cancels the task scheduled by the previous
		// request. The new task is scheduled first, then the old one is cancelled and replaced
		// here, so each request restarts the five-minute window.
		String path = "/tmp/sessions/" + id + "/timer";
		SessionTimoutTask timer = (SessionTimoutTask)GlobalContext.zget( path );
		if( timer != null )
		{
			timer.cancel();
		}
		GlobalContext.zput( path, task );
	}
	
	private class SessionTimoutTask extends TimerTask
	{
		Integer sessionId;
		String userName;

		public void run()
		{
			try
			{
				LOGGER.finest( "Session has timed out for user " + userName + ", updating current status value." );
				_setUserActivity( sessionId, false );
				AuditDataHelper.audit("Timeout", "Session", "Session has timed out for user " + userName + ".");
			}
			catch( Throwable e )
			{
				// Catching everything keeps a failure from escaping run, which would stop the
				// shared Timer thread and with it every user's pending timeout.
				LOGGER.warning( CleanStackTrace.cleanStackTrace( e ) );
			}
		}
	}
}
