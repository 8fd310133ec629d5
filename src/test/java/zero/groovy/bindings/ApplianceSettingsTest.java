package zero.groovy.bindings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appliance.soma.ManagementEndpoint;

import com.ibm.bedrock.config.ReturnCode;
import com.ibm.bedrock.firmwaremanager.FirmwareManagerUtils;
import com.ibm.bedrock.firmwaremanager.UpgradeCode;
import com.ibm.websphere.rainmaker.appliance.AggregateInterfaces;
import com.ibm.websphere.rainmaker.appliance.EthernetInterfaces;
import com.ibm.ws.xc10.snmp.rest.InvokeREST;
import com.ibm.ws.xsa.iphosts.IPHostsOperations;
import com.ibm.ws.xsa.iphosts.datamodel.IPHostsBean;
import com.ibm.ws.xsa.iphosts.exception.AddingDuplicateIPHostMappingException;
import com.ibm.ws.xsa.snmp.exception.AddingDuplicateSNMPCommunityException;
import com.ibm.ws.xsa.snmp.traps.datamodel.TrapSubscription;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/**
 * The appliance settings jobs of the web console, each through its bindings (or the Java class the
 * console calls) down to the device stand-in, on a state file, hosts file and SNMP configuration
 * made here.
 */
class ApplianceSettingsTest {

    private static Path dir;
    private static Path state;

    @BeforeAll
    static void setUp() throws Exception {
        HostTestSupport.start();
        dir = Files.createTempDirectory("appliance");
        state = dir.resolve("device.state");
        Files.writeString(state, String.join("\n", "appliance = true", "memory.total = 16000", "memory.free = 9000",
                "cpu.60 = 20", "uptime = 3600", "ping.127.0.0.1 = true", "dns.servers = 10.0.0.2", "dns.domains = example.test",
                "ntp.servers = 10.0.0.3", "timezone = posix/UTC", "timezone.list = posix/UTC,posix/Asia/Tokyo", "locale = en",
                "user.xcadmin.password = passw0rd", "user.admin.password = secret", "firmware.rollback = 0",
                "eth.0.name = eth0", "eth.0.enabled = true", "eth.0.IPAddress = 10.0.0.5/24", "eth.0.MTU = 1500",
                "eth.0.UseDHCP = false", "eth.0.DefaultGateway = 10.0.0.1",
                "eth.1.name = eth1", "eth.1.enabled = false", "eth.1.IPAddress = 10.0.1.5/24", "eth.1.MTU = 1500",
                "eth.2.name = eth2", "eth.2.enabled = false", ""));
        System.setProperty("bedrock.state.file", state.toString());
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost\n");
        GlobalContext.zput("/config/xsa/hostsFile", dir.resolve("hosts").toString());
        GlobalContext.zput("/config/xsa/snmp/statusDescriptors", dir.resolve("snmp.xml").toString());
    }

    @AfterAll
    static void tearDown() throws IOException {
        System.clearProperty("bedrock.state.file");
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** The device's value of key in the state file (the last line of it). */
    private static String device(String key) throws IOException {
        String value = null;
        for (String line : Files.readAllLines(state)) {
            if (line.startsWith(key + " = ")) {
                value = line.substring(key.length() + 3);
            }
        }
        return value;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @Test
    void ethernetAndAggregateInterfaces() throws Exception {
        assertEquals(List.of("eth0", "eth1", "eth2"), EthernetInterfaces.getEthernetInterfaces());
        assertEquals("10.0.0.5", EthernetInterfaces.getEthernetInterface("eth0").get("address"));
        assertTrue(new EthernetInterfaces().updateEthernetInterface(map("name", "eth0", "ipaddress", "10.0.0.9", "netmask", "255.255.0.0")));
        assertEquals("10.0.0.9/16", device("eth.0.IPAddress"));
        assertFalse(new EthernetInterfaces().updateEthernetInterface(map("name", "eth0", "ipaddress", "10.0.0.300")));
        assertEquals("10.0.0.9/16", device("eth.0.IPAddress"));

        Map<String, Object> agg = map("name", "agg0", "address", "10.2.0.5/24", "member", new java.util.ArrayList<Object>(List.of("eth1")),
                "aggregation_policy", "active-backup");
        assertEquals(ReturnCode.kwOK, AggregateInterfaces.createAggregateInterface(agg));
        assertEquals(List.of("agg0"), AggregateInterfaces.getAggregateInterfaces());
        // neither a member (eth1) nor an enabled interface (eth0) can join
        assertEquals(List.of("eth2"), new AggregateInterfacesBindings().getCandidateMemberInterfaces("agg0"));
        assertEquals(ReturnCode.kwOK, AggregateInterfaces.updateAggregateInterface((Object) map("name", "agg0", "mtu", "9000", "madminstate", "disabled")));
        assertEquals("9000", ((Map<?, ?>) AggregateInterfaces.getAggregateInterface("agg0")).get("mtu"));
        assertEquals("0", device("admin.default.aggregate-interface.agg0"));
        // update reads the console's keys and writes the device's, which the read side reads back
        assertEquals(ReturnCode.kwOK, AggregateInterfaces.updateAggregateInterface((Object) map("name", "agg0", "primary_member", "eth2",
                "lacp_selection_logic", "bandwidth", "transmit_hash_policy", "layer3+4")));
        Map<?, ?> updated = (Map<?, ?>) AggregateInterfaces.getAggregateInterface("agg0");
        assertEquals(List.of("eth2", "bandwidth", "layer3+4"),
                List.of(updated.get("primary_member"), updated.get("lacp_selection_logic"), updated.get("transmit_hash_policy")));
        Map<String, Object> bad = map("name", "agg1", "address", "10.2.0.300/24", "member", new java.util.ArrayList<Object>(List.of("eth1")),
                "aggregation_policy", "active-backup");
        assertEquals(ReturnCode.kwValidationFailed, AggregateInterfaces.createAggregateInterface(bad));
        assertEquals(ReturnCode.kwOK, AggregateInterfaces.deleteAggregateInterface("agg0"));
        assertEquals(List.of(), AggregateInterfaces.getAggregateInterfaces());
    }

    @Test
    void aggregateWithTheCallersGateway() throws Exception {
        Map<String, Object> agg = map("name", "agg2", "address", "10.3.0.5/24", "member", new java.util.ArrayList<Object>(List.of("eth1")),
                "aggregation_policy", "active-backup", "ipv4_default_gateway", "10.3.0.1");
        assertEquals(ReturnCode.kwOK, AggregateInterfaces.createAggregateInterface(agg));
        try {
            assertEquals("10.3.0.1", ((Map<?, ?>) AggregateInterfaces.getAggregateInterface("agg2")).get("ipv4_default_gateway"));
        } finally {
            AggregateInterfaces.deleteAggregateInterface("agg2");
        }
    }

    @Test
    void dnsNtpTimeZoneAndLocale() throws Exception {
        DNSServersBindings dns = new DNSServersBindings();
        assertEquals(List.of("10.0.0.2"), ((Map<?, ?>) dns.getDnsServers()).get("name_servers"));
        assertEquals(true, dns.updateDnsServers(map("name_servers", List.of("10.0.0.7", "10.0.0.8"))));
        assertEquals(List.of("10.0.0.7", "10.0.0.8"), ((Map<?, ?>) dns.getDnsServers()).get("name_servers"));
        NTPServersBindings ntp = new NTPServersBindings();
        assertEquals(true, ntp.updateNtpServers(List.of("10.0.0.4")));
        assertEquals(List.of("10.0.0.4"), ntp.getNtpServers());

        TimeZonesBindings zones = new TimeZonesBindings();
        TimeZone jvm = TimeZone.getDefault();
        try {
            assertEquals(List.of("posix/UTC", "posix/Asia/Tokyo"), zones.getTimeZones());
            assertEquals(true, zones.updateTimeZone("posix/Asia/Tokyo"));
            assertEquals("posix/Asia/Tokyo", zones.getTimeZone());
            assertEquals("JST", TimeZone.getDefault().getID());
            assertEquals(false, zones.updateTimeZone("Mars/Olympus"));
        } finally {
            TimeZone.setDefault(jvm);
        }

        LocalesBindings locales = new LocalesBindings();
        assertTrue(((List<?>) locales.getLocales()).contains("pt_BR"));
        assertEquals(true, locales.updateLocale("pt_BR"));
        assertEquals("pt_BR", locales.getLocale());
        assertEquals(false, locales.updateLocale("xx"));
    }

    @Test
    void ipHostMappings() throws Exception {
        IPHostsOperations hosts = IPHostsOperations.getInstance();
        hosts.addIPHostMapping("10.0.0.20", "grid1 grid1.example.test");
        List<?> list = (List<?>) new IPHostsBindings().getIPHostMappings();
        assertEquals("grid1 grid1.example.test", ((IPHostsBean) list.get(1)).getHosts());
        assertThrows(AddingDuplicateIPHostMappingException.class, () -> hosts.addIPHostMapping("10.0.0.20", "other"));
        assertTrue(hosts.deleteIPHostMapping("10.0.0.20"));
        // an indented line is read by its address too
        Files.writeString(dir.resolve("hosts"), "  10.0.0.30 grid3\n", java.nio.file.StandardOpenOption.APPEND);
        assertThrows(AddingDuplicateIPHostMappingException.class, () -> hosts.addIPHostMapping("10.0.0.30", "other"));
        assertTrue(hosts.deleteIPHostMapping("10.0.0.30"));
        assertEquals("127.0.0.1 localhost\n", Files.readString(dir.resolve("hosts")));
    }

    @Test
    void snmpCommunitiesTrapsAndAgent() throws Exception {
        CommunitiesBindings communities = new CommunitiesBindings();
        communities.createCommunity("monitor", "rocommunity", "v2c", "");
        assertThrows(AddingDuplicateSNMPCommunityException.class, () -> communities.createCommunity("Monitor", "rwcommunity", "v2c", ""));
        assertTrue(Files.readString(dir.resolve("snmp.xml")).contains("<group>rocommunity_v2c</group>"));
        SNMPUtilsBindings snmp = new SNMPUtilsBindings();
        Map<?, ?> settings = (Map<?, ?>) snmp.convertSNMPSettings(snmp.getSNMPSettings());
        assertEquals(List.of(map("name", "monitor", "network", "ALL HOSTS ALLOWED", "permissions", "rocommunity", "version", "v2c")),
                settings.get("communities"));
        // the network as read back is taken again
        communities.createCommunity("public", "rocommunity", "v2c", "ALL HOSTS ALLOWED");
        assertEquals(true, communities.deleteCommunity("public"));
        assertEquals(true, communities.deleteCommunity("monitor"));
        assertEquals(List.of(), communities.getCommunities(null));

        TrapsBindings traps = new TrapsBindings();
        traps.createTrapSubscriber(map("host", "127.0.0.1", "port", 162, "community", "monitor"));
        assertEquals(1, ((List<?>) traps.getTrapSubscribers()).size());
        assertEquals(true, traps.deleteTrapSubscriber("127.0.0.1"));
        assertEquals(List.of(), traps.getTrapSubscribers());
        String oid = ".1.3.6.1.6.3.1.1.5.3";
        traps.updateTrapSubscriptions(map("severity", "SEVERE", "subscriptions", List.of(map("oid", oid, "enabled", false))));
        assertEquals("SEVERE", traps.getTrapSeverity());
        assertFalse(((List<?>) traps.getTrapSubscriptions()).stream().filter(s -> oid.equals(((TrapSubscription) s).getOid()))
                .map(s -> ((TrapSubscription) s).isEnabled()).findFirst().get());
        assertEquals(false, traps.isValidSeverity("LOUD"));

        assertEquals(true, snmp.startDP_SNMPagent());
        assertEquals("true", device("snmp.running"));
        InvokeREST.processPut(map("run", false));
        assertFalse(InvokeREST.isEnabled());
        assertEquals("false", device("snmp.running"));
        InvokeREST.enableSNMP();
        assertTrue(InvokeREST.isEnabled());
    }

    @Test
    void firmwareUpgradeAndRollback() throws Exception {
        Path root = Files.createDirectories(dir.resolve("disk"));
        Path build = Files.createDirectories(dir.resolve("build/rainmaker-scripts"));
        Files.writeString(build.resolve("new.txt"), "new firmware data");
        assertEquals(0, new ProcessBuilder("tar", "czf", "rainmaker-firmware-data.tgz", "rainmaker-scripts").directory(build.getParent().toFile()).start().waitFor());
        assertEquals(0, new ProcessBuilder("tar", "cf", "upload.firmware", "rainmaker-firmware-data.tgz").directory(build.getParent().toFile()).start().waitFor());
        Object diskRoot = GlobalContext.zget("/config/rainmaker/disk/root");
        Object backup = GlobalContext.zget("/config/rainmaker/firmwareBackupDir");
        GlobalContext.zput("/config/rainmaker/disk/root", root.toString());
        GlobalContext.zput("/config/rainmaker/firmwareBackupDir", dir.resolve("backup").toString());
        try {
            FirmwareBindings firmware = new FirmwareBindings();
            assertEquals(true, firmware.upgradeFirmware(dir.resolve("build/upload.firmware").toString()));
            assertEquals("new firmware data", Files.readString(root.resolve("rainmaker-scripts/new.txt")));
            assertEquals(true, firmware.rollbackFirmware());
            assertEquals("true", device("firmware.rolledback"));
            assertEquals("reboot", device("power.request"));
            // the device's code is looked up by value: 71 is the first constant whose ordinal differs
            Files.writeString(state, Files.readString(state).replace("firmware.rollback = 0", "firmware.rollback = 71"));
            assertEquals(UpgradeCode.FWUG_FAILED_PREINSTALL_ERROR_1, FirmwareManagerUtils.rollbackFirmware(false));
        } finally {
            GlobalContext.zput("/config/rainmaker/disk/root", diskRoot);
            GlobalContext.zput("/config/rainmaker/firmwareBackupDir", backup);
        }
    }

    @Test
    void firmwareWithoutItsDataKeepsTheOldData() throws Exception {
        Path scripts = Files.createDirectories(dir.resolve("olddisk/rainmaker-scripts"));
        Files.writeString(scripts.resolve("old.txt"), "old firmware data");
        Path build = Files.createDirectories(dir.resolve("nodata"));
        Files.writeString(build.resolve("readme.txt"), "no data tarball");
        assertEquals(0, new ProcessBuilder("tar", "cf", "upload.firmware", "readme.txt").directory(build.toFile()).start().waitFor());
        Object diskRoot = GlobalContext.zget("/config/rainmaker/disk/root");
        Object backup = GlobalContext.zget("/config/rainmaker/firmwareBackupDir");
        GlobalContext.zput("/config/rainmaker/disk/root", scripts.getParent().toString());
        GlobalContext.zput("/config/rainmaker/firmwareBackupDir", dir.resolve("oldbackup").toString());
        try {
            assertEquals(false, new FirmwareBindings().upgradeFirmware(build.resolve("upload.firmware").toString()));
            assertEquals("old firmware data", Files.readString(scripts.resolve("old.txt")));
        } finally {
            GlobalContext.zput("/config/rainmaker/disk/root", diskRoot);
            GlobalContext.zput("/config/rainmaker/firmwareBackupDir", backup);
        }
    }

    @Test
    void powerThroughGracefulShutdownTask() throws Exception {
        assertEquals(true, new PowerBindings().updatePower("shutdown"));
        for (int i = 0; i < 100 && !"shutdown".equals(device("power.request")); i++) {
            Thread.sleep(100);
        }
        assertEquals("shutdown", device("power.request"));
        assertThrows(IllegalArgumentException.class, () -> new GracefulShutdownTaskBindings().createShutdown("hibernate"));
    }

    @Test
    void appliancePassword() throws Exception {
        PasswordBindings password = new PasswordBindings();
        assertEquals(true, password.applianceLogin("admin", "secret"));
        assertEquals(false, password.applianceLogin("admin", "wrong"));
        assertEquals(true, password.applianceChangePassword("admin", "changed"));
        assertEquals(false, password.applianceLogin("admin", "secret"));
        assertEquals(true, password.applianceResetPassword("admin"));
        assertEquals(true, password.applianceLogin("admin", "passw0rd"));
    }

    @Test
    void systemMetricsPingAndLocatorLed() throws Exception {
        Map<?, ?> metrics = (Map<?, ?>) new SystemMetricsBindings().getSystemMetrics(null);
        assertEquals(Map.of("total", 16000, "free", 9000), metrics.get("memory"));
        assertEquals(3600L, new SystemMetricsBindings().getSystemMetrics("uptime"));
        assertEquals(true, new OutboundConnectionsBindings().ping("127.0.0.1"));
        assertEquals(false, new OutboundConnectionsBindings().ping("10.255.0.1"));
        assertEquals(true, new LocatorDeviceBindings().updateLocatorDevice("on"));
        assertEquals("on", device("led.locate"));
    }

    @Test
    void soapRequestsReachTheManagementEndpoint() throws Exception {
        SOAPUtilsBindings soap = new SOAPUtilsBindings();
        soap.saveApplianceConfiguration();
        assertTrue(ManagementEndpoint.actions().contains("SaveConfig"));
        Map<?, ?> reply = (Map<?, ?>) soap.executeApplianceRequest(map("name", "soma:get-status", "content", map("class", "DateTimeStatus")));
        assertEquals("unsupported request get-status", reply.get("result"));
        Exception e = assertThrows(IOException.class, () -> soap.executeApplianceRequestWithUser(map("name", "soma:do-action"), "xcadmin", "wrong"));
        assertTrue(e.getMessage().contains("Authentication error"));
        assertInstanceOf(String.class, reply.get("timestamp"));
    }
}
