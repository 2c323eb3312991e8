/*
 * Stand-in for the SDK's native core (libINTLSDK.so, loaded by com.fenvitix.foundation.NDKHelper).
 * It holds what the Java side calls natively on the paths that run here:
 *  - INTLConfig: a config store. setConfig keeps the pairs of a project; getConfig/getString answer
 *    the stored value, else the caller's default; getBool reads "1" or "true" as true.
 *  - IT: plug-in results and report rows are logged (android.util.Log, tag INTLCore) and kept in
 *    memory in arrival order. Nothing here answers a request or decides a login.
 *  - INTLAuth: the last channel login that a plug-in handed over (observer 106, ret 0) is the auth
 *    result (channel, channel id, plugin data as channel info, and as token the channel openid, else
 *    one made from the channel id and plugin data) until a logout (method 107) succeeds; the auth timeouts come from the INTL config, else the default.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include "jni_strings.h"

#define CORE_TAG "INTLCore"

struct entry {
    char *project;
    char *key;
    char *value;
    struct entry *next;
};

struct kept_login {
    char *channel;
    int channel_id;
    char *channel_info;
    char *token;
};

struct kept_result {
    int observer_id;
    int method_id;
    int ret_code;
    char *seq_id;
};

static struct entry *config_head = NULL;
static struct kept_result *results = NULL;
static size_t results_count = 0;
static size_t results_capacity = 0;
static size_t reports_count = 0;
static struct kept_login login = {NULL, 0, NULL, NULL};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void core_log(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, CORE_TAG);
    jstring text = (*env)->NewStringUTF(env, msg);
    if (info != NULL && tag != NULL && text != NULL) {
        (*env)->CallStaticIntMethod(env, log, info, tag, text);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

/* Caller holds the lock. */
static struct entry *find_entry(const char *project, const char *key) {
    for (struct entry *e = config_head; e != NULL; e = e->next) {
        if (strcmp(e->project, project) == 0 && strcmp(e->key, key) == 0) {
            return e;
        }
    }
    return NULL;
}

/* Caller holds the lock; a NULL value removes the key. */
static void put_entry(const char *project, const char *key, const char *value) {
    struct entry **link = &config_head;
    while (*link != NULL && !(strcmp((*link)->project, project) == 0 && strcmp((*link)->key, key) == 0)) {
        link = &(*link)->next;
    }
    if (*link != NULL) {
        struct entry *found = *link;
        if (value == NULL) {
            *link = found->next;
            free(found->project);
            free(found->key);
            free(found->value);
            free(found);
        } else {
            free(found->value);
            found->value = strdup(value);
        }
        return;
    }
    if (value == NULL) {
        return;
    }
    struct entry *e = malloc(sizeof(struct entry));
    e->project = strdup(project);
    e->key = strdup(key);
    e->value = strdup(value);
    e->next = config_head;
    config_head = e;
}

/* The stored value as a new Java string, or NULL when the key is not stored. */
static jstring lookup(JNIEnv *env, jstring key, jstring project) {
    char *k = dup_jstring(env, key);
    char *p = dup_jstring(env, project);
    jstring answer = NULL;
    if (k != NULL) {
        pthread_mutex_lock(&lock);
        struct entry *e = find_entry(p != NULL ? p : "", k);
        char *value = e != NULL ? strdup(e->value) : NULL;
        pthread_mutex_unlock(&lock);
        if (value != NULL) {
            answer = (*env)->NewStringUTF(env, value);
            free(value);
        }
    }
    free(k);
    free(p);
    return answer;
}

JNIEXPORT jstring JNICALL
Java_com_fenvitix_api_config_INTLConfig_getConfig(JNIEnv *env, jclass cls, jstring key, jstring def, jstring project) {
    jstring value = lookup(env, key, project);
    return value != NULL ? value : def;
}

JNIEXPORT jstring JNICALL
Java_com_fenvitix_api_config_INTLConfig_getString(JNIEnv *env, jclass cls, jstring key, jstring def, jstring project) {
    jstring value = lookup(env, key, project);
    return value != NULL ? value : def;
}

JNIEXPORT jboolean JNICALL
Java_com_fenvitix_api_config_INTLConfig_getBool(JNIEnv *env, jclass cls, jstring key, jboolean def, jstring project) {
    jstring value = lookup(env, key, project);
    if (value == NULL) {
        return def;
    }
    char *v = dup_jstring(env, value);
    jboolean answer = v != NULL && (strcmp(v, "1") == 0 || strcasecmp(v, "true") == 0);
    free(v);
    return answer;
}

/* Stores every pair of the map (java.util.HashMap<String, String>) under the project. */
JNIEXPORT jboolean JNICALL
Java_com_fenvitix_api_config_INTLConfig_setConfig(JNIEnv *env, jclass cls, jobject map, jstring project) {
    if (map == NULL) {
        return JNI_FALSE;
    }
    jclass mapClass = (*env)->FindClass(env, "java/util/Map");
    jclass setClass = (*env)->FindClass(env, "java/util/Set");
    jclass iterClass = (*env)->FindClass(env, "java/util/Iterator");
    jclass entryClass = (*env)->FindClass(env, "java/util/Map$Entry");
    jmethodID entrySet = (*env)->GetMethodID(env, mapClass, "entrySet", "()Ljava/util/Set;");
    jmethodID iterator = (*env)->GetMethodID(env, setClass, "iterator", "()Ljava/util/Iterator;");
    jmethodID hasNext = (*env)->GetMethodID(env, iterClass, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, iterClass, "next", "()Ljava/lang/Object;");
    jmethodID getKey = (*env)->GetMethodID(env, entryClass, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = (*env)->GetMethodID(env, entryClass, "getValue", "()Ljava/lang/Object;");

    char *p = dup_jstring(env, project);
    jobject set = (*env)->CallObjectMethod(env, map, entrySet);
    jobject it = (*env)->CallObjectMethod(env, set, iterator);
    int stored = 0;
    while ((*env)->CallBooleanMethod(env, it, hasNext)) {
        jobject e = (*env)->CallObjectMethod(env, it, next);
        jstring k = (jstring) (*env)->CallObjectMethod(env, e, getKey);
        jstring v = (jstring) (*env)->CallObjectMethod(env, e, getValue);
        char *key = dup_jstring(env, k);
        char *value = dup_jstring(env, v);
        if (key != NULL) {
            pthread_mutex_lock(&lock);
            put_entry(p != NULL ? p : "", key, value);
            pthread_mutex_unlock(&lock);
            stored++;
        }
        free(key);
        free(value);
        (*env)->DeleteLocalRef(env, e);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    char msg[160];
    snprintf(msg, sizeof msg, "config of %s: %d key(s) set", p != NULL ? p : "", stored);
    core_log(env, msg);
    free(p);
    return JNI_TRUE;
}

static int int_field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetIntField(env, obj, id);
}

static char *string_field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jstring value = (jstring) (*env)->GetObjectField(env, obj, id);
    char *copy = dup_jstring(env, value);
    (*env)->DeleteLocalRef(env, value);
    return copy;
}

static void keep_login(struct kept_login handed) {
    pthread_mutex_lock(&lock);
    struct kept_login old = login;
    login = handed;
    pthread_mutex_unlock(&lock);
    free(old.channel);
    free(old.channel_info);
    free(old.token);
}

static void set_string_field(JNIEnv *env, jobject obj, jclass cls, const char *name, const char *value) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring text = (*env)->NewStringUTF(env, value != NULL ? value : "");
    if (id != NULL && text != NULL) {
        (*env)->SetObjectField(env, obj, id, text);
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
}

/* INTLAuthResult(104, ret): 0 with the kept login, else NO_DATA (8). */
JNIEXPORT jobject JNICALL
Java_com_fenvitix_api_auth_INTLAuth_getAuthResult(JNIEnv *env, jclass cls) {
    jclass resultClass = (*env)->FindClass(env, "com/fenvitix/api/auth/INTLAuthResult");
    jmethodID init = resultClass != NULL ? (*env)->GetMethodID(env, resultClass, "<init>", "(II)V") : NULL;
    if (init == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int loggedIn = login.channel != NULL;
    char *channel = loggedIn ? strdup(login.channel) : NULL;
    char *info = loggedIn && login.channel_info != NULL ? strdup(login.channel_info) : NULL;
    char *token = loggedIn && login.token != NULL ? strdup(login.token) : NULL;
    int channelId = login.channel_id;
    pthread_mutex_unlock(&lock);
    jobject result = (*env)->NewObject(env, resultClass, init, 104, loggedIn ? 0 : 8);
    if (result != NULL && loggedIn) {
        set_string_field(env, result, resultClass, "channel_", channel);
        set_string_field(env, result, resultClass, "channel_info_", info);
        set_string_field(env, result, resultClass, "token_", token);
        jfieldID id = (*env)->GetFieldID(env, resultClass, "channelid_", "I");
        if (id != NULL) {
            (*env)->SetIntField(env, result, id, channelId);
        }
    }
    free(channel);
    free(info);
    free(token);
    return result;
}

static jint config_int(JNIEnv *env, const char *key, jint def) {
    jstring k = (*env)->NewStringUTF(env, key);
    jstring p = (*env)->NewStringUTF(env, "INTL");
    jstring value = lookup(env, k, p);
    char *v = dup_jstring(env, value);
    jint answer = v != NULL && *v != '\0' ? (jint) atoi(v) : def;
    free(v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, p);
    return answer;
}

/* The web login timeout in seconds: config WEB_AUTH_OVERTIME, else the caller's default. */
JNIEXPORT jint JNICALL
Java_com_fenvitix_api_auth_INTLAuth_getPluginWebAuthOverTime(JNIEnv *env, jclass cls, jint def) {
    return config_int(env, "WEB_AUTH_OVERTIME", def);
}

/* The login timeout of the app named by its package: config AUTH_OVERTIME_<package>, else the default. */
JNIEXPORT jint JNICALL
Java_com_fenvitix_api_auth_INTLAuth_getPluginAuthOverTime(JNIEnv *env, jclass cls, jstring account, jint def) {
    char *a = dup_jstring(env, account);
    char key[256];
    snprintf(key, sizeof key, "AUTH_OVERTIME_%s", a != NULL ? a : "");
    free(a);
    return config_int(env, key, def);
}

JNIEXPORT void JNICALL
Java_com_fenvitix_tools_IT_nativeOnPluginRetCallback(JNIEnv *env, jclass cls, jint observerId, jobject result, jstring seqId) {
    struct kept_result kept = {observerId, 0, 0, dup_jstring(env, seqId)};
    char *retMsg = NULL;
    char *thirdMsg = NULL;
    int thirdCode = 0;
    if (result != NULL) {
        jclass resultClass = (*env)->GetObjectClass(env, result);
        kept.method_id = int_field(env, result, resultClass, "method_id_");
        kept.ret_code = int_field(env, result, resultClass, "ret_code_");
        thirdCode = int_field(env, result, resultClass, "third_code_");
        retMsg = string_field(env, result, resultClass, "ret_msg_");
        thirdMsg = string_field(env, result, resultClass, "third_msg_");
        jclass pluginClass = (*env)->FindClass(env, "com/fenvitix/api/auth/INTLAuthPluginResult");
        if (pluginClass == NULL) {
            (*env)->ExceptionClear(env);
        }
        if (kept.ret_code == 0 && observerId == 106 && pluginClass != NULL
                && (*env)->IsInstanceOf(env, result, pluginClass)) {
            struct kept_login handed = {string_field(env, result, resultClass, "channel_"),
                                        int_field(env, result, resultClass, "channelid_"),
                                        string_field(env, result, resultClass, "plugin_data_"),
                                        string_field(env, result, resultClass, "channel_openid_")};
            if (handed.token == NULL || *handed.token == '\0') {
                /* No openid: the core's token is made from the channel id and the plugin data. */
                unsigned long hash = 5381;
                for (const char *c = handed.channel_info != NULL ? handed.channel_info : ""; *c; c++) {
                    hash = hash * 33 + (unsigned char) *c;
                }
                free(handed.token);
                handed.token = malloc(48);
                snprintf(handed.token, 48, "%d-%lx", handed.channel_id, hash);
            }
            keep_login(handed);
        } else if (kept.ret_code == 0 && kept.method_id == 107) {
            struct kept_login none = {NULL, 0, NULL, NULL};
            keep_login(none);
        }
        (*env)->DeleteLocalRef(env, pluginClass);
        (*env)->DeleteLocalRef(env, resultClass);
    }

    pthread_mutex_lock(&lock);
    if (results_count == results_capacity) {
        size_t capacity = results_capacity == 0 ? 16 : results_capacity * 2;
        struct kept_result *grown = realloc(results, capacity * sizeof(struct kept_result));
        if (grown != NULL) {
            results = grown;
            results_capacity = capacity;
        }
    }
    size_t number = results_count + 1;
    int stored = results_count < results_capacity;
    if (stored) {
        results[results_count++] = kept;
    }
    pthread_mutex_unlock(&lock);

    char msg[1024];
    snprintf(msg, sizeof msg, "result #%zu observer %d seq %s: method %d ret %d (%s) third %d (%s)",
             number, observerId, kept.seq_id != NULL ? kept.seq_id : "", kept.method_id, kept.ret_code,
             retMsg != NULL ? retMsg : "", thirdCode, thirdMsg != NULL ? thirdMsg : "");
    core_log(env, msg);
    if (!stored) {
        free(kept.seq_id);
    }
    free(retMsg);
    free(thirdMsg);
}

JNIEXPORT void JNICALL
Java_com_fenvitix_tools_IT_nativeReport(JNIEnv *env, jclass cls, jstring table, jstring paramsJson) {
    char *t = dup_jstring(env, table);
    char *p = dup_jstring(env, paramsJson);
    pthread_mutex_lock(&lock);
    size_t number = ++reports_count;
    pthread_mutex_unlock(&lock);
    char msg[1024];
    snprintf(msg, sizeof msg, "report #%zu %s: %s", number, t != NULL ? t : "", p != NULL ? p : "");
    core_log(env, msg);
    free(t);
    free(p);
}

/* --- SDK core plug-ins part 3 (Facebook, LINE, Apple) --- */

/* The JS SDK page at path under the common web domain: config JSSDK_COMMON_WEB_DOMAIN (e.g.
 * "https://web.game.example"), else "" when no domain is set. */
JNIEXPORT jstring JNICALL
Java_com_fenvitix_api_config_INTLConfig_getJSSDKCommonWebDomainUrl(JNIEnv *env, jclass cls, jstring path) {
    jstring k = (*env)->NewStringUTF(env, "JSSDK_COMMON_WEB_DOMAIN");
    jstring p = (*env)->NewStringUTF(env, "INTL");
    jstring stored = lookup(env, k, p);
    char *domain = dup_jstring(env, stored);
    char *page = dup_jstring(env, path);
    jstring answer;
    if (domain == NULL || *domain == '\0') {
        answer = (*env)->NewStringUTF(env, "");
    } else {
        size_t n = strlen(domain);
        const char *rest = page != NULL ? page : "";
        while (*rest == '/') {
            rest++;
        }
        char *url = malloc(n + strlen(rest) + 2);
        sprintf(url, "%s%s%s", domain, n > 0 && domain[n - 1] == '/' ? "" : "/", rest);
        answer = (*env)->NewStringUTF(env, url);
        free(url);
    }
    free(domain);
    free(page);
    (*env)->DeleteLocalRef(env, stored);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, p);
    return answer;
}

/* ---- SDK core plug-ins part 4 (WeChat QR login): the signature that the game's backend makes ---- */

#include <time.h>

/* Lower-case hex SHA-1 of text, through java.security.MessageDigest; NULL on failure. */
static char *sha1_hex(JNIEnv *env, const char *text) {
    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
                                                      "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
    jstring name = (*env)->NewStringUTF(env, "SHA-1");
    jobject md = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, name);
    jsize length = (jsize) strlen(text);
    jbyteArray input = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, input, 0, length, (const jbyte *) text);
    jbyteArray output = md != NULL ? (jbyteArray) (*env)->CallObjectMethod(env, md, digest, input) : NULL;
    char *hex = NULL;
    if (output != NULL && !(*env)->ExceptionCheck(env)) {
        jsize n = (*env)->GetArrayLength(env, output);
        jbyte *bytes = (*env)->GetByteArrayElements(env, output, NULL);
        hex = malloc((size_t) n * 2 + 1);
        for (jsize i = 0; i < n; i++) {
            snprintf(hex + i * 2, 3, "%02x", (unsigned char) bytes[i]);
        }
        (*env)->ReleaseByteArrayElements(env, output, bytes, JNI_ABORT);
    }
    (*env)->ExceptionClear(env);
    return hex;
}

/*
 * INTLAuth.RequestWXSignature(request, scope): request is the login's JSON (seq_id_, channel_,
 * extra_json_, method_id_). The signature is SHA-1 of "appid=<WECHAT_APP_ID>&noncestr=..&timestamp=..";
 * with no app id in the config it fails (empty wx_sig). The login then goes on as the core starts a
 * plug-in: the channel's shared <Channel>Auth from INTLModules, login(INTLBaseParams, scope) with
 * is_got_wxsig, wx_sig, wx_random, wx_timestamp and app_id added to the extra.
 */
JNIEXPORT void JNICALL
Java_com_fenvitix_api_auth_INTLAuth_RequestWXSignature(JNIEnv *env, jclass cls, jstring request, jstring scope) {
    jclass jsonClass = (*env)->FindClass(env, "org/json/JSONObject");
    jmethodID jsonInit = (*env)->GetMethodID(env, jsonClass, "<init>", "(Ljava/lang/String;)V");
    jmethodID optString = (*env)->GetMethodID(env, jsonClass, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID optInt = (*env)->GetMethodID(env, jsonClass, "optInt", "(Ljava/lang/String;)I");
    jmethodID putString = (*env)->GetMethodID(env, jsonClass, "put",
                                              "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;");
    jmethodID putBool = (*env)->GetMethodID(env, jsonClass, "put", "(Ljava/lang/String;Z)Lorg/json/JSONObject;");
    jmethodID toString = (*env)->GetMethodID(env, jsonClass, "toString", "()Ljava/lang/String;");
    jobject req = (*env)->NewObject(env, jsonClass, jsonInit, request);
    if (req == NULL) {
        (*env)->ExceptionClear(env);
        core_log(env, "RequestWXSignature: request is no JSON");
        return;
    }
    jstring seq = (*env)->CallObjectMethod(env, req, optString, (*env)->NewStringUTF(env, "seq_id_"));
    jstring channel = (*env)->CallObjectMethod(env, req, optString, (*env)->NewStringUTF(env, "channel_"));
    jstring extraText = (*env)->CallObjectMethod(env, req, optString, (*env)->NewStringUTF(env, "extra_json_"));
    jint method = (*env)->CallIntMethod(env, req, optInt, (*env)->NewStringUTF(env, "method_id_"));
    char *extraChars = dup_jstring(env, extraText);
    jobject extra = (*env)->NewObject(env, jsonClass, jsonInit,
                                      (*env)->NewStringUTF(env, extraChars != NULL && *extraChars ? extraChars : "{}"));
    free(extraChars);
    if (extra == NULL) {
        (*env)->ExceptionClear(env);
        extra = (*env)->NewObject(env, jsonClass, jsonInit, (*env)->NewStringUTF(env, "{}"));
    }

    jstring appKey = (*env)->NewStringUTF(env, "WECHAT_APP_ID");
    jstring appValue = lookup(env, appKey, (*env)->NewStringUTF(env, "INTL"));
    char *appId = dup_jstring(env, appValue);
    char nonce[33];
    char timestamp[24];
    snprintf(nonce, sizeof nonce, "%08lx%08lx", (unsigned long) random(), (unsigned long) random());
    snprintf(timestamp, sizeof timestamp, "%ld", (long) time(NULL));
    char *sig = NULL;
    if (appId != NULL && *appId != '\0') {
        char signedText[512];
        snprintf(signedText, sizeof signedText, "appid=%s&noncestr=%s&timestamp=%s", appId, nonce, timestamp);
        sig = sha1_hex(env, signedText);
    }
    (*env)->CallObjectMethod(env, extra, putBool, (*env)->NewStringUTF(env, "is_got_wxsig"), JNI_TRUE);
    (*env)->CallObjectMethod(env, extra, putString, (*env)->NewStringUTF(env, "wx_sig"),
                             (*env)->NewStringUTF(env, sig != NULL ? sig : ""));
    (*env)->CallObjectMethod(env, extra, putString, (*env)->NewStringUTF(env, "wx_random"), (*env)->NewStringUTF(env, nonce));
    (*env)->CallObjectMethod(env, extra, putString, (*env)->NewStringUTF(env, "wx_timestamp"),
                             (*env)->NewStringUTF(env, timestamp));
    (*env)->CallObjectMethod(env, extra, putString, (*env)->NewStringUTF(env, "app_id"),
                             (*env)->NewStringUTF(env, appId != NULL ? appId : ""));
    char msg[160];
    snprintf(msg, sizeof msg, "RequestWXSignature: signature %s", sig != NULL ? "made" : "failed, no WECHAT_APP_ID");
    core_log(env, msg);
    free(appId);
    free(sig);

    jclass paramsClass = (*env)->FindClass(env, "com/fenvitix/api/INTLBaseParams");
    jobject params = (*env)->NewObject(env, paramsClass, (*env)->GetMethodID(env, paramsClass, "<init>", "()V"));
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, paramsClass, "seq_id_", "Ljava/lang/String;"), seq);
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, paramsClass, "channel_", "Ljava/lang/String;"), channel);
    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, paramsClass, "method_id_", "I"), method);
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, paramsClass, "extra_json_", "Ljava/lang/String;"),
                           (*env)->CallObjectMethod(env, extra, toString));

    char *channelChars = dup_jstring(env, channel);
    char className[160];
    snprintf(className, sizeof className, "com.fenvitix.auth.%sAuth", channelChars != NULL ? channelChars : "");
    free(channelChars);
    jclass authClass = (*env)->FindClass(env, "com/fenvitix/core/auth/AuthInterface");
    jclass modulesClass = (*env)->FindClass(env, "com/fenvitix/tools/INTLModules");
    jobject modules = (*env)->CallStaticObjectMethod(env, modulesClass,
            (*env)->GetStaticMethodID(env, modulesClass, "getInstance", "()Lcom/fenvitix/tools/INTLModules;"));
    jobject plugin = (*env)->CallObjectMethod(env, modules,
            (*env)->GetMethodID(env, modulesClass, "getChannelInstance",
                                "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/Object;"),
            authClass, (*env)->NewStringUTF(env, className), seq, JNI_TRUE);
    if (plugin == NULL) {
        core_log(env, "RequestWXSignature: no auth plug-in of the channel");
        return;
    }
    (*env)->CallVoidMethod(env, plugin,
            (*env)->GetMethodID(env, authClass, "login", "(Lcom/fenvitix/api/INTLBaseParams;Ljava/lang/String;)V"),
            params, scope);
}
