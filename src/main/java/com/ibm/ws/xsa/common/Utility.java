package com.ibm.ws.xsa.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.GlobalContext;

public class Utility {

   public static final String ORB = "ORB";
   public static final String XIO_XM = "XIO_XM";
   public static final String XIO = "XIO";
 
   // Maximum number of char that the life cycle can hold
   public static final int MAX_NAME_LENGTH=255;
   
   // Invalid characters
   public static final String[] INVALID_CHARACTERS= {" ","^",".","\\","/",",","#","$","@",":",";","\"","*","?","<",">","|","=","+","&","%","'","[","]","{","}"};
   public static final String[] INVALID_USERNAME_CHARACTERS= {" ","<","#"};

   /**
    * Returns each listed string that occurs in s, once each and in INVALID_CHARACTERS order. An
    * empty list means s has none. A null s throws NullPointerException.
    */
   public static List<String> getInvalidCharacters(String s) {
      List<String>toreturn = new ArrayList<String>();
      String[] charList = Utility.INVALID_CHARACTERS;
      for(String c : charList){
         if(s.contains(c)){
            toreturn.add(c);
         }
      }
      return toreturn;
   }
   
   /**
    * Same rules as getInvalidCharacters, using the shorter username list.
    */
   public static List<String> getInvalidUsernameCharacters(String username) {
      List<String>toreturn = new ArrayList<String>();
      String[] usernameArray = Utility.INVALID_USERNAME_CHARACTERS;
      for(String c : usernameArray){
         if(username.contains(c)){
            toreturn.add(c);
         }
      }
      return toreturn;
   }
   
   /**
    * Lengths from 1 up to and including 255 UTF-16 chars pass.
    */
   public static boolean validateNameLength(String name) {
      return name.length()>0 && name.length()<=Utility.MAX_NAME_LENGTH;
   }
   
   /**
    * Only the presence of /config/type/xs is checked, not its value.
    */
   public static boolean isAppliance() {
      if (GlobalContext.zcontains("/config/type/xs")) {
         return false;
      } else {
         return true;
      }
   }
   
   // Extract the size of the partition that is used for SSD storage.
   // If we are unable to find the partition, we return 0.
   public static Long getSSDMaxCapacity() {
      // Stays 0 when /wxsdata does not exist.
      Long limit = 0L;

      // Check to see what the size of the SSD partition is actually set to.
      File partition = new File("/wxsdata");
      if(partition.exists()) {
         // Try to use the total space on /wxsdata.
         limit = partition.getTotalSpace();

         // If we do not have the partition mounted, use the parent file system
         // to calculate the total size.
         if(limit == 0) {
            limit = partition.getParentFile().getTotalSpace();
         }
      }
      
      return limit;
   }

   // Convert from a transport and enableXM boolean to a prettier name
   public static String getPrettyTransportName(String transport, String enableXm) {
      
      String prettyTransportName;
      // enableXm must be exactly "true". When it is, transport must not be null.
      if (enableXm != null && enableXm.equals("true") && transport.equals(XIO)) {
         prettyTransportName = XIO_XM;
      }
      else {
         prettyTransportName = transport;
      }
         
      return prettyTransportName;
   }
   
   // Convert from a pretty transport name back to a specific transport and enableXM boolean
   public static String[] getTransportAndEnableXM(String transport) {

      String enableXm = "false";

      // XIO_XM becomes XIO with enableXM set to true
      if (transport.equals(XIO_XM)) {
         transport = transport.split("_")[0];
         enableXm = "true";
      }
      
      return new String[] {transport, enableXm};
   }
}
