// Stand-in for the JVM vendor's com.ibm.jvm.Dump: writes heap and thread dumps through the JDK's
// management beans into IBM_HEAPDUMPDIR / IBM_JAVACOREDIR (else the working directory).
package com.ibm.jvm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.management.HotSpotDiagnosticMXBean;

public class Dump {

    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Writes heapdump.<time>.<pid>.<seq>.hprof. */
    public static void HeapDump() {
        File f = file("IBM_HEAPDUMPDIR", "heapdump", "hprof");
        try {
            // Writes an HPROF file through HotSpot's diagnostic bean, with only reachable objects,
            // whereas HeapDump on IBM's JVM writes its own PHD format by default.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(f.getPath(), true);
        } catch (IOException e) {
            throw new RuntimeException("heap dump to " + f + " failed", e);
        }
    }

    /** Writes javacore.<time>.<pid>.<seq>.txt with the stacks of all live threads. */
    public static void JavaDump() {
        File f = file("IBM_JAVACOREDIR", "javacore", "txt");
        try (FileWriter w = new FileWriter(f)) {
            for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                w.write(ti.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException("java dump to " + f + " failed", e);
        }
    }

    private static File file(String dirVar, String prefix, String ext) {
        String dir = System.getenv(dirVar);
        String name = prefix + "." + new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date()) + "."
                + ProcessHandle.current().pid() + "." + SEQ.incrementAndGet() + "." + ext;
        return new File(dir == null ? System.getProperty("user.dir") : dir, name);
    }
}
