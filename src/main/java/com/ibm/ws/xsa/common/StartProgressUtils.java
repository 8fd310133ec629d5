package com.ibm.ws.xsa.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes progress status of start operations to per-operation status logs
 * and removes a status log when it is no longer needed.
 */ 
public class StartProgressUtils {
   private final static String CLASS_NAME = StartProgressUtils.class.getName();
   private final static Logger logger = Logger.getLogger(CLASS_NAME);
   private final static String START_PROGRESS_DIRECTORY = "/var/log/xc10status";

   /*
    * Creates or overwrites a status file to be provided to the UI for progress updates for the given operation.
    * @param name the name of the log.
    * @param status the message to write to the log.
    */
   public static void log(String name, String status) {
      String methodName = "log";
      if (logger.isLoggable(Level.FINE)) {
         logger.entering(CLASS_NAME, methodName, new Object [] {name, status});
      }

      if (logger.isLoggable(Level.INFO)) {
         logger.info(name + ": " + status);
      }

      // Ensure that any necessary directories are created.
      File newStatus = new File(START_PROGRESS_DIRECTORY + "/" + name + ".log");
      // A failure to create it is only printed; the write below is still attempted.
      if (!newStatus.exists()) {
         try {
            newStatus.getParentFile().mkdirs();
            newStatus.createNewFile();
   
            if (logger.isLoggable(Level.FINER)) {
               logger.finer("Created "+newStatus.getAbsolutePath());
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      
      // Write the message to the log, replacing its previous content.
      BufferedWriter output = null;
      try {
         // FileWriter without append truncates the file, so it holds only the latest status. Write
         // errors are printed, not thrown.
         output = new BufferedWriter(new FileWriter(newStatus));
         output.write(status);
         output.newLine();
         output.close();
      } catch ( IOException e ) {
         e.printStackTrace();
      }
   }

   /**
    * A null name or a missing file does nothing. The delete result is not checked.
    */
   public static void removeProgressLog(String name) {
      if (name != null) {
         File log = new File(START_PROGRESS_DIRECTORY + "/" + name + ".log");
   
         if (log.exists()) {
            log.delete();
         }
      }
   }
}
