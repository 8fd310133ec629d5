/*
 * Creates and deletes per-grid system users. createGridUser builds the user name from a prefix
 * read once from /config/xsa/gridUserPrefix when the class loads, followed by the grid name, and
 * gives the user a generated secret password. It registers the user, then grants it an access
 * control on the collection and resource ID found under /appliance/grids/<gridName>, returning the
 * name and password in a User. deleteGridUser removes a user by name and swallows failures.
 */
package com.ibm.ws.xsa.security;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.users.Users;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.datastores.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.encryption.SecretKeyGenerator;

public class GridUser {

  private final static Logger log = Logger.getLogger( GridUser.class.getName());

  static String userPrefix =  (String) GlobalContext.zget("/config/xsa/gridUserPrefix");


  public static User createGridUser(String gridName){
      log.fine("createGridUser gridName="+gridName);

      // With prefix "gu_" and grid "orders", the user name is "gu_orders".
      String userName=userPrefix+gridName;
      String password;
      try {
          password = SecretKeyGenerator.generateSecretKey();
      } catch (Exception e1) {
          FFDCFilter.processException(e1, GridUser.class.getName() + ".createGridUser", "33");
          throw new IllegalStateException("unable to generate password", e1);
      }

      try {
          HashMap props = new HashMap();
          props.put("username", userName);
          props.put("name", userName);
          props.put("email", "");
          props.put("systemuser", true);
          props.put("password", password);
          // The user is created before the grid is looked up, so a failure in the grid or
          // access-control steps is raised after the user already exists.
          Users.createUser(props);

          Map grid = (Map)GlobalContext.zget("/appliance/grids/"+gridName);
          if ( grid==null ) {
              log.fine("unable to locate grid "+gridName);
              throw new IllegalStateException("grid "+gridName+" does not exist");      
          }

          String ckey="collection";
          String rkey="resourceId";
          String collection=(String)grid.get(ckey);
          Integer resourceId=(Integer)grid.get(rkey);
          log.fine("found resourceId="+resourceId+" collection="+collection);
          if (resourceId==null || collection==null) {
              // The message names the missing key and reports collection when both keys are
              // missing.
              throw new IllegalStateException((collection==null?ckey:rkey)+" is null for "+gridName);

          }

          // Grants access level 4, the same value as Permissions.DELETE, to the user id that props
          // holds under "id" after the createUser call.
          AccessControls.createAccessControl(collection, resourceId, (Integer)props.get("id"), false, 4);

      } catch (Exception e) {
          // Every failure in the block, including the IllegalStateExceptions thrown above, is
          // reported to FFDC and rethrown wrapped in a new IllegalStateException.
          FFDCFilter.processException(e, GridUser.class.getName() + ".createGridUser", "56");
          String msg = e.getLocalizedMessage();
          if (msg==null) msg = e.getMessage();
          throw new IllegalStateException(e.getLocalizedMessage(),e);
      }

      log.fine("created grid user "+userName);
      return new User(userName, password);
  }

  public static void deleteGridUser( String  userName ) {
      try {
          Integer userid = (Integer) UserUtils.getUserId(userName);
          if ( userid!=null && userid!=1 ) { // we must never allowe the removal of the default user.
              log.fine("deleting userName="+userName +" userid="+userid);
              Users.deleteUser(userid);
          } else {
              // Reached for an unknown name (null id) as well as for id 1.
              log.info("Prevented the removal of grid user: "+userName);
          }
      } catch (Exception e) {
          // Failures are reported to FFDC and not rethrown, so callers get no sign that the delete
          // failed.
          FFDCFilter.processException(e, GridUser.class.getName() + ".deleteGridUser", "75");
      }
  }

  /**
   * Holds the generated user name and its password as returned by createGridUser.
   */
  static public class User {

      String userid;
      String password;

      public User(String userid,String password) {
          this.userid=userid;
          this.password=password;
      }

      public String getUserId(){
          return userid;
      }

      public String getPassword(){
          return password;
      }
  }
}
