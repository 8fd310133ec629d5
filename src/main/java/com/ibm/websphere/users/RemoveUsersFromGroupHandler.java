/*
 * When a group is deleted, reads the group id from the event context, fetches the group's member
 * records through Groups and removes each member from that group one at a time, logging the start
 * and the end at finest level.
 */
package com.ibm.websphere.users;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class RemoveUsersFromGroupHandler
{
	private static final String CLASS_NAME = RemoveUsersFromGroupHandler.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger( CLASS_NAME );
	
	/**
	 * Handles the "group_deleted" event by removing all users from the deleted group.
	 */
	public void onGroup_deleted() throws Exception
	{
		Integer id = (Integer)GlobalContext.zget( "/event/id" );
		LOGGER.finest( "removing users from deleted group " + id );
		
		List<Map<String, Object>> users = Groups.getGroupMembers( id );
		for( Map<String, Object> user : users )
		{
			// Null entries in the member list are skipped rather than dereferenced.
			if( user != null )
			{
				Groups.removeGroupMember( id, (Integer)user.get( "id" ) );
			}
		}
    	LOGGER.finest( "all users successfully removed from group" );
	}
}
