/*
 * Renders a throwable as its toString followed by one tab-indented stack frame per line. Frames
 * are dropped when their file name contains "groovy" or "gt", or when their class name is in a
 * list read from the global context.
 */
package com.ibm.websphere.rainmaker.logging;

import java.util.List;

import zero.core.context.GlobalContext;

public class CleanStackTrace {
    
    public static String cleanStackTrace(Throwable t){
        StringBuilder sb = new StringBuilder();
        sb.append(t.toString());
        sb.append("\n\t");
        StackTraceElement[] all = t.getStackTrace();
        // The global context must hold a list at this path, because every frame's class name is
        // checked against it.
        List<String> filters = (List<String>)GlobalContext.zget("/config/rainmaker/stackTraceFilter");
        
        for (StackTraceElement ste : all) {
            String filename = ste.getFileName();
            // Frames with no file name skip this substring check and can only be dropped by the
            // class list.
            if ((filename != null) && (filename.contains("groovy") || filename.contains("gt"))){
                continue;
            }
            if (filters.contains(ste.getClassName())) continue;
            sb.append("\n\t");
            sb.append(ste.toString());
        }
        
        return sb.toString();
    }
}
