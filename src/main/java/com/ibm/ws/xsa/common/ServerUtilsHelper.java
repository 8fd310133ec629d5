package com.ibm.ws.xsa.common;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.appliance.ApplianceUtils;
import com.ibm.websphere.objectgrid.server.CatalogServerProperties;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.wxs.context.ServerPropsUtils;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Chooses how many containers to start and how much heap each gets. Memory arguments are in KB.
 */
public class ServerUtilsHelper {

   private static final String CLASS_NAME = ServerUtilsHelper.class.getName();
   private static final Logger logger = Logger.getLogger(CLASS_NAME);

   public final static int XM_NUM_TO_START = 8;
   public final static int HEAP_9004_NUM_TO_START = 8;
   public final static int HEAP_9005_NUM_TO_START = 16;
   
   public static int getNumberToStart(int bitMode, long u_xcMemoryValue)  {

      // configured number of containers, or -1 if not set
      int numToStart = Long.valueOf((Long)GlobalContext.zget("/config/xc/numToStart", Long.valueOf(-1))).intValue();
      boolean isXM = false;
      if (numToStart < 0) {
      
         // The XM setting only changes the result above 64 GB.
         if (bitMode == 64) {
            Properties catalogProps = ServerPropsUtils.getCatalogProps();
            String transport = catalogProps.getProperty("transport");
            String enableXM = catalogProps.getProperty("enableXM");
            boolean _enableXM = enableXM == null? false : Boolean.valueOf(enableXM).booleanValue();
            isXM = transport!=null && CatalogServerProperties.XIO_TRANSPORT.equals(transport) && _enableXM;
            // KB to GB with integer division, so 16.9 GB counts as 16 and gives 2 containers.
            // Example: 33554432 KB gives 32 GB, which gives 8 containers.
            long memoryInGB = (u_xcMemoryValue / 1024 / 1024);
            
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "getNumberToStart", "Detected memory in machine: {0} GB", new Object[] {Long.valueOf(memoryInGB)});

            // 64 bit logic...
            final int DEFAULT_XC_64BIT_WXS_CONTAINERS = 8;
            
            // 6GB or less: a single container
            if (memoryInGB <= 6) {
               numToStart = 1;
            }
            else if (memoryInGB <= 16) {
               numToStart = 2;
            }
            else if (memoryInGB <= 24) {
               numToStart = 3;
            }
            else if (memoryInGB <= 28) {
               numToStart = 4;
            }
            else if (memoryInGB <= 64) {
               numToStart = DEFAULT_XC_64BIT_WXS_CONTAINERS;
            }
            else {
               // For > 64GB, use 16 containers unless XM is enabled
               numToStart = (isXM)? XM_NUM_TO_START : HEAP_9005_NUM_TO_START;
            }
            
         } 
         else {
            // 32 bit logic...
            numToStart = calculate32bitNumToStart(u_xcMemoryValue);
         }
      }
      
      LogHelper.log(logger, Level.INFO, CLASS_NAME, "getNumberToStart", "Number of containers to start: {0} using bitMode: {1}", new Object[] {numToStart, bitMode });
      return numToStart;
   }

   /**
    * Never returns less than 1.
    */
   protected static int calculate32bitNumToStart(long freeMemory) {

      String methodName = "calculate32bitNumToStart";
      // calculate number of wxs servers
      int totalMemForWxsServers = 1;

      // Example: 9000000 leaves 4805696; 4805696 / 2385577 truncates to 2.
      long memLeftOverAfterCatalog = freeMemory - 4194304;
      if (memLeftOverAfterCatalog > 0) {
         if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
               "Memory to use for containers is {0}", new Object[] { memLeftOverAfterCatalog });
         }
         // memory required per wxs server
         totalMemForWxsServers = (int) (memLeftOverAfterCatalog / 2385577);
         if (totalMemForWxsServers < 1) {
            totalMemForWxsServers = 1;
         }
      } else {
         if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
               "Memory to use for containers is {0} is less than 1", new Object[] { memLeftOverAfterCatalog });
         }
      }

      return totalMemForWxsServers;
   }
   
   /**
    * Defaults to 32 when com.ibm.vm.bitmode is absent. A non-numeric value throws
    * NumberFormatException.
    */
   public static int getBitMode() {
      // set default to 32 bit
      int bitMode = 32;
      Properties prop = System.getProperties();
      if (prop.get("com.ibm.vm.bitmode") != null) {
         bitMode = Integer.parseInt((String)prop.get("com.ibm.vm.bitmode"));
      }
      
      return bitMode;
   }
   
   /**
    * Returns {heap size in KB, native memory per container in MB}. When memory is left over,
    * numToStart must be positive or the division below throws ArithmeticException.
    */
   public static int[] calculateContainerHeapSize(int bitMode, long freeMemory, int numToStart) {

      String methodName = "calculateContainerHeapSize";
      long applianceReservedMemory = AppUtils.getApplianceReservedMemory(freeMemory);
      
      // Changes for setting container heap memory for XIO
      // First validate whether user specified XM or not.
      Properties catalogProps = ServerPropsUtils.getCatalogProps();
      String transport = catalogProps.getProperty("transport");
      boolean isXio = (transport != null && CatalogServerProperties.XIO_TRANSPORT.equals(transport));

      String enableXM = catalogProps.getProperty("enableXM");
      boolean _enableXM = enableXM == null ? false : Boolean.valueOf(enableXM).booleanValue();
      
      // For XM, start from a 1GB heap size
      if (isXio && _enableXM) {
         
         // Under XM the result ignores freeMemory and numToStart, which are used only in the log.
         // Example: machine type 9xxx gives 1048576 + 384 * 1024 = 1441792 KB. 10% native is
         // 144179, leaving a heap of 1297613.
         int maxHeapKB = 1048576;
         int nativeMemoryPerContainerInMB = 128;
                     
         // Now determine if we should over allocate based on which type of appliance this is...
         try {
            if (AppUtils.isBedrock() && ApplianceUtils.getMachineType().startsWith("9")) {
               // machine type 9xxx: add 512MB less the native memory
               maxHeapKB += (512 - nativeMemoryPerContainerInMB) * 1024;
            } else if (AppUtils.isBedrock() && ApplianceUtils.getMachineType().startsWith("7")) {
               // machine type 7xxx: add 1024MB less the native memory
               maxHeapKB += (1024 - nativeMemoryPerContainerInMB) * 1024;
            }
         }
         catch (BedrockException be) {
            // If the machine type cannot be read, the 1 GB base is kept.
            logger.logp(Level.WARNING, CLASS_NAME, "calculateContainerHeapSize", "Unable to determine machine type. Container heap memory size may be under-allocated.", be);
         }
         
         // Break this up into native and heap size.
         int nativeMemoryPerContainer = (int) (maxHeapKB * 0.1);
         int heapSize = maxHeapKB - nativeMemoryPerContainer;
                  
         if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(
               logger,
               Level.INFO,
               CLASS_NAME,
               methodName,
               "Memory to use for containers is {0} kilobytes.  Per Container memory allocated is {1} of which {2} is native and {3} is heap",
               new Object[] {
               freeMemory - applianceReservedMemory,
               maxHeapKB,
               nativeMemoryPerContainer,
               heapSize });
         }
         // The native value returned is the fixed 128 MB, not the 10% share computed above.
         return new int[] { heapSize, nativeMemoryPerContainerInMB };
         
      }
      
      
      int nativeMemoryPerContainerInMB = 0;     
      
      // MB to KB, times the container count. Example: 8 containers reserve 512 * 1024 * 8 =
      // 4194304 KB.
      if (isXio) {
         
         // XIO requires significant native memory for containers.
         nativeMemoryPerContainerInMB = 512;
         
         // For XIO, remove this amount from the free memory since this is not available for the containers.
         applianceReservedMemory += (nativeMemoryPerContainerInMB * 1024 * numToStart);
      }
      
      int maxHeapPerContainerInKB = 2097152;

      int minHeapInKB = 262144;
            
      int maxHeap = maxHeapPerContainerInKB;
      // Default heap leaves about 256MB of the 2GB maximum for native memory
      int heapSize = maxHeap - 262145;

      // Now use the amount we have left on the box to see if it is less than 'minHeap'
      long memLeftOverAfterCatalog = freeMemory - applianceReservedMemory;
      // The 256 MB floor applies before the 10% native split, so the heap is at least 235930 KB.
      // Example: 8388608 KB over 4 containers gives 2097152. Less 209715 native, that leaves a
      // 1887437 KB heap.
      if (memLeftOverAfterCatalog > 0) {
         heapSize = (int) (memLeftOverAfterCatalog / numToStart);
         if (heapSize < minHeapInKB) {
            heapSize = minHeapInKB;
         } 

         // Break this up into native and heap size.
         int nativeMemoryPerContainer = (int) (heapSize * 0.1);
         heapSize = heapSize - nativeMemoryPerContainer;
                  
         if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(
               logger,
               Level.INFO,
               CLASS_NAME,
               methodName,
               "Memory to use for containers is {0} kilobytes.  Per Container memory allocated is {1} of which {2} is native and {3} is heap",
               new Object[] {
               memLeftOverAfterCatalog,
               heapSize + nativeMemoryPerContainer,
               nativeMemoryPerContainer,
               heapSize });
         }
      }

      return new int[] { heapSize, nativeMemoryPerContainerInMB };
   }
}
