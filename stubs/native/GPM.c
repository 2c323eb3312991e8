/*
 * Stand-in for the native library "GPM" that com.valneria.gpm.jni.GPMNativeHelper and
 * com.valneria.gpm.portal.GPMAgent load (the performance monitor's native core, absent here).
 *
 * - Every call is written as one line "name(args)" to the file named by the environment variable
 *   GPM_NATIVE_LOG (standard error when unset); nativeLogger lines read "log[level] text".
 * - The cloud-control service is a store of named values (text, read as numbers where asked): it
 *   starts from the "key=value" lines of the file named by GPM_CC_FILE and takes more through postRemoteValue(key, value). The
 *   get*ByCCService calls answer a stored value, else the default they are handed;
 *   initNativeCCStrategy writes each stored value into the strategy field of the same name.
 * - Settings (open id, quality, frame rate, version, device class, local strategies, debug and
 *   verbose switches, server time) are kept; getPlatformInfo answers them as text.
 * - Report events (createReportEvent, add*, report) are built up and written out on report.
 * - getGpuInfoByVulkan answers a GpuInfo whose fields are all "NA": no GPU was read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define FN(name) JNICALL Java_com_valneria_gpm_jni_GPMNativeHelper_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void trace(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&lock);
    const char *path = getenv("GPM_NATIVE_LOG");
    FILE *out = path && *path ? fopen(path, "a") : NULL;
    va_start(ap, fmt);
    vfprintf(out ? out : stderr, fmt, ap);
    va_end(ap);
    fputc('\n', out ? out : stderr);
    if (out) fclose(out);
    pthread_mutex_unlock(&lock);
}

/* Copies a Java string into buf ("null" for a null reference). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
    if (s == NULL) { snprintf(buf, n, "null"); return buf; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}
#define S(name, js) char name[512]; str(env, js, name, sizeof name)

/* ---- cloud-control store ---- */
#define CC_MAX 128
static struct { char key[64]; long long value; char text[256]; } cc[CC_MAX];
static int ccCount = 0, ccLoaded = 0;

/* A value is kept both as text and as the number it reads as. */
static void ccPut(const char *key, const char *text) {
    int i = 0;
    while (i < ccCount && strcmp(cc[i].key, key) != 0) i++;
    if (i == CC_MAX) return;
    if (i == ccCount) snprintf(cc[ccCount++].key, sizeof cc[i].key, "%s", key);
    cc[i].value = strtoll(text, NULL, 10);
    snprintf(cc[i].text, sizeof cc[i].text, "%s", text);
}

static void ccLoad(void) {
    if (ccLoaded) return;
    ccLoaded = 1;
    const char *path = getenv("GPM_CC_FILE");
    FILE *f = path && *path ? fopen(path, "r") : NULL;
    if (!f) return;
    char line[256];
    while (fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (line[0] == '#' || !eq) continue;
        *eq = 0;
        eq[1 + strcspn(eq + 1, "\r\n")] = 0;
        ccPut(line, eq + 1);
    }
    fclose(f);
}

/* 1 and the value (and its text, when asked) when key is stored. */
static int ccText(JNIEnv *env, jstring key, long long *value, char *text, size_t n) {
    S(k, key);
    int found = 0;
    pthread_mutex_lock(&lock);
    ccLoad();
    for (int i = 0; i < ccCount; i++) {
        if (strcmp(cc[i].key, k) == 0) {
            *value = cc[i].value;
            if (text) snprintf(text, n, "%s", cc[i].text);
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}
static int ccGet(JNIEnv *env, jstring key, long long *value) { return ccText(env, key, value, NULL, 0); }

/* ---- kept settings ---- */
static char openId[128] = "", version[128] = "", activity[256] = "", csDeviceId[128] = "", cosPath[512] = "";
static int qualityW, qualityH, targetFps, deviceClass, debugMode, verboseMode, localStrategy[16], frames;
static long long serverTime, localTime;

/* ---- report events ---- */
#define EV_MAX 16
static struct { long long handle; char text[8192]; } events[EV_MAX];
static long long nextHandle = 1;

static int evFind(long long h) {
    for (int i = 0; i < EV_MAX; i++) if (events[i].handle == h) return i;
    return -1;
}

static void evAppend(long long h, const char *fmt, ...) {
    pthread_mutex_lock(&lock);
    int i = evFind(h);
    if (i >= 0) {
        size_t len = strlen(events[i].text);
        va_list ap;
        va_start(ap, fmt);
        vsnprintf(events[i].text + len, sizeof events[i].text - len, fmt, ap);
        va_end(ap);
    }
    pthread_mutex_unlock(&lock);
}

/* ---- callbacks to the game ---- */
JNIEXPORT void FN(GPMOnLog)(JNIEnv *env, jclass c, jstring s) { S(a, s); trace("GPMOnLog(%s)", a); }
JNIEXPORT void FN(GPMOnFpsNotify)(JNIEnv *env, jclass c, jstring s) { S(a, s); trace("GPMOnFpsNotify(%s)", a); }
JNIEXPORT void FN(GPMOnSetQuality)(JNIEnv *env, jclass c, jstring s) { S(a, s); trace("GPMOnSetQuality(%s)", a); }
JNIEXPORT void FN(GPMOnMarkLevelLoad)(JNIEnv *env, jclass c, jstring s) { S(a, s); trace("GPMOnMarkLevelLoad(%s)", a); }

/* ---- logging and switches ---- */
JNIEXPORT void FN(nativeLogger)(JNIEnv *env, jclass c, jint level, jstring s) { S(a, s); trace("log[%d] %s", level, a); }
JNIEXPORT void FN(enableDebugMode)(JNIEnv *env, jclass c) { debugMode = 1; trace("enableDebugMode()"); }
JNIEXPORT void FN(enableVerboseMode)(JNIEnv *env, jclass c) { verboseMode = 1; trace("enableVerboseMode()"); }

/* ---- settings ---- */
JNIEXPORT void FN(SetCsDeviceId)(JNIEnv *env, jclass c, jstring s) { str(env, s, csDeviceId, sizeof csDeviceId); trace("SetCsDeviceId(%s)", csDeviceId); }
JNIEXPORT void FN(setGameActivity)(JNIEnv *env, jclass c, jstring s) { str(env, s, activity, sizeof activity); trace("setGameActivity(%s)", activity); }
JNIEXPORT void FN(setRevisedVersion)(JNIEnv *env, jclass c, jstring s) { str(env, s, version, sizeof version); trace("setRevisedVersion(%s)", version); }
JNIEXPORT void FN(setOpenId)(JNIEnv *env, jclass c, jstring s) { str(env, s, openId, sizeof openId); trace("setOpenId(%s)", openId); }
JNIEXPORT void FN(setTargetFramerate)(JNIEnv *env, jclass c, jint fps) { targetFps = fps; trace("setTargetFramerate(%d)", fps); }
JNIEXPORT void FN(setQuality)(JNIEnv *env, jclass c, jint w, jint h) { qualityW = w; qualityH = h; trace("setQuality(%d,%d)", w, h); }
JNIEXPORT void FN(setDeviceClass)(JNIEnv *env, jclass c, jint dc) { deviceClass = dc; trace("setDeviceClass(%d)", dc); }
JNIEXPORT void FN(setCosFilePath)(JNIEnv *env, jclass c, jstring s) { str(env, s, cosPath, sizeof cosPath); trace("setCosFilePath(%s)", cosPath); }
JNIEXPORT void FN(setLocalStrategy)(JNIEnv *env, jclass c, jint type, jboolean on) {
    if (type >= 0 && type < 16) localStrategy[type] = on ? 1 : 2;
    trace("setLocalStrategy(%d,%d)", type, on);
}
JNIEXPORT void FN(syncServerTime)(JNIEnv *env, jclass c, jlong server, jlong local, jint type) {
    serverTime = server; localTime = local;
    trace("syncServerTime(%lld,%lld,%d)", (long long) server, (long long) local, type);
}
JNIEXPORT jstring FN(getPlatformInfo)(JNIEnv *env, jclass c) {
    char buf[1024];
    pthread_mutex_lock(&lock);
    snprintf(buf, sizeof buf, "openId=%s;quality=%dx%d;targetFps=%d;version=%s;deviceClass=%d;serverTime=%lld;"
             "activity=%s;debug=%d;verbose=%d;mainStrategy=%d", openId, qualityW, qualityH, targetFps, version,
             deviceClass, serverTime, activity, debugMode, verboseMode, localStrategy[0]);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, buf);
}

/* ---- cloud control ---- */
JNIEXPORT void FN(postRemoteValue)(JNIEnv *env, jclass c, jstring key, jint value) {
    S(k, key);
    char text[32];
    snprintf(text, sizeof text, "%d", value);
    pthread_mutex_lock(&lock); ccLoad(); ccPut(k, text); pthread_mutex_unlock(&lock);
    trace("postRemoteValue(%s,%d)", k, value);
}
JNIEXPORT void FN(initNativeCCStrategy)(JNIEnv *env, jclass c, jobject strategy) {
    if (strategy == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, strategy);
    pthread_mutex_lock(&lock);
    ccLoad();
    int n = ccCount;
    pthread_mutex_unlock(&lock);
    int written = 0;
    for (int i = 0; i < n; i++) {
        jfieldID f = (*env)->GetFieldID(env, cls, cc[i].key, "Z");
        if (f) { (*env)->SetBooleanField(env, strategy, f, cc[i].value != 0); written++; continue; }
        (*env)->ExceptionClear(env);
        f = (*env)->GetFieldID(env, cls, cc[i].key, "I");
        if (f) { (*env)->SetIntField(env, strategy, f, (jint) cc[i].value); written++; continue; }
        (*env)->ExceptionClear(env);
    }
    trace("initNativeCCStrategy(%d fields)", written);
}
JNIEXPORT jstring FN(getStringByCCService)(JNIEnv *env, jclass c, jstring name, jstring def) {
    long long v;
    char buf[256];
    return ccText(env, name, &v, buf, sizeof buf) ? (*env)->NewStringUTF(env, buf) : def;
}
JNIEXPORT jdouble FN(getDoubleByCCService)(JNIEnv *env, jclass c, jstring name, jdouble def) { long long v; return ccGet(env, name, &v) ? (jdouble) v : def; }
JNIEXPORT jboolean FN(getBoolByCCService)(JNIEnv *env, jclass c, jstring name, jboolean def) { long long v; return ccGet(env, name, &v) ? (v != 0) : def; }
JNIEXPORT jint FN(getIntByCCService)(JNIEnv *env, jclass c, jstring name, jint def) { long long v; return ccGet(env, name, &v) ? (jint) v : def; }
JNIEXPORT jlong FN(getLongByCCService)(JNIEnv *env, jclass c, jstring name, jlong def) { long long v; return ccGet(env, name, &v) ? (jlong) v : def; }

/* ---- session, device, monitoring ---- */
JNIEXPORT void FN(startNativeMonitoring)(JNIEnv *env, jclass c) { trace("startNativeMonitoring()"); }
JNIEXPORT void FN(nativeDaemonInit)(JNIEnv *env, jclass c, jstring a1, jstring a2, jstring a3, jstring a4) {
    S(p1, a1); S(p2, a2); S(p3, a3); S(p4, a4);
    trace("nativeDaemonInit(%s,%s,%s,%s)", p1, p2, p3, p4);
}
JNIEXPORT void FN(nativeSetGfxInfo)(JNIEnv *env, jclass c, jstring a1, jstring a2, jstring a3) {
    S(p1, a1); S(p2, a2); S(p3, a3);
    trace("nativeSetGfxInfo(%s,%s,%s)", p1, p2, p3);
}
JNIEXPORT jobject FN(getGpuInfoByVulkan)(JNIEnv *env, jclass c) {
    trace("getGpuInfoByVulkan()");
    jclass cls = (*env)->FindClass(env, "com/valneria/gpm/apm/EngineMetaInfoHandler$GpuInfo");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (ctor == NULL) return NULL;
    jstring na = (*env)->NewStringUTF(env, "NA");
    return (*env)->NewObject(env, cls, ctor, na, na, na);
}

/* ---- levels, events, samples ---- */
JNIEXPORT void FN(levelControl)(JNIEnv *env, jclass c, jint level, jint op, jint quality, jstring name, jstring remark) {
    S(n, name); S(r, remark);
    trace("levelControl(%d,%d,%d,%s,%s)", level, op, quality, n, r);
}
JNIEXPORT void FN(postPause)(JNIEnv *env, jclass c, jint p) { trace("postPause(%d)", p); }
JNIEXPORT void FN(readLowMemInfoMmap)(JNIEnv *env, jclass c) { trace("readLowMemInfoMmap()"); }
JNIEXPORT void FN(traceRoute)(JNIEnv *env, jclass c, jstring s) { S(a, s); trace("traceRoute(%s)", a); }
JNIEXPORT void FN(postEvent)(JNIEnv *env, jclass c, jint type, jstring s) { S(a, s); trace("postEvent(%d,%s)", type, a); }
JNIEXPORT void FN(postCoordinates)(JNIEnv *env, jclass c, jfloat a, jfloat b, jfloat d, jfloat e, jfloat f, jfloat g) {
    trace("postCoordinates(%g,%g,%g,%g,%g,%g)", a, b, d, e, f, g);
}
JNIEXPORT void FN(postStartUpTime)(JNIEnv *env, jclass c, jlong start, jlong app, jboolean changed) {
    trace("postStartUpTime(%lld,%lld,%d)", (long long) start, (long long) app, changed);
}
JNIEXPORT jint FN(getNativeFrames)(JNIEnv *env, jclass c) { return frames; }
JNIEXPORT jint FN(getNativeBatteryTemp)(JNIEnv *env, jclass c) { trace("getNativeBatteryTemp()"); return 0; }
JNIEXPORT void FN(postPssValue)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e) { trace("postPssValue(%d,%d,%d,%d)", a, b, d, e); }
JNIEXPORT void FN(postLowMemoryStatus)(JNIEnv *env, jclass c, jint a, jint b, jint d) { trace("postLowMemoryStatus(%d,%d,%d)", a, b, d); }
JNIEXPORT void FN(postBatterySaveMode)(JNIEnv *env, jclass c, jboolean m) { trace("postBatterySaveMode(%d)", m); }
JNIEXPORT void FN(postThermalStatus)(JNIEnv *env, jclass c, jint s) { trace("postThermalStatus(%d)", s); }
JNIEXPORT void FN(postDisplayChange)(JNIEnv *env, jclass c, jint a, jint b) { trace("postDisplayChange(%d,%d)", a, b); }
JNIEXPORT void FN(postNetworkState)(JNIEnv *env, jclass c, jint w, jboolean vpn) { trace("postNetworkState(%d,%d)", w, vpn); }
JNIEXPORT void FN(postFbStatus)(JNIEnv *env, jclass c, jint stage, jstring fn, jstring idx) {
    S(a, fn); S(b, idx);
    trace("postFbStatus(%d,%s,%s)", stage, a, b);
}
JNIEXPORT void FN(postNTL)(JNIEnv *env, jclass c, jint ntl) { trace("postNTL(%d)", ntl); }
JNIEXPORT void FN(postOomMemFactor)(JNIEnv *env, jclass c, jint f) { trace("postOomMemFactor(%d)", f); }
JNIEXPORT void FN(postNetTraffic)(JNIEnv *env, jclass c, jint t, jlong a, jlong b, jlong d, jlong e) {
    trace("postNetTraffic(%d,%lld,%lld,%lld,%lld)", t, (long long) a, (long long) b, (long long) d, (long long) e);
}
JNIEXPORT void FN(postScreenBrightness)(JNIEnv *env, jclass c, jint i) { trace("postScreenBrightness(%d)", i); }
JNIEXPORT void FN(postBatteryInfo)(JNIEnv *env, jclass c, jint now, jint avg, jint status, jint plug, jint health,
        jint remaining, jint pct, jint capacity) {
    trace("postBatteryInfo(%d,%d,%d,%d,%d,%d,%d,%d)", now, avg, status, plug, health, remaining, pct, capacity);
}
JNIEXPORT void FN(postFreshRate)(JNIEnv *env, jclass c, jint fps) { trace("postFreshRate(%d)", fps); }
JNIEXPORT void FN(postWifiInfo)(JNIEnv *env, jclass c, jstring supp, jint bssid, jint link, jint host, jint rssi, jint freq) {
    S(a, supp);
    trace("postWifiInfo(%s,%d,%d,%d,%d,%d)", a, bssid, link, host, rssi, freq);
}
JNIEXPORT void FN(postWifiHosts)(JNIEnv *env, jclass c, jint n) { trace("postWifiHosts(%d)", n); }
JNIEXPORT void FN(packetAndSendByTDM)(JNIEnv *env, jclass c, jstring url, jint cmd, jint sub, jint ver, jstring data, jint size,
        jlong timeout, jint logIndex, jint retry, jstring nozip, jstring encry, jstring sso, jstring wid) {
    S(a, url); S(b, data); S(d, nozip); S(e, encry); S(f, sso); S(g, wid);
    trace("packetAndSendByTDM(%s,%d,%d,%d,%s,%d,%lld,%d,%d,%s,%s,%s,%s)", a, cmd, sub, ver, b, size, (long long) timeout,
          logIndex, retry, d, e, f, g);
}

/* ---- report events ---- */
JNIEXPORT jlong FN(createReportEvent)(JNIEnv *env, jclass c, jstring key) {
    S(k, key);
    pthread_mutex_lock(&lock);
    long long h = 0;
    for (int i = 0; i < EV_MAX; i++) {
        if (events[i].handle == 0) {
            h = events[i].handle = nextHandle++;
            snprintf(events[i].text, sizeof events[i].text, "%s", k);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}
JNIEXPORT void FN(addSS)(JNIEnv *env, jclass c, jlong h, jstring key, jstring value) { S(k, key); S(v, value); evAppend(h, " %s=%s", k, v); }
JNIEXPORT void FN(report)(JNIEnv *env, jclass c, jlong h) {
    char text[8192] = "";
    pthread_mutex_lock(&lock);
    int i = evFind(h);
    if (i >= 0) snprintf(text, sizeof text, "%s", events[i].text);
    pthread_mutex_unlock(&lock);
    if (i >= 0) trace("report(%s)", text);
}
JNIEXPORT void FN(destroyReportEvent)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    int i = evFind(h);
    if (i >= 0) { events[i].handle = 0; events[i].text[0] = 0; }
    pthread_mutex_unlock(&lock);
}
