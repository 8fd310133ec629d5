/*
 * Stand-in for the appliance's native library libbedrockjni (the JNI side of com.ibm.bedrock).
 * Only the natives that the back end's jobs call are here. Each call reads the device state
 * from a plain text file of "key = value" lines ('#' starts a comment), named by the system
 * property bedrock.state.file or else the environment variable BEDROCK_STATE_FILE. The file
 * is read on every call, so editing it changes what the next call sees. A missing setting,
 * file or required key throws com.ibm.bedrock.BedrockException.
 *
 * Keys (N and M count from 0; a list ends at the first index with no keys):
 *   appliance = true|false                 hw.virtual = true|false (and hw.manufacturer,
 *   hw.product, hw.version, hw.serial, hw.uuid, hw.virt)        machine.type = 9005
 *   memory.total, memory.free (MB)         uptime (s)           intrusion = -1|0|1
 *   battery.expiration (ms)                flash.total, flash.free
 *   cpu.<seconds> = <percent>              network.ready = true|false|timeout
 *   dns.servers, dns.domains = comma lists dns.resolve.<host> = <name>   ping.<host> = true
 *   fan|power|temperature|voltage.N.{name,reading,ok,upper_nr,upper_c,upper_nc,lower_nr,
 *       lower_c,lower_nc}
 *   disk.N.{state,position,device,logical_drive_name,raw_size,coerced_size,progress,...}
 *       (all DiskSnapShot constructor values, see disk_new below)
 *   volume.N.{name,size,online,rebuild}, volume.N.part.M.{label,size,free,encryption,online,
 *       readonly,managed}
 *   bbu.N.{type,voltage,...} (see bbu_new below)
 *   eth.N.{name,enabled,linked,<config key>}, eth.N.status.M.<key> = <value>; agg.N likewise
 *   object.<domain>.<type> = comma list of object names
 *
 * To add a native: write Java_<class>_<method> below with the JNI helpers (st_* reads and
 * st_put writes the state).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct { char *k, *v; } kv_t;
typedef struct { kv_t *e; int n; char path[1024]; } state_t;

static void throw_be(JNIEnv *env, const char *fmt, ...) {
    char msg[1200];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "com/ibm/bedrock/BedrockException"), msg);
}

static char *trim(char *s) {
    char *e;
    while (*s == ' ' || *s == '\t') s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\n' || e[-1] == '\r')) *--e = 0;
    return s;
}

static void st_free(state_t *st) {
    for (int i = 0; i < st->n; i++) { free(st->e[i].k); free(st->e[i].v); }
    free(st->e);
    st->e = NULL; st->n = 0;
}

/* Loads the state file; returns 0, or -1 with a BedrockException pending. */
static int st_load(JNIEnv *env, state_t *st) {
    char line[4096];
    const char *path = NULL;
    FILE *f;
    st->e = NULL; st->n = 0; st->path[0] = 0;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prop = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "bedrock.state.file"));
    if (prop != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, prop, NULL);
        snprintf(st->path, sizeof st->path, "%s", p);
        (*env)->ReleaseStringUTFChars(env, prop, p);
        path = st->path;
    } else if ((path = getenv("BEDROCK_STATE_FILE")) != NULL) {
        snprintf(st->path, sizeof st->path, "%s", path);
    }
    if (path == NULL || !*path) { throw_be(env, "device state file not set (bedrock.state.file)"); return -1; }
    if ((f = fopen(st->path, "r")) == NULL) { throw_be(env, "cannot read device state file %s", st->path); return -1; }
    while (fgets(line, sizeof line, f)) {
        char *s = trim(line), *eq;
        if (!*s || *s == '#' || (eq = strchr(s, '=')) == NULL) continue;
        *eq = 0;
        st->e = realloc(st->e, sizeof(kv_t) * (st->n + 1));
        st->e[st->n].k = strdup(trim(s));
        st->e[st->n].v = strdup(trim(eq + 1));
        st->n++;
    }
    fclose(f);
    return 0;
}

/* The value of the key built from fmt, or NULL; the last line of a repeated key wins. */
static const char *st_get(state_t *st, const char *fmt, ...) {
    char key[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(key, sizeof key, fmt, ap);
    va_end(ap);
    for (int i = st->n - 1; i >= 0; i--)
        if (!strcmp(st->e[i].k, key)) return st->e[i].v;
    return NULL;
}

static int st_has_prefix(state_t *st, const char *prefix) {
    size_t l = strlen(prefix);
    for (int i = 0; i < st->n; i++)
        if (!strncmp(st->e[i].k, prefix, l)) return 1;
    return 0;
}

/* Number of list entries <prefix>0., <prefix>1., ... */
static int st_count(state_t *st, const char *prefix) {
    char p[512];
    int n = 0;
    for (;; n++) {
        snprintf(p, sizeof p, "%s%d.", prefix, n);
        if (!st_has_prefix(st, p)) return n;
    }
}

static int truthy(const char *v) {
    return v && (!strcasecmp(v, "true") || !strcasecmp(v, "yes") || !strcmp(v, "1") || !strcasecmp(v, "on"));
}

/* Optional values of list entries: absent means 0, false or "". */
#define S(...) (st_get(st, __VA_ARGS__) ? st_get(st, __VA_ARGS__) : "")
#define I(...) ((jint)atol(S(__VA_ARGS__)))
#define J(...) ((jlong)atoll(S(__VA_ARGS__)))
#define D(...) ((jdouble)atof(S(__VA_ARGS__)))
#define Z(...) ((jboolean)truthy(st_get(st, __VA_ARGS__)))
#define B(...) ((jbyte)atoi(S(__VA_ARGS__)))

/* A required value; NULL with a BedrockException pending when absent. */
static const char *need(JNIEnv *env, state_t *st, const char *key) {
    const char *v = st_get(st, "%s", key);
    if (v == NULL) throw_be(env, "no %s in device state file %s", key, st->path);
    return v;
}

/* Sets key = value in the state file (written to a temporary file, then renamed). */
int st_put(JNIEnv *env, const char *key, const char *value) {
    state_t st;
    char tmp[1100];
    FILE *f;
    int done = 0;
    if (st_load(env, &st)) return -1;
    snprintf(tmp, sizeof tmp, "%s.tmp", st.path);
    if ((f = fopen(tmp, "w")) == NULL) { throw_be(env, "cannot write %s", tmp); st_free(&st); return -1; }
    for (int i = 0; i < st.n; i++) {
        if (!strcmp(st.e[i].k, key)) { if (done) continue; fprintf(f, "%s = %s\n", key, value); done = 1; }
        else fprintf(f, "%s = %s\n", st.e[i].k, st.e[i].v);
    }
    if (!done) fprintf(f, "%s = %s\n", key, value);
    fclose(f);
    rename(tmp, st.path);
    st_free(&st);
    return 0;
}

/* ---- JNI object helpers ---- */

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static jobject new_obj(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m;
    jobject o;
    va_list ap;
    if (c == NULL || (m = (*env)->GetMethodID(env, c, "<init>", sig)) == NULL) return NULL;
    va_start(ap, sig);
    o = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    return o;
}

static void map_put(JNIEnv *env, jobject map, jobject k, jobject v) {
    jclass c = (*env)->FindClass(env, "java/util/Map");
    jmethodID m = (*env)->GetMethodID(env, c, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, m, k, v);
}

static jobject boxed_int(JNIEnv *env, jint i) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), i);
}

/* Map of the keys directly under prefix (no further dot) to their values. */
static jobject string_map(JNIEnv *env, state_t *st, const char *prefix) {
    jobject map = new_obj(env, "java/util/HashMap", "()V");
    size_t l = strlen(prefix);
    for (int i = 0; i < st->n; i++) {
        const char *k = st->e[i].k;
        if (!strncmp(k, prefix, l) && k[l] && !strchr(k + l, '.'))
            map_put(env, map, jstr(env, k + l), jstr(env, st_get(st, "%s", k)));
    }
    return map;
}

/* String[] of a comma list (empty value or absent key: empty array). */
static jobjectArray comma_list(JNIEnv *env, const char *v) {
    char buf[4096], *save = NULL, *t;
    const char *items[256];
    int n = 0;
    snprintf(buf, sizeof buf, "%s", v ? v : "");
    for (t = strtok_r(buf, ",", &save); t && n < 256; t = strtok_r(NULL, ",", &save))
        if (*trim(t)) items[n++] = trim(t);
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, jstr(env, items[i]));
    return a;
}

#define LOAD(failret) state_t sst, *st = &sst; if (st_load(env, st)) return failret
#define DONE(val) do { __typeof__(val) done_ = (val); st_free(st); return done_; } while (0)
#define NATIVE(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ibm_bedrock_##cls##__1##name

/* The comma-separated list under key, as a String[] (empty when the key is absent). */
static jobjectArray state_list(JNIEnv *env, const char *key) {
    LOAD(NULL);
    jobjectArray r = comma_list(env, st_get(st, "%s", key));
    DONE(r);
}

/* ---- appliance.ApplianceUtils ---- */

NATIVE(jboolean, appliance_ApplianceUtils, isAppliance)(JNIEnv *env, jclass c) {
    LOAD(JNI_FALSE);
    const char *v = need(env, st, "appliance");
    DONE(v ? (jboolean)truthy(v) : JNI_FALSE);
}

NATIVE(jstring, appliance_ApplianceUtils, getMachineType)(JNIEnv *env, jclass c) {
    LOAD(NULL);
    const char *v = need(env, st, "machine.type");
    jstring r = v ? jstr(env, v) : NULL;
    DONE(r);
}

NATIVE(jobject, appliance_ApplianceUtils, getHardwareInfo)(JNIEnv *env, jclass c) {
    LOAD(NULL);
    const char *v = need(env, st, "hw.virtual");
    jobject r = v ? new_obj(env, "com/ibm/bedrock/appliance/HWInfo",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
            jstr(env, S("hw.manufacturer")), jstr(env, S("hw.product")), jstr(env, S("hw.version")),
            jstr(env, S("hw.serial")), jstr(env, S("hw.uuid")), jstr(env, S("hw.virt")), (jboolean)truthy(v)) : NULL;
    DONE(r);
}

/* Reachable only when the state file says ping.<host> = true. */
NATIVE(jboolean, appliance_ApplianceUtils, pingHost)(JNIEnv *env, jclass c, jstring host, jstring source) {
    LOAD(JNI_FALSE);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    jboolean r = (jboolean)truthy(st_get(st, "ping.%s", h));
    (*env)->ReleaseStringUTFChars(env, host, h);
    DONE(r);
}

/* The name from dns.resolve.<host>, or "" when it does not resolve. */
NATIVE(jstring, appliance_ApplianceUtils, dnsResolve)(JNIEnv *env, jclass c, jstring host) {
    LOAD(NULL);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *v = st_get(st, "dns.resolve.%s", h);
    (*env)->ReleaseStringUTFChars(env, host, h);
    jstring r = jstr(env, v ? v : "");
    DONE(r);
}

/* 1 ready, 2 not ready, 3 timeout. */
NATIVE(jint, appliance_ApplianceUtils, networkReady)(JNIEnv *env, jclass c, jstring host) {
    LOAD(0);
    const char *v = need(env, st, "network.ready");
    jint r = !v ? 0 : !strcasecmp(v, "timeout") ? 3 : truthy(v) ? 1 : 2;
    DONE(r);
}

/* ---- appliance.DNSUtils ---- */

NATIVE(jobjectArray, appliance_DNSUtils, getNameServers)(JNIEnv *env, jclass c) { return state_list(env, "dns.servers"); }

NATIVE(jobjectArray, appliance_DNSUtils, getSearchDomains)(JNIEnv *env, jclass c) { return state_list(env, "dns.domains"); }

/* ---- appliance.HardwareStatusUtils ---- */

static jlong need_long(JNIEnv *env, state_t *st, const char *key) {
    const char *v = need(env, st, key);
    return v ? (jlong)atoll(v) : 0;
}

NATIVE(jint, appliance_HardwareStatusUtils, getTotalMemory)(JNIEnv *env, jclass c) {
    LOAD(0); jint r = (jint)need_long(env, st, "memory.total"); DONE(r);
}

NATIVE(jint, appliance_HardwareStatusUtils, getFreeMemory)(JNIEnv *env, jclass c) {
    LOAD(0); jint r = (jint)need_long(env, st, "memory.free"); DONE(r);
}

NATIVE(jlong, appliance_HardwareStatusUtils, getUptime)(JNIEnv *env, jclass c) {
    LOAD(-1); jlong r = need_long(env, st, "uptime"); DONE(r);
}

NATIVE(jlong, appliance_HardwareStatusUtils, getBatteryExpirationTime)(JNIEnv *env, jclass c) {
    LOAD(0); jlong r = need_long(env, st, "battery.expiration"); DONE(r);
}

NATIVE(jint, appliance_HardwareStatusUtils, getIntrusionStatus)(JNIEnv *env, jclass c) {
    LOAD(-1); jint r = (jint)need_long(env, st, "intrusion"); DONE(r);
}

/* Map of period in seconds to usage percent, from the cpu.<seconds> keys. */
NATIVE(jobject, appliance_HardwareStatusUtils, getCPUDetailedUsage)(JNIEnv *env, jclass c) {
    LOAD(NULL);
    jobject map = new_obj(env, "java/util/HashMap", "()V");
    for (int i = 0; i < st->n; i++)
        if (!strncmp(st->e[i].k, "cpu.", 4))
            map_put(env, map, boxed_int(env, atoi(st->e[i].k + 4)), boxed_int(env, atoi(st->e[i].v)));
    DONE(map);
}

/* Failure shows as null (the Java side declares no exception). */
NATIVE(jobject, appliance_HardwareStatusUtils, getFlashStatus)(JNIEnv *env, jclass c) {
    state_t sst, *st = &sst;
    if (st_load(env, st)) { (*env)->ExceptionClear(env); return NULL; }
    jobject r = NULL;
    if (st_get(st, "flash.total") && st_get(st, "flash.free"))
        r = new_obj(env, "com/ibm/bedrock/appliance/FlashVolume", "(II)V", I("flash.total"), I("flash.free"));
    DONE(r);
}

static jobjectArray sensors(JNIEnv *env, const char *kind) {
    char prefix[64];
    LOAD(NULL);
    snprintf(prefix, sizeof prefix, "%s.", kind);
    int n = st_count(st, prefix);
    jclass cls = (*env)->FindClass(env, "com/ibm/bedrock/appliance/Sensor");
    jobjectArray a = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jobject s = new_obj(env, "com/ibm/bedrock/appliance/Sensor", "(Ljava/lang/String;Ljava/lang/String;ZDDDDDD)V",
                jstr(env, S("%s.%d.name", kind, i)), jstr(env, S("%s.%d.reading", kind, i)), Z("%s.%d.ok", kind, i),
                D("%s.%d.upper_nr", kind, i), D("%s.%d.upper_c", kind, i), D("%s.%d.upper_nc", kind, i),
                D("%s.%d.lower_nr", kind, i), D("%s.%d.lower_c", kind, i), D("%s.%d.lower_nc", kind, i));
        (*env)->SetObjectArrayElement(env, a, i, s);
    }
    DONE(a);
}

NATIVE(jobjectArray, appliance_HardwareStatusUtils, getFanStatus)(JNIEnv *env, jclass c) { return sensors(env, "fan"); }
NATIVE(jobjectArray, appliance_HardwareStatusUtils, getPowerStatus)(JNIEnv *env, jclass c) { return sensors(env, "power"); }
NATIVE(jobjectArray, appliance_HardwareStatusUtils, getTemperatureStatus)(JNIEnv *env, jclass c) { return sensors(env, "temperature"); }
NATIVE(jobjectArray, appliance_HardwareStatusUtils, getVoltageStatus)(JNIEnv *env, jclass c) { return sensors(env, "voltage"); }

/* state: 1 ONLINE, 2 MISSING, 4 FAILED, 6 OFFLINE ...; position n is slot HDD(n-1). */
static jobject disk_new(JNIEnv *env, state_t *st, int i) {
#define DS(k) jstr(env, S("disk.%d." k, i))
    return new_obj(env, "com/ibm/bedrock/appliance/DiskSnapShot",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "ILjava/lang/String;IIIILjava/lang/String;BZZZZIIIILjava/lang/String;BIJJBBLjava/lang/String;Ljava/lang/String;)V",
            DS("card_type"), DS("vendor"), DS("product"), DS("raid_version"), DS("revision"),
            I("disk.%d.state", i), DS("identifier"), I("disk.%d.volume", i), I("disk.%d.disk", i),
            I("disk.%d.physical_disk", i), I("disk.%d.scsi_target", i), DS("location"), B("disk.%d.primary", i),
            Z("disk.%d.out_of_sync", i), Z("disk.%d.quiesced", i), Z("disk.%d.inactive", i), Z("disk.%d.optimal_previous", i),
            I("disk.%d.controller", i), I("disk.%d.device", i), I("disk.%d.array", i), I("disk.%d.logical_drive", i),
            DS("logical_drive_name"), B("disk.%d.position", i), I("disk.%d.progress", i), J("disk.%d.raw_size", i),
            J("disk.%d.coerced_size", i), B("disk.%d.interface_type", i), B("disk.%d.interface_speed", i),
            DS("sas_address"), DS("specific_info"));
#undef DS
}

NATIVE(jobjectArray, appliance_HardwareStatusUtils, getRaidPhysicalDiskStatus)(JNIEnv *env, jclass c) {
    LOAD(NULL);
    int n = st_count(st, "disk.");
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "com/ibm/bedrock/appliance/DiskSnapShot"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, disk_new(env, st, i));
    DONE(a);
}

NATIVE(jobjectArray, appliance_HardwareStatusUtils, getRaidVolumes)(JNIEnv *env, jclass c) {
    char prefix[64];
    LOAD(NULL);
    int n = st_count(st, "volume.");
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "com/ibm/bedrock/appliance/RaidVolume"), NULL);
    for (int i = 0; i < n; i++) {
        snprintf(prefix, sizeof prefix, "volume.%d.part.", i);
        int m = st_count(st, prefix);
        jobjectArray parts = (*env)->NewObjectArray(env, m, (*env)->FindClass(env, "com/ibm/bedrock/appliance/RaidPartition"), NULL);
        for (int j = 0; j < m; j++)
            (*env)->SetObjectArrayElement(env, parts, j, new_obj(env, "com/ibm/bedrock/appliance/RaidPartition",
                    "(Ljava/lang/String;IILjava/lang/String;ZZZ)V",
                    jstr(env, S("volume.%d.part.%d.label", i, j)), I("volume.%d.part.%d.size", i, j),
                    I("volume.%d.part.%d.free", i, j), jstr(env, S("volume.%d.part.%d.encryption", i, j)),
                    Z("volume.%d.part.%d.online", i, j), Z("volume.%d.part.%d.readonly", i, j),
                    Z("volume.%d.part.%d.managed", i, j)));
        const char *name = st_get(st, "volume.%d.name", i);
        (*env)->SetObjectArrayElement(env, a, i, new_obj(env, "com/ibm/bedrock/appliance/RaidVolume",
                "(Ljava/lang/String;I[Lcom/ibm/bedrock/appliance/RaidPartition;ZI)V",
                name ? jstr(env, name) : NULL, I("volume.%d.size", i), parts, Z("volume.%d.online", i),
                I("volume.%d.rebuild", i)));
    }
    DONE(a);
}

static jobject bbu_new(JNIEnv *env, state_t *st, int i) {
#define BI(k) I("bbu.%d." k, i)
#define BZ(k) Z("bbu.%d." k, i)
    return new_obj(env, "com/ibm/bedrock/appliance/MegaRaidBBUStatus",
            "(BIIIIIIZZZZZZZZZZZZZZZZZZILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIIIIIIIIIIIII)V",
            B("bbu.%d.type", i), BI("voltage"), BI("current"), BI("temperature"), BI("pack_energy"), BI("capacitance"),
            BI("reserve_space"), BZ("pack_missing"), BZ("charge_active"), BZ("voltage_low"), BZ("temperature_high"),
            BZ("discharge_active"), BZ("learn_requested"), BZ("learn_active"), BZ("learn_failed"), BZ("learn_timeout"),
            BZ("i2c_errors"), BZ("replace_pack"), BZ("capacity_low"), BZ("periodic_learn"), BZ("transparent_learn"),
            BZ("no_space_offload"), BZ("predictive_failure"), BZ("premium_feature"), BZ("microcode_update"),
            BI("serial"), jstr(env, S("bbu.%d.device_name", i)), jstr(env, S("bbu.%d.mfg_name", i)),
            jstr(env, S("bbu.%d.mfg_date", i)), BI("design_capacity"), BI("design_voltage"), BI("transparent_learns"),
            BI("spec_info"), BI("pack_stat_config"), BI("relative_charge"), BI("absolute_charge"),
            BI("remaining_capacity"), BI("full_capacity"), BI("run_time_to_empty"), BI("avg_time_to_empty"),
            BI("avg_time_to_full"), BI("cycle_count"), BI("max_error"), BI("remaining_capacity_alarm"),
            BI("remaining_time_alarm"));
#undef BI
#undef BZ
}

NATIVE(jobjectArray, appliance_HardwareStatusUtils, getMegaRaidBBUStatus)(JNIEnv *env, jclass c) {
    LOAD(NULL);
    int n = st_count(st, "bbu.");
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "com/ibm/bedrock/appliance/MegaRaidBBUStatus"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, bbu_new(env, st, i));
    DONE(a);
}

/* ---- appliance.EthernetInterfaces and config.ServiceUtils ---- */

/* Index of the entry <list>.N with name == name, or -1. */
static int find_named(state_t *st, const char *list, const char *name) {
    char prefix[64];
    snprintf(prefix, sizeof prefix, "%s.", list);
    int n = st_count(st, prefix);
    for (int i = 0; i < n; i++)
        if (!strcmp(S("%s.%d.name", list, i), name)) return i;
    return -1;
}

/* EthernetInterfaceStatus of the named interface in list eth or agg; null when not there. */
static jobject if_status(JNIEnv *env, const char *list, jstring jname) {
    char prefix[128];
    LOAD(NULL);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i = find_named(st, list, name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (i < 0) DONE(NULL);
    snprintf(prefix, sizeof prefix, "%s.%d.status.", list, i);
    int m = st_count(st, prefix);
    jobjectArray maps = (*env)->NewObjectArray(env, m, (*env)->FindClass(env, "java/util/Map"), NULL);
    for (int j = 0; j < m; j++) {
        snprintf(prefix, sizeof prefix, "%s.%d.status.%d.", list, i, j);
        (*env)->SetObjectArrayElement(env, maps, j, string_map(env, st, prefix));
    }
    jobject r = new_obj(env, "com/ibm/bedrock/appliance/EthernetInterfaceStatus", "(Ljava/lang/String;ZZ[Ljava/util/Map;)V",
            jstr(env, S("%s.%d.name", list, i)), Z("%s.%d.enabled", list, i), Z("%s.%d.linked", list, i), maps);
    DONE(r);
}

/* One map per eth.N, of its keys directly under eth.N. (name included). */
NATIVE(jobjectArray, appliance_EthernetInterfaces, getEthernetInterfaces)(JNIEnv *env, jclass c) {
    char prefix[64];
    LOAD(NULL);
    int n = st_count(st, "eth.");
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/util/Map"), NULL);
    for (int i = 0; i < n; i++) {
        snprintf(prefix, sizeof prefix, "eth.%d.", i);
        (*env)->SetObjectArrayElement(env, a, i, string_map(env, st, prefix));
    }
    DONE(a);
}

NATIVE(jobject, appliance_EthernetInterfaces, getEthernetInterfaceStatus)(JNIEnv *env, jclass c, jstring name) {
    return if_status(env, "eth", name);
}

NATIVE(jobject, appliance_EthernetInterfaces, getAggregateStatus)(JNIEnv *env, jclass c, jstring name) {
    return if_status(env, "agg", name);
}

/* List of the names in object.<domain>.<type>. */
NATIVE(jobject, config_ServiceUtils, getNamesofObject)(JNIEnv *env, jobject self, jstring domain, jstring type) {
    LOAD(NULL);
    const char *d = (*env)->GetStringUTFChars(env, domain, NULL), *t = (*env)->GetStringUTFChars(env, type, NULL);
    jobjectArray names = comma_list(env, st_get(st, "object.%s.%s", d, t));
    (*env)->ReleaseStringUTFChars(env, domain, d);
    (*env)->ReleaseStringUTFChars(env, type, t);
    jobject list = new_obj(env, "java/util/ArrayList", "()V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < (*env)->GetArrayLength(env, names); i++)
        (*env)->CallBooleanMethod(env, list, add, (*env)->GetObjectArrayElement(env, names, i));
    DONE(list);
}

/* ---- appliance settings ----
 * More keys: dns.servers/dns.domains and ntp.servers are written back; timezone, timezone.list
 * (comma list), locale, locale.charset, locale.keymap; led.locate; snmp.running;
 * power.request (reboot|shutdown) and firmware.rollback = <UpgradeCode number>, firmware.rolledback;
 * user.<name>.password; config.<domain>.<type>.<name> = an encoded Value tree and
 * admin.<domain>.<type>.<name> = 0|1, with the names also listed in object.<domain>.<type>.
 */
#include <arpa/inet.h>

/* Comma list of a String[] (empty for null). */
static void join_array(JNIEnv *env, jobjectArray a, char *buf, size_t size) {
    buf[0] = 0;
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (int i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        if (s == NULL) continue;
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (*buf) strncat(buf, ",", size - strlen(buf) - 1);
        strncat(buf, c, size - strlen(buf) - 1);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static jboolean put_array(JNIEnv *env, const char *key, jobjectArray a) {
    char buf[4096];
    join_array(env, a, buf, sizeof buf);
    return st_put(env, key, buf) ? JNI_FALSE : JNI_TRUE;
}

/* st_put of a Java string (null writes ""); 0, or -1 with an exception pending. */
static int put_jstr(JNIEnv *env, const char *key, jstring v) {
    const char *c = v ? (*env)->GetStringUTFChars(env, v, NULL) : NULL;
    int r = st_put(env, key, c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, v, c);
    return r;
}

static jobject state_string(JNIEnv *env, const char *key) {
    LOAD(NULL);
    const char *v = need(env, st, key);
    jstring r = v ? jstr(env, v) : NULL;
    DONE(r);
}

/* An IPv4 or IPv6 address, optionally with /prefix (0-32 or 0-128). */
static int valid_address(const char *s) {
    char a[128], *slash;
    unsigned char buf[16];
    snprintf(a, sizeof a, "%s", s);
    if ((slash = strchr(a, '/')) != NULL) *slash++ = 0;
    int v6 = strchr(a, ':') != NULL;
    if (inet_pton(v6 ? AF_INET6 : AF_INET, a, buf) != 1) return 0;
    if (slash) {
        char *end;
        long p = strtol(slash, &end, 10);
        if (!*slash || *end || p < 0 || p > (v6 ? 128 : 32)) return 0;
    }
    return 1;
}

NATIVE(jboolean, appliance_DNSUtils, setNameServers)(JNIEnv *env, jclass c, jobjectArray a) { return put_array(env, "dns.servers", a); }
NATIVE(jboolean, appliance_DNSUtils, setSearchDomains)(JNIEnv *env, jclass c, jobjectArray a) { return put_array(env, "dns.domains", a); }
NATIVE(jboolean, appliance_NTPUtils, setTimeServers)(JNIEnv *env, jclass c, jobjectArray a) { return put_array(env, "ntp.servers", a); }

NATIVE(jobjectArray, appliance_NTPUtils, getTimeServers)(JNIEnv *env, jclass c) { return state_list(env, "ntp.servers"); }

NATIVE(jobjectArray, appliance_TimeZoneUtils, getTimeZones)(JNIEnv *env, jclass c) { return state_list(env, "timezone.list"); }

NATIVE(jstring, appliance_TimeZoneUtils, getConfiguredTimeZone)(JNIEnv *env, jclass c) { return state_string(env, "timezone"); }

/* Only a zone of timezone.list is taken. */
NATIVE(jboolean, appliance_TimeZoneUtils, setConfiguredTimeZone)(JNIEnv *env, jclass c, jstring tz) {
    char list[4100];
    LOAD(JNI_FALSE);
    const char *z = (*env)->GetStringUTFChars(env, tz, NULL);
    snprintf(list, sizeof list, ",%s,", S("timezone.list"));
    char want[300];
    snprintf(want, sizeof want, ",%s,", z);
    int ok = strstr(list, want) != NULL && !st_put(env, "timezone", z);
    (*env)->ReleaseStringUTFChars(env, tz, z);
    DONE((jboolean)ok);
}

NATIVE(jstring, appliance_ApplianceUtils, getLocale)(JNIEnv *env, jclass c) { return state_string(env, "locale"); }

NATIVE(jboolean, appliance_ApplianceUtils, setLocale)(JNIEnv *env, jclass c, jstring locale, jstring charset, jstring keymap) {
    if (locale == NULL) return JNI_FALSE;
    if (put_jstr(env, "locale", locale) || put_jstr(env, "locale.charset", charset) || put_jstr(env, "locale.keymap", keymap))
        return JNI_FALSE;
    return JNI_TRUE;
}

NATIVE(void, appliance_HardwareStatusUtils, setLocateLED)(JNIEnv *env, jclass c, jboolean on) {
    st_put(env, "led.locate", on ? "on" : "off");
}

/* Map of period in seconds to usage percent, from the cpu.<seconds> keys (as the detailed one). */
NATIVE(jobject, appliance_HardwareStatusUtils, getCPUUsage)(JNIEnv *env, jclass c) {
    return Java_com_ibm_bedrock_appliance_HardwareStatusUtils__1getCPUDetailedUsage(env, c);
}

static jboolean snmp_state(JNIEnv *env, const char *v) { return st_put(env, "snmp.running", v) ? JNI_FALSE : JNI_TRUE; }
NATIVE(jboolean, appliance_SNMPUtils, startSNMP)(JNIEnv *env, jclass c) { return snmp_state(env, "true"); }
NATIVE(jboolean, appliance_SNMPUtils, stopSNMP)(JNIEnv *env, jclass c) { return snmp_state(env, "false"); }
NATIVE(jboolean, appliance_SNMPUtils, restartSNMP)(JNIEnv *env, jclass c) { return snmp_state(env, "true"); }

/* 0 (accepted): the request is recorded as power.request. */
NATIVE(jint, processmanager_ProcessManagerUtils, requestReboot)(JNIEnv *env, jclass c) { return st_put(env, "power.request", "reboot") ? 4 : 0; }
NATIVE(jint, processmanager_ProcessManagerUtils, requestShutdown)(JNIEnv *env, jclass c) { return st_put(env, "power.request", "shutdown") ? 4 : 0; }

/* The UpgradeCode number of firmware.rollback (absent: 34, rollback not allowed). */
NATIVE(jint, firmwaremanager_FirmwareManagerUtils, rollbackFirmware)(JNIEnv *env, jclass c) {
    LOAD(12);
    const char *v = st_get(st, "firmware.rollback");
    jint r = v ? atoi(v) : 34;
    st_free(st);
    if (r == 0 && st_put(env, "firmware.rolledback", "true")) return 12;
    return r;
}

/* ---- user.UserUtils: passwords in user.<name>.password ---- */

static int password_is(JNIEnv *env, jstring user, jstring pass) {
    char key[300];
    LOAD(0);
    const char *u = (*env)->GetStringUTFChars(env, user, NULL), *p = (*env)->GetStringUTFChars(env, pass, NULL);
    snprintf(key, sizeof key, "user.%s.password", u);
    const char *v = st_get(st, "%s", key);
    int ok = v != NULL && !strcmp(v, p);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, pass, p);
    DONE(ok);
}

static jboolean set_password(JNIEnv *env, jstring user, jstring pass) {
    char key[300];
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    snprintf(key, sizeof key, "user.%s.password", u);
    (*env)->ReleaseStringUTFChars(env, user, u);
    return put_jstr(env, key, pass) ? JNI_FALSE : JNI_TRUE;
}

NATIVE(jboolean, user_UserUtils, authenticateUser)(JNIEnv *env, jclass c, jstring user, jstring pass) {
    return (jboolean)password_is(env, user, pass);
}

NATIVE(jboolean, user_UserUtils, assignPassword)(JNIEnv *env, jclass c, jstring user, jstring pass) {
    return set_password(env, user, pass);
}

NATIVE(jboolean, user_UserUtils, changePassword)(JNIEnv *env, jclass c, jstring user, jstring oldPass, jstring newPass) {
    if (!password_is(env, user, oldPass)) return JNI_FALSE;
    return set_password(env, user, newPass);
}

/* ---- appliance.EthernetInterfaces: eth.N.<key> ---- */

NATIVE(jobject, appliance_EthernetInterfaces, getEthernetInterface)(JNIEnv *env, jclass c, jstring jname) {
    char prefix[64];
    LOAD(NULL);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i = find_named(st, "eth", name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (i < 0) DONE((jobject)NULL);
    snprintf(prefix, sizeof prefix, "eth.%d.", i);
    jobject r = string_map(env, st, prefix);
    DONE(r);
}

NATIVE(jobjectArray, appliance_EthernetInterfaces, getInterfaceNames)(JNIEnv *env, jclass c) {
    char buf[4096] = "";
    LOAD(NULL);
    int n = st_count(st, "eth.");
    for (int i = 0; i < n; i++) {
        if (*buf) strncat(buf, ",", sizeof buf - strlen(buf) - 1);
        strncat(buf, S("eth.%d.name", i), sizeof buf - strlen(buf) - 1);
    }
    jobjectArray r = comma_list(env, buf);
    DONE(r);
}

/* Sets the keys of the interface named by key "name": 0, 1 (NWCONF_INVALID_NAME_ERR) for an
 * unknown interface, 107 (NWCONF_ADDRESS_INVALID) for an address or gateway that is not one. */
NATIVE(jint, appliance_EthernetInterfaces, setEthernetInterface)(JNIEnv *env, jclass c, jobjectArray keys, jobjectArray values) {
    static const char *addressKeys[] = { "IPAddress", "DefaultGateway", "IPv6Address", "DefaultIPv6Gateway", NULL };
    char key[300];
    int n = (*env)->GetArrayLength(env, keys), idx = -1, rc = 0;
    LOAD(255);
    for (int pass = 0; pass < 2 && rc == 0; pass++) {
        for (int j = 0; j < n && rc == 0; j++) {
            jstring jk = (jstring)(*env)->GetObjectArrayElement(env, keys, j);
            jstring jv = (jstring)(*env)->GetObjectArrayElement(env, values, j);
            const char *k = (*env)->GetStringUTFChars(env, jk, NULL), *v = (*env)->GetStringUTFChars(env, jv, NULL);
            if (pass == 0) {
                if (!strcmp(k, "name")) idx = find_named(st, "eth", v);
                for (int a = 0; addressKeys[a]; a++)
                    if (!strcmp(k, addressKeys[a]) && *v && !valid_address(v)) rc = 107;
            } else if (strcmp(k, "name")) {
                snprintf(key, sizeof key, "eth.%d.%s", idx, k);
                if (st_put(env, key, v)) rc = 255;
            }
            (*env)->ReleaseStringUTFChars(env, jk, k);
            (*env)->ReleaseStringUTFChars(env, jv, v);
        }
        if (pass == 0 && rc == 0 && idx < 0) rc = 1;
    }
    DONE(rc);
}

/* ---- config.ServiceUtils: objects as encoded Value trees ----
 * Encoding: s<text>; for a SimpleValue (text with %, ;, newlines as %XX), {<key>;<value>...} for
 * a StructValue, [<value>...] for an ArrayValue, n for null. */

typedef struct { char *b; size_t n, cap; } sbuf_t;

static void sb_add(sbuf_t *s, const char *t, size_t l) {
    if (s->n + l + 1 > s->cap) { s->cap = (s->n + l + 1) * 2; s->b = realloc(s->b, s->cap); }
    memcpy(s->b + s->n, t, l);
    s->n += l;
    s->b[s->n] = 0;
}

static void sb_text(sbuf_t *s, const char *t) {
    char esc[4];
    for (; *t; t++) {
        if (*t == '%' || *t == ';' || *t == '\n' || *t == '\r') { snprintf(esc, sizeof esc, "%%%02X", (unsigned char)*t); sb_add(s, esc, 3); }
        else sb_add(s, t, 1);
    }
    sb_add(s, ";", 1);
}

static jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->FindClass(env, cls), name, sig);
}

#define CFG "com/ibm/bedrock/config/"

/* Encodes v; an address (a value under key "address") that is not one throws ValidationException. */
static int encode(JNIEnv *env, jobject v, sbuf_t *s, int isAddress) {
    if (v == NULL) { sb_add(s, "n", 1); return 0; }
    if ((*env)->IsInstanceOf(env, v, (*env)->FindClass(env, CFG "SimpleValue"))) {
        jstring t = (jstring)(*env)->CallObjectMethod(env, v, method(env, CFG "SimpleValue", "getValue", "()Ljava/lang/String;"));
        const char *c = t ? (*env)->GetStringUTFChars(env, t, NULL) : "";
        int bad = isAddress && !valid_address(c);
        if (bad) {
            jobject ex = new_obj(env, CFG "ValidationException", "(Ljava/lang/String;Ljava/lang/String;)V", jstr(env, "invalid address"), jstr(env, c));
            (*env)->Throw(env, (jthrowable)ex);
        }
        sb_add(s, "s", 1);
        sb_text(s, c);
        if (t) (*env)->ReleaseStringUTFChars(env, t, c);
        return bad ? -1 : 0;
    }
    if ((*env)->IsInstanceOf(env, v, (*env)->FindClass(env, CFG "StructValue"))) {
        jobject keys = (*env)->CallObjectMethod(env, v, method(env, CFG "StructValue", "keySet", "()Ljava/util/Set;"));
        jobjectArray ka = (jobjectArray)(*env)->CallObjectMethod(env, keys, method(env, "java/util/Set", "toArray", "()[Ljava/lang/Object;"));
        jmethodID get = method(env, CFG "StructValue", "get", "(Ljava/lang/Object;)L" CFG "Value;");
        sb_add(s, "{", 1);
        for (int i = 0; i < (*env)->GetArrayLength(env, ka); i++) {
            jstring k = (jstring)(*env)->GetObjectArrayElement(env, ka, i);
            const char *c = (*env)->GetStringUTFChars(env, k, NULL);
            int addr = !strcmp(c, "address");
            sb_text(s, c);
            (*env)->ReleaseStringUTFChars(env, k, c);
            if (encode(env, (*env)->CallObjectMethod(env, v, get, k), s, addr)) return -1;
        }
        sb_add(s, "}", 1);
        return 0;
    }
    jint n = (*env)->CallIntMethod(env, v, method(env, CFG "ArrayValue", "size", "()I"));
    jmethodID get = method(env, CFG "ArrayValue", "get", "(I)L" CFG "Value;");
    sb_add(s, "[", 1);
    for (int i = 0; i < n; i++)
        if (encode(env, (*env)->CallObjectMethod(env, v, get, i), s, isAddress)) return -1;
    sb_add(s, "]", 1);
    return 0;
}

static char *decode_text(const char **p) {
    sbuf_t s = { NULL, 0, 0 };
    sb_add(&s, "", 0);
    while (**p && **p != ';') {
        if (**p == '%' && (*p)[1] && (*p)[2]) { char h[3] = { (*p)[1], (*p)[2], 0 }, ch = (char)strtol(h, NULL, 16); sb_add(&s, &ch, 1); *p += 3; }
        else { sb_add(&s, *p, 1); (*p)++; }
    }
    if (**p) (*p)++;
    return s.b;
}

static jobject decode(JNIEnv *env, const char **p) {
    char t = *(*p)++;
    if (t == 's') {
        char *c = decode_text(p);
        jobject r = new_obj(env, CFG "SimpleValue", "(Ljava/lang/String;Z)V", jstr(env, c), JNI_FALSE);
        free(c);
        return r;
    }
    if (t == '{') {
        jobject r = new_obj(env, CFG "StructValue", "()V");
        jmethodID put = method(env, CFG "StructValue", "put", "(Ljava/lang/String;L" CFG "Value;)L" CFG "Value;");
        while (**p && **p != '}') {
            char *k = decode_text(p);
            jobject v = decode(env, p);
            (*env)->CallObjectMethod(env, r, put, jstr(env, k), v);
            free(k);
        }
        if (**p) (*p)++;
        return r;
    }
    if (t == '[') {
        jobject r = new_obj(env, CFG "ArrayValue", "()V");
        jmethodID add = method(env, CFG "ArrayValue", "add", "(L" CFG "Value;)Z");
        while (**p && **p != ']') (*env)->CallBooleanMethod(env, r, add, decode(env, p));
        if (**p) (*p)++;
        return r;
    }
    return NULL;
}

static jobject enum_value(JNIEnv *env, const char *cls, const char *name) {
    char sig[128];
    jclass c = (*env)->FindClass(env, cls);
    snprintf(sig, sizeof sig, "L%s;", cls);
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

static jobject rc(JNIEnv *env, const char *name) { return enum_value(env, CFG "ReturnCode", name); }

/* Builds "<what>.<domain>.<type>[.<name>]" into key. */
static void obj_key(JNIEnv *env, char *key, size_t size, const char *what, jstring d, jstring t, jstring n) {
    const char *dc = (*env)->GetStringUTFChars(env, d, NULL), *tc = (*env)->GetStringUTFChars(env, t, NULL);
    const char *nc = n ? (*env)->GetStringUTFChars(env, n, NULL) : NULL;
    snprintf(key, size, nc ? "%s.%s.%s.%s" : "%s.%s.%s", what, dc, tc, nc);
    (*env)->ReleaseStringUTFChars(env, d, dc);
    (*env)->ReleaseStringUTFChars(env, t, tc);
    if (nc) (*env)->ReleaseStringUTFChars(env, n, nc);
}

/* Adds (add != 0) or removes name in the comma list object.<domain>.<type>. */
static int list_name(JNIEnv *env, jstring d, jstring t, jstring n, int add) {
    char key[300], buf[4096] = "", item[300];
    obj_key(env, key, sizeof key, "object", d, t, NULL);
    LOAD(-1);
    const char *nc = (*env)->GetStringUTFChars(env, n, NULL);
    snprintf(item, sizeof item, "%s", nc);
    (*env)->ReleaseStringUTFChars(env, n, nc);
    char list[4096], *save = NULL, *tok;
    snprintf(list, sizeof list, "%s", S("%s", key));
    st_free(st);
    for (tok = strtok_r(list, ",", &save); tok; tok = strtok_r(NULL, ",", &save)) {
        if (!strcmp(trim(tok), item)) continue;
        if (*buf) strncat(buf, ",", sizeof buf - strlen(buf) - 1);
        strncat(buf, trim(tok), sizeof buf - strlen(buf) - 1);
    }
    if (add) { if (*buf) strncat(buf, ",", sizeof buf - strlen(buf) - 1); strncat(buf, item, sizeof buf - strlen(buf) - 1); }
    return st_put(env, key, buf);
}

static const char *stored(JNIEnv *env, state_t *st, jstring d, jstring t, jstring n) {
    char key[300];
    obj_key(env, key, sizeof key, "config", d, t, n);
    const char *v = st_get(st, "%s", key);
    return v && *v ? v : NULL;
}

static jobject store(JNIEnv *env, jstring d, jstring t, jstring n, jobject value, int mustExist) {
    char key[300];
    sbuf_t s = { NULL, 0, 0 };
    LOAD(NULL);
    int exists = stored(env, st, d, t, n) != NULL;
    st_free(st);
    if (exists != mustExist) return rc(env, mustExist ? "kwObjectNotFound" : "kwObjectExists");
    sb_add(&s, "", 0);
    if (encode(env, value, &s, 0)) { free(s.b); return NULL; }
    obj_key(env, key, sizeof key, "config", d, t, n);
    int fail = st_put(env, key, s.b);
    free(s.b);
    if (fail || (!mustExist && list_name(env, d, t, n, 1))) return NULL;
    return rc(env, "kwOK");
}

NATIVE(jobject, config_ServiceUtils, createObject)(JNIEnv *env, jobject self, jstring d, jstring t, jstring n, jobject value, jint state, jboolean flush, jint timeout) {
    char key[300];
    jobject r = store(env, d, t, n, value, 0);
    if (r && (*env)->IsSameObject(env, r, rc(env, "kwOK"))) {
        obj_key(env, key, sizeof key, "admin", d, t, n);
        if (st_put(env, key, state ? "1" : "0")) return NULL;
    }
    return r;
}

NATIVE(jobject, config_ServiceUtils, updateObject)(JNIEnv *env, jobject self, jstring d, jstring t, jstring n, jobject value, jboolean flush, jint timeout) {
    return store(env, d, t, n, value, 1);
}

NATIVE(jobject, config_ServiceUtils, queryObject)(JNIEnv *env, jobject self, jstring d, jstring t, jstring n) {
    LOAD(NULL);
    const char *v = stored(env, st, d, t, n);
    jobject r = v ? decode(env, &v) : NULL;
    DONE(r);
}

NATIVE(jobject, config_ServiceUtils, deleteObject)(JNIEnv *env, jobject self, jstring d, jstring t, jstring n, jint timeout) {
    char key[300];
    LOAD(NULL);
    int exists = stored(env, st, d, t, n) != NULL;
    st_free(st);
    if (!exists) return rc(env, "kwObjectNotFound");
    obj_key(env, key, sizeof key, "config", d, t, n);
    if (st_put(env, key, "") || list_name(env, d, t, n, 0)) return NULL;
    return rc(env, "kwOK");
}

NATIVE(jobject, config_ServiceUtils, setAdminState)(JNIEnv *env, jobject self, jstring d, jstring t, jstring n, jobject state, jint timeout) {
    char key[300];
    LOAD(NULL);
    int exists = stored(env, st, d, t, n) != NULL;
    st_free(st);
    if (!exists) return rc(env, "kwObjectNotFound");
    jint v = (*env)->CallIntMethod(env, state, method(env, CFG "AdminState", "getValue", "()I"));
    obj_key(env, key, sizeof key, "admin", d, t, n);
    if (st_put(env, key, v ? "1" : "0")) return NULL;
    return rc(env, "kwOK");
}

/* The admin state of an object; for an ethernet interface without one, eth.N.enabled. */
NATIVE(jobject, config_ServiceUtils, getAdminState)(JNIEnv *env, jobject self, jstring d, jstring t, jstring n) {
    char key[300];
    LOAD(NULL);
    obj_key(env, key, sizeof key, "admin", d, t, n);
    const char *v = st_get(st, "%s", key);
    int on;
    if (v) on = atoi(v);
    else {
        const char *nc = (*env)->GetStringUTFChars(env, n, NULL);
        int i = find_named(st, "eth", nc);
        (*env)->ReleaseStringUTFChars(env, n, nc);
        if (i < 0) { throw_be(env, "no object %s", key); DONE((jobject)NULL); }
        on = Z("eth.%d.enabled", i);
    }
    jobject r = enum_value(env, CFG "AdminState", on ? "kwEnabled" : "kwDisabled");
    DONE(r);
}

NATIVE(jstring, config_ValidationException, getErrorString)(JNIEnv *env, jobject self, jstring locale) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (jstring)(*env)->GetObjectField(env, self, (*env)->GetFieldID(env, c, "mErrorString", "Ljava/lang/String;"));
}
