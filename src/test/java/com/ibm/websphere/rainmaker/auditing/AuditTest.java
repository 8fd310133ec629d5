/*
 * Sends audit records through the project's logging configuration into a temporary logs folder and
 * a loopback UDP syslog receiver. The tests then check the written line, reading it back, signing
 * the log file, and the usage and utilization reports built from monitor samples. The @BeforeAll
 * setup must run first: it starts the host, points the syslog port and the logs folder at values
 * owned by the test, reloads logging.properties and drops any cached audit file handler. @AfterAll
 * puts the settings back. The keytool and verify helpers run the JDK keytool as a child process
 * and capture what AuditVerifier prints.
 */
package com.ibm.websphere.rainmaker.auditing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.websphere.rainmaker.logging.ReportDataHelper;
import com.ibm.websphere.users.Groups;
import com.ibm.websphere.users.Users;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;
import zero.groovy.bindings.ReportDataHelperBindings;

/** Audit records through the shipped logging configuration, their signature, and the reports on them. */
class AuditTest {
    /**
     * GlobalContext path of the remote syslog settings map; only its port entry is replaced for
     * these tests.
     */
    private static final String SYSLOG = "/config/logging/remote/syslog";

    /**
     * JUnit makes this static folder once for the class, and the audit log, the keystore and the
     * exported certificate all live in it.
     */
    @TempDir
    static Path dir;
    /**
     * Receives the UDP syslog packets that the audit logging sends once the port is rewritten in
     * the setup.
     */
    private static DatagramSocket syslog;
    private static Object savedLogsDir, savedSyslog;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void auditIntoTheLogFolder() throws Exception {
        // The host must be running before GlobalContext is read or written.
        HostTestSupport.start();
        // Port 0 lets the system pick a free port, which is then written into the syslog settings.
        syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive that gets nothing within 5 seconds throws SocketTimeoutException, so the test
        // fails instead of hanging.
        syslog.setSoTimeout(5000);
        savedLogsDir = GlobalContext.zget("/config/rainmaker/logsDir");
        savedSyslog = GlobalContext.zget(SYSLOG);
        // The map is copied so the saved one stays unchanged for restore(); only the port differs
        // from the shipped settings.
        Map<String, String> config = new HashMap<String, String>((Map<String, String>) savedSyslog);
        config.put("port", String.valueOf(syslog.getLocalPort()));
        GlobalContext.zput(SYSLOG, config);
        // Set before the configuration is loaded, so the audit handler made afterwards writes
        // under this folder.
        GlobalContext.zput("/config/rainmaker/logsDir", dir.resolve("logs").toString());
        try (InputStream in = new FileInputStream("config/logging.properties")) {
            LogManager.getLogManager().readConfiguration(in);
        }
        // an audit handler made before this configuration was loaded would keep its folder and format
        Field handler = AuditFileHandler.class.getDeclaredField("handler");
        handler.setAccessible(true);
        if (handler.get(null) != null) {
            ((Handler) handler.get(null)).close();
            handler.set(null, null);
        }
        AuditLoggerHelper.alogger = AuditLogger.getAuditLogger("");
    }

    @AfterAll
    static void restore() throws Exception {
        syslog.close();
        // With no argument, LogManager rereads the default logging configuration, which undoes the
        // file loaded in the setup.
        LogManager.getLogManager().readConfiguration();
        GlobalContext.zput("/config/rainmaker/logsDir", savedLogsDir);
        GlobalContext.zput(SYSLOG, savedSyslog);
    }

    @Test
    void userActionIsAuditedAndTheSignedFileIsVerifiedUntilChanged() throws Exception {
        // The Everyone group and the default admin are made only when no user with id 1 exists
        // yet.
        if (Users.getUser(1) == null) {
            Groups.createEveryoneGroup();
            Users.createAdmin();
        }
        String admin = "Basic " + Base64.getEncoder().encodeToString("admin:passw0rd".getBytes(StandardCharsets.UTF_8));
        // Creating the user through the REST endpoint gives the audit record the request's IP and
        // an owner of admin.
        HostTestSupport.Reply created = HostTestSupport.http("POST", "/resources/users",
                "{\"username\": \"auditee\", \"name\": \"\", \"email\": \"\", \"password\": \"Secret123\"}",
                "Authorization", admin, "Content-Type", "application/json");
        assertEquals(201, created.status, created.body);
        // The handler's folder must be dir/logs/audit, which shows it took the logs folder set in
        // the setup.
        Path audit = Path.of(AuditFileHandler.getHandler().getHomedir(), "audit.log");
        assertEquals(dir.resolve("logs/audit/audit.log"), audit);
        // orElse("") turns a missing record into a failed match below, which prints the empty
        // line, instead of an exception.
        String line = Files.readAllLines(audit).stream().filter(l -> l.contains("User auditee [id: ") && l.contains("] is added.")).findFirst().orElse("");
        // The fields are checked in order, with TimeStamp in the form "Mon dd yyyy HH:mm:ss zone".
        // Extra "name = value" fields may follow the message, and the password sent must not
        // appear anywhere in the line.
        assertTrue(line.matches("TimeStamp = \\w{3} \\d\\d \\d{4} \\d\\d:\\d\\d:\\d\\d \\S+ \\| TimeStampLong = \\d+ \\| RequestIP = 127.0.0.1"
                + " \\| OwnerID = admin \\| Object = User \\| Action = Create \\| Event = create"
                + " \\| Message = User auditee \\[id: \\d+\\] is added\\.( \\| \\w+ = [^|]+)*") && !line.contains("Secret123"), line);
        HashMap<String, String> filter = new HashMap<String, String>();
        filter.put("action", "Create");
        filter.put("username", "auditee");
        List<AuditUnit> read = AuditDataHelper.getAuditData(filter);
        assertEquals(1, read.size());
        assertEquals("admin", read.get(0).getOwnerID());

        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        String packet;
        // Other audit records can reach the socket first, so packets are read until one carries
        // this user's message.
        do {
            syslog.receive(p);
            packet = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
        } while (!packet.contains("User auditee [id: ") || !packet.contains("] is added."));
        // Under the syslog rule PRI = facility × 8 + severity, 12 is facility 1 with severity 4.
        // The fields follow in the order IP, owner, event, action, object.
        assertTrue(packet.startsWith("<12>") && packet.contains(" XC10AUDIT: |")
                && packet.contains("| 127.0.0.1 | admin | create | Create | User | "), packet);

        Path keystore = dir.resolve("audit.jks");
        Path cert = dir.resolve("audit.pem");
        // A fresh 2048-bit RSA key pair valid for 2 days. The -rfc export below writes its
        // certificate as PEM text, so the log can also be verified without the keystore.
        keytool("-genkeypair", "-alias", "auditkey", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=audit",
                "-validity", "2", "-storetype", "JKS", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-keypass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "auditkey", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-file", cert.toString());
        // Writes the signature beside the log as audit.log.sig, which verify then reads through
        // -file.
        AuditDataHelper.signAuditLog(keystore.toString(), "changeit", "auditkey", audit.toString());
        String sig = audit + ".sig";
        // The log is verified once with the key from the keystore and once with only the exported
        // certificate.
        assertEquals("The file " + audit + " is authenticated.",
                verify("-keystore", keystore.toString(), "-password", "changeit", "-alias", "auditkey", "-file", sig));
        assertEquals("The file " + audit + " is authenticated.", verify("-cert", cert.toString(), "-file", sig));

        // Appending one more record changes the log, so the earlier signature no longer matches
        // it.
        AuditDataHelper.audit("Delete", "User", "User bob is deleted.");
        assertEquals("The file " + audit + " is not authenticated.", verify("-cert", cert.toString(), "-file", sig));
        // with a wrong password, or a file that is not there, nothing is signed
        assertFalse(AuditDataHelper.signAuditLog(keystore.toString(), "wrong", "auditkey", audit.toString()));
        // The failed signing left the old signature in place, so the changed log still does not
        // verify.
        assertEquals("The file " + audit + " is not authenticated.", verify("-cert", cert.toString(), "-file", sig));
        assertFalse(AuditDataHelper.signAuditLog(keystore.toString(), "changeit", "auditkey", dir.resolve("missing.log").toString()));
        // A log that does not exist gets no signature file at all.
        assertFalse(Files.exists(dir.resolve("missing.log.sig")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportsAreBuiltFromTheAuditRecordsThroughTheBindingAndScript() throws Exception {
        // Five monitor samples for vm 7 of owner carol. The VM CPU averages are 20 and 40, and the
        // memory average is 60. The host CPU averages are 10 and 30, with maxima 40 and 80.
        sample("VirtualMachineCPUUtilization", "20", "50");
        sample("VirtualMachineCPUUtilization", "40", "60");
        sample("VirtualMachineMemoryUtilization", "60", "70");
        sample("PhysicalMachineCPUUtilization", "10", "40");
        sample("PhysicalMachineCPUUtilization", "30", "80");
        ReportDataHelperBindings reports = new ReportDataHelperBindings();

        // An empty filter takes every audit record; the report has one row per owner, then a total
        // row.
        List<Map<String, Object>> usage = (List<Map<String, Object>>) reports.generateUsageData(new HashMap<String, String>());
        assertEquals(2, usage.size(), usage.toString());
        Map<String, Object> owner = usage.get(0);
        assertEquals("carol", owner.get("username"));
        // two CPU samples in one 15 minute interval: half an hour of VM time, a quarter for the instance
        assertEquals("30.00", owner.get("avecpu"));
        assertEquals("60.00", owner.get("avemem"));
        assertEquals("0.50", owner.get("vmhours"));
        assertEquals("0.25", owner.get("instancehours"));
        assertEquals("2.00", owner.get("aveips"));
        assertEquals("total", usage.get(1).get("username"));

        // The end lies a minute ahead so that samples audited just now fall inside the period.
        long end = System.currentTimeMillis() + 60000;
        List<Map<String, Object>> util = (List<Map<String, Object>>) reports.generateUtilizationData(
                "PhysicalMachineCPUUtilization", end, "day", 1);
        // Over one day the host samples form one row for id 7, reported in hours: average (10 +
        // 30) / 2 = 20 and maximum max(40, 80) = 80.
        assertEquals(1, util.size(), util.toString());
        assertEquals("7", util.get(0).get("id"));
        assertEquals("hours", util.get(0).get("period"));
        assertEquals("20", util.get(0).get("average"));
        assertEquals("80", util.get(0).get("maximum"));
        // over two weeks the samples fall in this week's bucket, found again when the gaps are padded
        util = (List<Map<String, Object>>) reports.generateUtilizationData("PhysicalMachineCPUUtilization", end, "week", 2);
        assertEquals("weeks", util.get(0).get("period"));
        assertTrue(util.get(0).get("avearray").toString().contains("value=20.0"), util.toString());
        assertTrue(util.get(0).get("maxarray").toString().contains("value=80.0"), util.toString());
    }

    @Test
    void cpuSamplesOneIntervalApartEachAddInstanceHours() {
        ArrayList<AuditUnit> samples = new ArrayList<AuditUnit>();
        // three samples 15 minutes (the default interval) apart: three quarters of an hour
        for (long t = 0; t <= 1800000; t += 900000) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("ownerid", "11");
            values.put("instanceid", "i1");
            values.put("avg", "20");
            samples.add(new AuditUnit(new Date(t), "127.0.0.1", "admin", "Monitor", "Monitor", "VirtualMachineCPUUtilization", values, ""));
        }
        // The report helper is called directly on this list, without going through the audit
        // store.
        assertEquals("0.75", ReportDataHelper.generateUsageData(samples).get(0).get("instancehours"));
    }

    /**
     * Audits one monitor sample with a fixed id, owner and instance, so every sample counts for
     * the same machine and owner.
     */
    private static void sample(String object, String avg, String max) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("id", "7");
        values.put("name", "vm7");
        values.put("ownerid", "11");
        values.put("ownername", "carol");
        values.put("instanceid", "i1");
        values.put("avg", avg);
        values.put("max", max);
        AuditDataHelper.audit("Monitor", object, "", values);
    }

    /**
     * Runs the keytool under java.home with the given arguments.
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Error output is merged into the normal output, so a failure message shows both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waiting, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if keytool does not finish within 60 seconds or exits with a status other than 0.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, out);
    }

    /**
     * AuditVerifier.main prints its verdict, so System.out is swapped for a buffer while it runs.
     * It is put back in finally even if main throws, and the printed text is returned trimmed.
     */
    private static String verify(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            AuditVerifier.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString().trim();
    }
}
